package com.pelnoro.media_unit.objects;


import com.pelnoro.media_unit.UnitServer;
import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.utils.PLStorage;
import com.pelnoro.media_unit.views.PLScreenView;
import com.pelnoro.shared.objects.Job;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PLReportJobTest {

    private static final String ID = "0a1b2c3d4e5f";
    private static final String SALT = "t4-client-salt";

    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        server = UnitServer.listen(null);
        String url = UnitServer.url(server);
        FileUtils.writeStringToFile(PLStorage.getFile(PLStorageFolderConstants.DATA, "pelnoro_properties.ini"),
                "pelnoro_consts_SYNC_URL=" + url + "\npelnoro_consts_REPORT_IN_URL=" + url + "\n", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(PLStorage.getFile(PLStorageFolderConstants.DATA, "id.dat"), ID, StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(PLStorage.getFile(PLStorageFolderConstants.DATA, "sshSalt"), SALT, StandardCharsets.UTF_8);
        PLConfig.invalidate();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private static void await(Job<?> job) throws InterruptedException {
        assertTrue("job finished", UnitServer.await(() -> job.isFinished, 20000));
    }

    /** The report POST (the redirect probe before it has no body). */
    private RecordedRequest takePost() throws InterruptedException {
        for (RecordedRequest r; (r = server.takeRequest(5, TimeUnit.SECONDS)) != null; ) {
            if ("POST".equals(r.getMethod())) return r;
        }
        throw new AssertionError("no report POST");
    }

    /** A text field of the multipart form body, or null when the report left it out. */
    private static String field(String body, String name) {
        Matcher m = Pattern.compile("name=\"" + Pattern.quote(name) + "\"\r\n(?:[^\r\n]+\r\n)*\r\n(.*?)\r\n--", Pattern.DOTALL).matcher(body);
        return m.find() ? m.group(1) : null;
    }

    private static PLReportJob report() throws InterruptedException {
        PLReportJob job = new PLReportJob();
        job.go();
        await(job);
        return job;
    }

    /**
     * The first report holds the unit's whole state (format=full); once acknowledged, the next
     * one sends only changed keys (format=diff); a 205 answer drops the baseline, so the one after
     * is full again.
     */
    @Test
    public void firstReportFullThenDiffAnd205ResetsToFull() throws Exception {
        // the report reads the running state from the screen view that ActivityMain's layout holds
        PLScreenView screen = new PLScreenView(RuntimeEnvironment.getApplication());
        File files = PLStorage.getFolder(PLStorageFolderConstants.FILES);
        assertTrue(files.mkdirs() || files.isDirectory());
        // 10 GiB volume with 4 GiB available (4 KiB blocks)
        ShadowStatFs.registerStats(files, 2621440, 1048576, 1048576);
        PLReportJob.lastReportedParams = null;
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse().setBody("{\"success\":true,\"data\":[]}"));
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse().setResponseCode(205));
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse());

        report();
        RecordedRequest full = takePost();
        HttpUrl url = full.getRequestUrl();
        assertEquals("/api/unit/1.0/report.JSON.php", url.encodedPath());
        assertEquals(ID, url.queryParameter("mac"));
        assertEquals("full", url.queryParameter("format"));
        String hash = String.format("%0128x", new BigInteger(1, MessageDigest.getInstance("SHA-512").digest(SALT.getBytes(StandardCharsets.UTF_8))));
        assertEquals(hash, url.queryParameter("hash").toLowerCase());
        String body = full.getBody().readUtf8();
        assertEquals("3743", field(body, "revision"));
        assertEquals("android", field(body, "clientMilieu"));
        assertTrue(field(body, "installedVersions"), field(body, "installedVersions").contains("com.pelnoro.media_unit"));
        // MiB, less the 150 MiB the unit keeps free
        assertEquals("3946", field(body, "diskfree"));
        assertNotNull(new JSONObject(field(body, "deviceInfo")));
        assertEquals("{\"success\":true,\"data\":[]}", PLReportJob.getLastResponse().toString());
        assertEquals("3743", PLReportJob.lastReportedParams.get("revision"));

        report();
        RecordedRequest diff = takePost();
        assertEquals("diff", diff.getRequestUrl().queryParameter("format"));
        body = diff.getBody().readUtf8();
        assertNull(field(body, "revision"));
        assertNull(field(body, "installedVersions"));
        assertNull(field(body, "diskfree"));
        assertNull(PLReportJob.lastReportedParams);

        report();
        RecordedRequest again = takePost();
        assertEquals("full", again.getRequestUrl().queryParameter("format"));
        assertEquals("3743", field(again.getBody().readUtf8(), "revision"));
        assertNotNull(screen);
    }

    /** The ping counts any HTTP answer as reachable, even an error status; no answer is a failure. */
    @Test
    public void pingSucceedsOnAnyStatusAndFailsWithoutServer() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(503));
        PLPingJob ping = new PLPingJob();
        ping.go();
        await(ping);
        assertTrue(ping.isSuccess);
        assertEquals("/api/unit/1.0/ping.JSON.php", server.takeRequest().getPath());

        server.shutdown();
        PLPingJob down = new PLPingJob();
        down.go();
        await(down);
        assertFalse(down.isSuccess);
    }
}
