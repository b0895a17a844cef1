package com.pelnoro.media_unit.utils.web;

import android.os.Looper;

import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.utils.PLStorage;
import com.pelnoro.shared.objects.web.HttpCaches;
import com.pelnoro.shared.objects.web.HttpResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Web disk cache (SQLite index + header/body files) and its hourly purge (WebCachePurger). */
@RunWith(RobolectricTestRunner.class)
public class WebCachePurgerTest {
    private static final long ENTRY = 65536; // each entry counts at least 64 KiB

    private static void put(WebDiskCache disk, String key, String body) {
        HttpResponse response = new HttpResponse("text/html", "UTF-8", 200, body.getBytes(StandardCharsets.UTF_8));
        disk.put(key, Collections.singletonMap("Accept", "text/html"), response, response.getChecksum());
    }

    @Test
    public void diskCacheKeepsRecentlyUsedAndPurgeEvictsOldestAndStrayFiles() throws Exception {
        PLStorage.getFolder(PLStorageFolderConstants.DATA).mkdirs();
        WebDiskCache disk = WebCache.getInstance().getDisk();
        disk.clear();
        put(disk, "aa11", "<p>A</p>");
        put(disk, "bb22", "<p>B</p>");
        put(disk, "cc33", "<p>C</p>");
        assertEquals(3 * ENTRY, disk.getMemInfo().availMem);
        assertEquals("<p>A</p>", IOUtils.toString(disk.get("aa11").getResponse().getInputStream(), StandardCharsets.UTF_8));
        assertNull(disk.get("dd44"));

        // A is used again: it becomes the newest entry and still counts in the size
        disk.touch("aa11");
        assertEquals(3 * ENTRY, disk.getMemInfo().availMem);

        File stray = WebDiskCache.getFile("ee55", "dat");
        FileUtils.writeStringToFile(stray, "orphan", StandardCharsets.UTF_8);
        File legacy = new File(PLStorage.getFolder(PLStorageFolderConstants.CACHE), "webb3");
        FileUtils.writeStringToFile(new File(legacy, "old.dat"), "old", StandardCharsets.UTF_8);

        // room for two entries: the purge evicts the least recently used one (B) with its files
        disk.maxSize = 2 * ENTRY + ENTRY / 2;
        WebCachePurger.getInstance().purge();
        for (int i = 0; i < 200 && (legacy.exists() || stray.exists() || WebDiskCacheResource.getBodyFile("bb22").exists()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Thread.sleep(200);

        assertNull(disk.get("bb22"));
        assertFalse(WebDiskCacheResource.getBodyFile("bb22").exists());
        assertNotNull(disk.get("aa11"));
        assertNotNull(disk.get("cc33"));
        assertEquals(2 * ENTRY, disk.getMemInfo().availMem);
        assertFalse("file of no cache entry", stray.exists());
        assertFalse("legacy cache folder", legacy.exists());
        assertTrue(WebDiskCacheResource.getHeaderFile("aa11").exists());
    }

    @Test
    public void cachedCopyWithAnUnusableExpiresIsStale() {
        // "Expires: 0", as many servers send it, means already expired
        HttpResponse response = new HttpResponse("text/html", "UTF-8", 200, "<p>A</p>".getBytes(StandardCharsets.UTF_8));
        response.date = new Date();
        response.headers.put("Expires", "0");
        assertFalse(HttpCaches.isValid(response, new HashMap<>()));
    }

    @Test
    public void requestWithItsOwnCacheKeyIsFoundUnderIt() {
        // a signage page names its cache key: it is stored and looked up under that key
        WebRequest request = new WebRequest();
        request.request.url = "https://player.signage.example/show?PelnoRoCacheKey=slide7";
        request.request.params.put("PelnoRoCacheKey", "slide7");
        HttpResponse response = new HttpResponse("text/html", "UTF-8", 200, "<p>7</p>".getBytes(StandardCharsets.UTF_8));
        WebCache cache = new WebCache();
        cache.put(request, response);

        assertNotNull(cache.get(request));
        assertNotNull(cache.peek(request));
    }
}
