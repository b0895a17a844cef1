package com.pelnoro.media_unit.objects;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.pelnoro.media_unit.UnitServer;
import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.utils.PLStorage;
import com.pelnoro.media_unit.utils.web.WebDiskCache;
import com.pelnoro.media_unit.views.PLScreenView;
import com.pelnoro.shared.objects.Job;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PLScreenshotUploadTest {

    private MockWebServer server;
    private String url;

    @Before
    public void setUp() throws Exception {
        server = UnitServer.listen(null);
        url = UnitServer.url(server);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private static void await(Job<?> job) throws InterruptedException {
        assertTrue("job finished", UnitServer.await(() -> job.isFinished, 20000));
    }

    /** The bytes of the multipart part named "file". */
    private static byte[] filePart(RecordedRequest request) {
        String boundary = request.getHeader("Content-Type").replaceAll(".*boundary=", "");
        String body = request.getBody().readString(StandardCharsets.ISO_8859_1);
        int start = body.indexOf("\r\n\r\n", body.indexOf("name=\"file\"")) + 4;
        return body.substring(start, body.indexOf("\r\n--" + boundary, start)).getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * Without an activity the screen view is captured (ScreenCapture's view path), written as a PNG
     * and uploaded with extension=png; the server's id is kept and the local file removed.
     */
    @Test
    public void screenshotOfScreenViewIsUploadedAsDecodablePng() throws Exception {
        PLScreenView screen = new PLScreenView(RuntimeEnvironment.getApplication());
        screen.setBackgroundColor(Color.BLUE);
        screen.measure(View.MeasureSpec.makeMeasureSpec(64, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(48, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 64, 48);

        server.enqueue(new MockResponse().setBody("{\"data\":{\"id\":9}}"));
        PLUploadScreenshotJob job = new PLUploadScreenshotJob(url + "/up/shot?nooverlays=1");
        job.go();
        await(job);

        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertNotNull(request);
        assertEquals("png", request.getRequestUrl().queryParameter("extension"));
        byte[] png = filePart(request);
        assertEquals((byte) 0x89, png[0]);
        assertEquals("PNG", new String(png, 1, 3, StandardCharsets.US_ASCII));
        Bitmap decoded = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertNotNull(decoded);
        assertEquals(64, decoded.getWidth());
        assertEquals(48, decoded.getHeight());
        assertTrue(job.isSuccess);
        assertEquals(9, job.id);
        assertEquals(0, PLStorage.getFolder(PLStorageFolderConstants.SCREENSHOTS).list().length);
        assertSame(screen, PLScreenView.getInstance());

        // the screenshots command: count shots one after another, then the job ends
        server.enqueue(new MockResponse().setBody("{\"data\":{\"id\":10}}"));
        server.enqueue(new MockResponse().setBody("{\"data\":{\"id\":11}}"));
        PLUploadScreenshotsJob shots = new PLUploadScreenshotsJob(url + "/up/shots", 2, 0);
        shots.go();
        await(shots);
        for (int i = 0; i < 2; i++) {
            RecordedRequest shot = server.takeRequest(5, TimeUnit.SECONDS);
            assertNotNull("shot " + i, shot);
            assertEquals("/up/shots", shot.getRequestUrl().encodedPath());
            byte[] image = filePart(shot);
            assertNotNull(BitmapFactory.decodeByteArray(image, 0, image.length));
        }
        assertNull(server.takeRequest(200, TimeUnit.MILLISECONDS));
    }

    /**
     * The web cache upload zips every file under the web disk cache, subfolders included, and
     * sends the archive as extension=zip; the archive is removed afterwards.
     */
    @Test
    public void webCacheIsUploadedAsZipOfAllCacheFiles() throws Exception {
        FileUtils.writeStringToFile(new File(WebDiskCache.getFolder(), "a.bin"), "first", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(WebDiskCache.getFolder(), "sub/b.bin"), "second", StandardCharsets.UTF_8);

        server.enqueue(new MockResponse().setBody("{\"data\":{\"id\":5}}"));
        PLUploadWebCacheJob job = new PLUploadWebCacheJob(url + "/up/cache");
        job.go();
        await(job);

        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertNotNull(request);
        assertEquals("zip", request.getRequestUrl().queryParameter("extension"));
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(filePart(request)))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                entries.put(new File(e.getName()).getName(), IOUtils.toString(zip, StandardCharsets.UTF_8));
            }
        }
        Map<String, String> expected = new HashMap<>();
        expected.put("a.bin", "first");
        expected.put("b.bin", "second");
        assertEquals(expected, entries);
        assertTrue(job.isSuccess);
        assertEquals(5, job.id);
        File[] left = PLStorage.getFolder(PLStorageFolderConstants.CACHE).listFiles((d, n) -> n.startsWith("archive_"));
        assertFalse(left != null && left.length > 0);
    }

    /**
     * A suspended screenshot request (the suspendedScreenshot command queues its url and count)
     * waits for an item marked screenshot=1: when that item plays on top, its screenshotCount
     * shots go out after screenshotDelay and then every screenshotInterval, as long as the queue
     * has some left.
     */
    @Test
    public void suspendedScreenshotsAreTakenWhenTheMarkedItemPlays() throws Exception {
        for (int i = 0; i < 3; i++) server.enqueue(new MockResponse().setBody("{\"data\":{\"id\":" + (20 + i) + "}}"));
        PLSuspendedScreenshotQueue.enqueue(url + "/up/suspended", 2);
        UnitServer.saveSyncAnswer("\"views\":[{\"id\":1,\"ismain\":true,\"xres\":64,\"yres\":48,\"layers\":[{\"id\":10,\"xres\":64,\"yres\":48,\"items\":["
                + "{\"id\":101,\"type\":3,\"active\":true,\"length\":60,\"link\":\"http://127.0.0.1:1/page\","
                + "\"experimentalOptions\":{\"screenshot\":\"1\",\"screenshotCount\":\"3\",\"screenshotDelay\":\"100\",\"screenshotInterval\":\"1000\"}}]}]}]");

        UnitServer.playOnScreen();
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }

        // two shots (the queue's count), though the item asked for three
        for (int i = 0; i < 2; i++) {
            RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
            assertNotNull("shot " + i, request);
            assertEquals("/up/suspended", request.getRequestUrl().encodedPath());
            assertEquals("png", request.getRequestUrl().queryParameter("extension"));
        }
        assertNull(server.takeRequest(500, TimeUnit.MILLISECONDS));
        assertEquals(0, PLSuspendedScreenshotQueue.getCount());
    }
}
