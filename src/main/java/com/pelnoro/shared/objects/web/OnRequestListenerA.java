package com.pelnoro.shared.objects.web;

/**
 * Adapter for OnRequestListener: every hook answers null, so subclasses override only what they
 * need.
 */
public abstract class OnRequestListenerA implements OnRequestListener {

    @Override
    public HttpResponse onBegin(HttpRequest request) {
        return null;
    }

    @Override
    public HttpResponse onPostProcess(HttpRequest request, HttpResponse response) {
        return null;
    }

    @Override
    public HttpResponse onEnd(HttpRequest request, HttpResponse response) {
        return null;
    }
}
