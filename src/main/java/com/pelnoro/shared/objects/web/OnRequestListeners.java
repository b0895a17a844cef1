/*
 * Fans each request-lifecycle event out to a set of OnRequestListener objects while acting as one
 * listener itself, so a caller needs to hold only one object. Each of the three hooks visits the
 * listeners in HashSet iteration order, which is unspecified. It stops at the first non-null
 * response and returns it, and a null result means no listener answered.
 */
package com.pelnoro.shared.objects.web;

import java.util.ArrayList;
import java.util.HashSet;

public class OnRequestListeners extends HashSet<OnRequestListener> implements OnRequestListener {

    @Override
    public HttpResponse onBegin(HttpRequest request) {
        HttpResponse response;

        // Iterating a copy lets a listener add or remove listeners during the call without a
        // ConcurrentModificationException.
        for (OnRequestListener listener : new ArrayList<>(this)) {
            response = listener.onBegin(request);
            if (response != null) {
                return response;
            }
        }

        return null;
    }

    @Override
    public HttpResponse onPostProcess(HttpRequest request, HttpResponse response) {
        HttpResponse newResponse;

        for (OnRequestListener listener : new ArrayList<>(this)) {
            newResponse = listener.onPostProcess(request, response);
            if (newResponse != null) {
                return newResponse;
            }
        }

        return null;
    }

    @Override
    public HttpResponse onEnd(HttpRequest request, HttpResponse response) {
        HttpResponse newResponse;

        for (OnRequestListener listener : new ArrayList<>(this)) {
            newResponse = listener.onEnd(request, response);
            if (newResponse != null) {
                return newResponse;
            }
        }

        return null;
    }

}
