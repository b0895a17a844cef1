package com.pelnoro.shared.objects.web;

/**
 * Hooks around an HttpRequest. Returning a non-null response replaces the one the request would
 * otherwise use; null means the listener does not answer.
 */
public interface OnRequestListener {

    HttpResponse onBegin(HttpRequest request);

    HttpResponse onPostProcess(HttpRequest request, HttpResponse response);

    HttpResponse onEnd(HttpRequest request, HttpResponse response);

}
