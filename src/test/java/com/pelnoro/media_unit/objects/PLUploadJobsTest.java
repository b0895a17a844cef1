package com.pelnoro.media_unit.objects;


import com.pelnoro.media_unit.UnitServer;
import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.utils.PLStorage;
import com.pelnoro.shared.objects.Job;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PLUploadJobsTest {

    private MockWebServer server;
    private String url;

    @Before
    public void setUp() throws Exception {
        server = UnitServer.listen(null);
        url = UnitServer.url(server);
        FileUtils.writeStringToFile(PLStorage.getFile(PLStorageFolderConstants.DATA, "id.dat"), "0a1b2c3d4e5f", StandardCharsets.UTF_8);
        write(PLStorageFolderConstants.PLAY_LOGS, "2026-04-19.log", "old play\n");
        write(PLStorageFolderConstants.PLAY_LOGS, "2026-04-20.log", "play a\nplay b\n");
        write(PLStorageFolderConstants.STATS, "2026-04-20.log", "stat line\n");
        write(PLStorageFolderConstants.TRACKING_LOG, "2026-04-20.log", "track line\n");
        write(PLStorageFolderConstants.LOGS, "2026-04-20.log", "app log line\n");
        write(PLStorageFolderConstants.NET_LOGS, "2026-04-19.log", "net log line\n");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private static void write(PLStorageFolderConstants folder, String name, String text) throws Exception {
        FileUtils.writeStringToFile(PLStorage.getFile(folder, name), text, StandardCharsets.UTF_8);
    }

    private static void await(Job<?> job) throws InterruptedException {
        assertTrue("job finished", UnitServer.await(() -> job.isFinished, 20000));
    }

    /** The bytes of the multipart part named "file". */
    static byte[] filePart(RecordedRequest request) {
        String boundary = request.getHeader("Content-Type").replaceAll(".*boundary=", "");
        String body = request.getBody().readString(StandardCharsets.ISO_8859_1);
        int start = body.indexOf("\r\n\r\n", body.indexOf("name=\"file\"")) + 4;
        return body.substring(start, body.indexOf("\r\n--" + boundary, start)).getBytes(StandardCharsets.ISO_8859_1);
    }

    static String gunzip(byte[] data) throws Exception {
        return IOUtils.toString(new GZIPInputStream(new ByteArrayInputStream(data)), StandardCharsets.UTF_8);
    }

    private String upload(PLUploadJob<?> job, String path) throws Exception {
        server.enqueue(new MockResponse().setBody("{\"data\":{\"id\":42}}"));
        job.go();
        await(job);
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertTrue(request.getPath(), request.getPath().startsWith(path + "?"));
        assertTrue(job.isSuccess);
        assertEquals(42, job.id);
        return gunzip(filePart(request));
    }

    /**
     * Plays, stats and tracking each send a gzip of their own log kind, only for the dates asked
     * for; the temporary gzip is removed afterwards. No matching file means no upload and no
     * success.
     */
    @Test
    public void playsStatsTrackingUploadGzipOfTheirLogsForTheDates() throws Exception {
        assertEquals("play a\nplay b\n", upload(new PLUploadPlaysJob(url + "/up/plays", Collections.singletonList("2026-04-20")), "/up/plays"));
        assertEquals("stat line\n", upload(new PLUploadStatsJob(url + "/up/stats", Collections.singletonList("2026-04-20")), "/up/stats"));
        assertEquals("track line\n", upload(new PLUploadTrackingJob(url + "/up/tracking", Collections.singletonList("2026-04-20")), "/up/tracking"));
        assertEquals(0, PLStorage.getFolder(PLStorageFolderConstants.CACHE).list().length);

        PLUploadPlaysJob none = new PLUploadPlaysJob(url + "/up/plays", Collections.singletonList("2020-01-01"));
        none.go();
        await(none);
        assertFalse(none.isSuccess);
        assertEquals(3, server.getRequestCount());
    }

    /**
     * The log-files upload sends each log file of the given dates as is, one request per file,
     * with format=text/plain.
     */
    @Test
    public void logFilesUploadEachFileOfTheDates() throws Exception {
        PLUploadLogFilesJob job = new PLUploadLogFilesJob(url + "/up/files", Arrays.asList("2026-04-19"));
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse());
        job.go();
        await(job);

        Map<String, String> received = new HashMap<>();
        for (int i = 0; i < 2; i++) {
            RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
            assertEquals("/up/files?format=text%2Fplain", request.getPath());
            String header = request.getBody().clone().readUtf8();
            String name = header.replaceAll("(?s).*name=\"file\"; filename=\"([^\"]+)\".*", "$1");
            received.put(name, new String(filePart(request), StandardCharsets.UTF_8));
        }
        assertNull(server.takeRequest(200, TimeUnit.MILLISECONDS));
        Map<String, String> expected = new HashMap<>();
        expected.put("playlog_2026-04-19.log", "old play\n");
        expected.put("netlog_2026-04-19.log", "net log line\n");
        assertEquals(expected, received);
    }
}
