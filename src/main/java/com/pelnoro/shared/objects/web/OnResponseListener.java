/*
 * Callback that receives a request together with the response produced for it.
 */
package com.pelnoro.shared.objects.web;

public interface OnResponseListener {

    void onResponse(HttpRequest request, HttpResponse response);

}
