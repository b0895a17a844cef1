/*
 * Periodically clears both the WebViewEx and CrossWalkEx caches. The period comes from the
 * clearWebCacheInterval experimental option, and a minimum uptime of 600000 ms (ten minutes) is
 * handed to the PLIntervalService base class.
 */
package com.pelnoro.media_unit.objects;

import com.pelnoro.shared.objects.CrossWalkEx;
import com.pelnoro.shared.objects.WebViewEx;

public class PLWebCacheClearIntervalService extends PLIntervalService<PLWebCacheClearIntervalService> {
    private static PLWebCacheClearIntervalService instance;

    public static PLWebCacheClearIntervalService getInstance() {
        if(instance == null) {
            instance = new PLWebCacheClearIntervalService();
        }
        return instance;
    }

    @Override
    protected void onEvent() {
        WebViewEx.clearCache();
        CrossWalkEx.clearCache();
    }

    @Override
    protected int getInterval() {
        return PLResponse.getExperimentalOptions(PLResponse.getInstance()).getDuration("clearWebCacheInterval");
    }

    @Override
    protected int getMinimumUptime() {
        return 600000;
    }
}
