package com.pelnoro.media_unit.utils.web;

import com.pelnoro.media_unit.utils.web.processors.WebWorkaroundPostProcessor;
import com.pelnoro.shared.objects.web.HttpRequest;
import com.pelnoro.shared.objects.web.HttpResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The headers and body a web item's intercepted response hands the web view. */
@RunWith(RobolectricTestRunner.class)
public class WebCorsTest {

    @Test
    public void securityPoliciesOfTheServedPageAreDroppedAndCorsHeadersSet() {
        HttpResponse response = new HttpResponse("http://127.0.0.1/page.html", 200);
        response.headers.put("Content-Type", "text/html");
        response.headers.put("Content-Security-Policy", "frame-ancestors 'none'");
        response.headers.put("Strict-Transport-Security", "max-age=31536000");

        TreeMap<String, String> headers = WebCors.getHeaders(null, response, "http://127.0.0.1/page.html");

        assertEquals("text/html", headers.get("Content-Type"));
        assertFalse(headers.containsKey("Content-Security-Policy"));
        assertFalse(headers.containsKey("Strict-Transport-Security"));
        assertEquals("http://127.0.0.1", headers.get("Access-Control-Allow-Origin"));
        assertTrue(headers.get("Access-Control-Allow-Headers").endsWith("Client-Security-Token"));
    }

    @Test
    public void rewrittenPageCarriesItsNewLength() throws Exception {
        byte[] page = "<html><body><div id=\"skip-link\">Skip</div></body></html>".getBytes(StandardCharsets.UTF_8);
        HttpRequest request = new HttpRequest();
        request.url = "https://waterworks.example/api/board";
        HttpResponse response = new HttpResponse("text/html", "UTF-8", 200, page);
        response.charSet = "UTF-8";
        response.setContentLength(page.length);

        new WebWorkaroundPostProcessor().onPostProcess(request, response);

        String body = new String(response.getStream().toByteArray(), StandardCharsets.UTF_8);
        assertTrue(body.contains("<div style=\"display: none !important\" id=\"skip-link\">"));
        assertEquals(String.valueOf(body.getBytes(StandardCharsets.UTF_8).length), response.headers.get("Content-Length"));
    }
}
