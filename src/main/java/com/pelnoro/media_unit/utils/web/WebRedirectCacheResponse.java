/*
 * Holds a redirect response as a cache resource, sized by its raw response size with no 16 KiB
 * floor.
 */
package com.pelnoro.media_unit.utils.web;

import com.pelnoro.shared.objects.web.HttpResponse;

public class WebRedirectCacheResponse extends WebCacheResource {

    public WebRedirectCacheResponse(HttpResponse response) {
        this.response = response;
    }

    @Override
    public long getSize() {
        return HttpResponse.getSize(response);
    }
}
