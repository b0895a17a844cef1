package com.pelnoro.media_unit.objects;

import android.os.Looper;
import android.webkit.CookieManager;

import com.pelnoro.media_unit.UnitServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The web cache clear interval (experimental option clearWebCacheInterval) as ActivityMain starts it: the web view
 * cache and cookies are cleared once the interval, at least ten minutes of uptime, is up; without the option never.
 */
@RunWith(RobolectricTestRunner.class)
public class PLWebCacheClearIntervalServiceTest {

    private static final String SITE = "http://127.0.0.1/";

    private static void sync(String experimentalOptions) throws Exception {
        UnitServer.saveSyncAnswer("\"experimentalOptions\":{" + experimentalOptions + "},"
                + "\"views\":[{\"id\":1,\"ismain\":true,\"xres\":1920,\"yres\":1080,\"layers\":[]}]");
    }

    private static void minutes(int n) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(n));
    }

    @After
    public void tearDown() {
        PLWebCacheClearIntervalService.getInstance().stop();
        PLSyncJob.clearLastSavedData();
    }

    @Test
    public void clearsWebCookiesOnlyAfterTheMinimumUptimeAndNotWithoutTheOption() throws Exception {
        // 1 minute asked for: the ten-minute minimum uptime applies
        sync("\"clearWebCacheInterval\":\"1m\"");
        CookieManager.getInstance().setCookie(SITE, "session=1");
        PLWebCacheClearIntervalService.getInstance().start();

        minutes(9);
        assertNotNull("cleared before ten minutes", CookieManager.getInstance().getCookie(SITE));
        minutes(2);
        assertNull(CookieManager.getInstance().getCookie(SITE));

        // the option removed: the once-a-minute reload drops the timer, nothing is cleared any more
        sync("\"other\":\"1\"");
        minutes(1);
        CookieManager.getInstance().setCookie(SITE, "session=2");
        minutes(30);
        assertNotNull(CookieManager.getInstance().getCookie(SITE));
        assertNull(PLIntervalService.pending);
    }
}
