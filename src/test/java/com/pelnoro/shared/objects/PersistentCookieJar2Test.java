package com.pelnoro.shared.objects;

import com.pelnoro.media_unit.UnitServer;
import com.pelnoro.media_unit.utils.PLStoragePurger;
import com.pelnoro.shared.objects.web.HttpRequest;
import com.pelnoro.shared.objects.web.HttpResponse;
import com.pelnoro.shared.objects.web.OkHttpClientEx;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Cookies the server sets come back on the unit's next API request (HttpRequest through
 * OkHttpClientEx, whose API clients keep cookies in PersistentCookieJar2).
 */
@RunWith(RobolectricTestRunner.class)
public class PersistentCookieJar2Test {

    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        server = UnitServer.listen(null);
        PersistentCookieJar2.clearInstance();
        OkHttpClientEx.clearCache();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private HttpResponse get(String path) {
        HttpRequest request = new HttpRequest();
        request.name = "test";
        request.url = server.url(path).toString();
        return request.get();
    }

    private String cookieOfNextRequest() throws Exception {
        RecordedRequest recorded = server.takeRequest(5, TimeUnit.SECONDS);
        return recorded.getHeader("Cookie");
    }

    @Test
    public void cookieSetByServerComesBackOnNextRequest() throws Exception {
        server.enqueue(new MockResponse().addHeader("Set-Cookie", "sid=abc123; Path=/").setBody("{}"));
        server.enqueue(new MockResponse().setBody("{}"));

        assertEquals(200, get("/api/auth").statusCode);
        assertNull(cookieOfNextRequest());

        HttpRequest report = new HttpRequest();
        report.name = "report";
        report.url = server.url("/api/report").toString();
        report.postParams.put("state", "1");
        assertEquals(200, report.post().statusCode);
        assertEquals("sid=abc123", cookieOfNextRequest());
    }

    @Test
    public void persistentCookiesOutliveTheClientUntilTheWebCacheIsCleared() throws Exception {
        server.enqueue(new MockResponse()
                .addHeader("Set-Cookie", "sid=abc123; Path=/; Max-Age=3600")
                .addHeader("Set-Cookie", "tmp=s1; Path=/").setBody("{}"));
        server.enqueue(new MockResponse().setBody("{}"));
        server.enqueue(new MockResponse().setBody("{}"));

        get("/api/auth");
        cookieOfNextRequest();

        // new clients (as after a restart) get a new jar: only the persistent cookie is kept
        OkHttpClientEx.clearCache();
        get("/api/sync");
        assertEquals("sid=abc123", cookieOfNextRequest());

        PLStoragePurger.clearWebCache();
        get("/api/sync");
        assertNull(cookieOfNextRequest());
    }
}
