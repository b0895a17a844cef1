package com.pelnoro.media_unit.objects;

import android.os.Looper;

import com.pelnoro.media_unit.UnitServer;
import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.utils.PLStorage;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The benchmark remote commands run their jobs against the server / local storage and answer with
 * the results the jobs report.
 */
@RunWith(RobolectricTestRunner.class)
public class PLBenchmarkCommandsTest {

    private MockWebServer server;
    private String url;
    private volatile String commands;
    private volatile int benchmarksCode = 200;
    private final Map<String, RecordedRequest> received = new ConcurrentHashMap<>();
    private final List<String> downloads = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = UnitServer.listen(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath().replaceAll("\\?.*", "");
                switch (path) {
                    case "/api/unit/1.0/getCommands.JSON.php":
                        return new MockResponse().setBody("{\"success\":true,\"data\":{\"commandList\":" + commands + "}}");
                    case "/api/unit/1.0/getBenchmarks.JSON.php":
                        received.put(path, request);
                        if (benchmarksCode != 200) return new MockResponse().setResponseCode(benchmarksCode);
                        return new MockResponse().setBody("{\"status\":0,\"data\":{\"benchmarks\":["
                                + "{\"size\":1000,\"repeat\":0,\"minTime\":0,\"maxTime\":5000,\"servers\":1,\"downloadURL\":\"" + url + "/dl/big\"},"
                                + "{\"size\":200,\"repeat\":7,\"minTime\":0,\"maxTime\":5000,\"servers\":1,\"downloadURL\":\"" + url + "/dl/small\"}]}}");
                }
                if (path.startsWith("/dl/")) {
                    downloads.add(path);
                    // /dl/big serves one byte less than the benchmark's size
                    int n = path.equals("/dl/small") ? 200 : path.equals("/dl/mid") ? 300 : 999;
                    return new MockResponse().setBody(new Buffer().write(new byte[n])).setBodyDelay(200, TimeUnit.MILLISECONDS);
                }
                received.put(path, request);
                return new MockResponse().setBody("{}");
            }
        });
        url = UnitServer.url(server);
        FileUtils.writeStringToFile(PLStorage.getFile(PLStorageFolderConstants.DATA, "pelnoro_properties.ini"),
                "pelnoro_consts_SYNC_URL=" + url + "\n", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(PLStorage.getFile(PLStorageFolderConstants.DATA, "id.dat"), "0a1b2c3d4e5f", StandardCharsets.UTF_8);
        PLConfig.invalidate();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** returnValue (asserted successful) of the JSON the unit posted to a responseUrl as form field "file". */
    private JSONObject answer(String path) throws Exception {
        String body = received.get(path).getBody().readUtf8();
        Matcher m = Pattern.compile("name=\"file\"\r\n(?:[^\r\n]+\r\n)*\r\n(.*?)\r\n--", Pattern.DOTALL).matcher(body);
        assertTrue(body, m.find());
        JSONObject returnValue = new JSONObject(m.group(1)).getJSONObject("returnValue");
        assertTrue(returnValue.getBoolean("success"));
        return returnValue;
    }

    private static void assertDownload(JSONObject result, long size) throws Exception {
        assertTrue(result.toString(), result.getBoolean("success"));
        assertEquals(size, result.getLong("size"));
        long duration = result.getLong("duration");
        assertTrue(result.toString(), duration > 0);
        assertEquals(1000 * size / duration, result.getLong("speed"));
    }

    /**
     * netBenchmark asks getBenchmarks (with the key), downloads smallest first, each benchmark 1..3
     * times, marks a download short of its size as failed and answers with all results, which also
     * become the last known results. diskBenchmark and downloadBenchmark answer with their job's
     * result.
     */
    @Test
    public void benchmarkCommandsRunAndAnswerWithResults() throws Exception {
        commands = "[{\"command\":\"netBenchmark\",\"params\":{\"key\":\"k1\"},\"responseUrl\":\"" + url + "/answer/net\"},"
                + "{\"command\":\"diskBenchmark\",\"responseUrl\":\"" + url + "/answer/disk\"},"
                + "{\"command\":\"downloadBenchmark\",\"params\":{\"size\":300,\"url\":\"" + url + "/dl/mid\"},\"responseUrl\":\"" + url + "/answer/download\"}]";
        PLCommandJob job = new PLCommandJob();
        job.go();
        List<String> answers = Arrays.asList("/answer/net", "/answer/disk", "/answer/download");
        for (int i = 0; i < 400 && !received.keySet().containsAll(answers); i++) {
            Thread.sleep(50);
            // moves the unit's clock on while the (delayed) downloads run, so they take measurable time
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(received.keySet().toString(), received.keySet().containsAll(answers));

        RecordedRequest list = received.get("/api/unit/1.0/getBenchmarks.JSON.php");
        assertEquals("k1", list.getRequestUrl().queryParameter("key"));
        assertEquals("0a1b2c3d4e5f", list.getRequestUrl().queryParameter("clientMac"));
        assertEquals("android", list.getRequestUrl().queryParameter("clientMilieu"));

        List<String> netDownloads = new ArrayList<>(downloads);
        netDownloads.remove("/dl/mid");
        assertEquals(Arrays.asList("/dl/small", "/dl/small", "/dl/small", "/dl/big"), netDownloads);
        JSONArray net = answer("/answer/net").getJSONArray("data");
        assertEquals(net.toString(), 4, net.length());
        for (int i = 0; i < 3; i++) assertDownload(net.getJSONObject(i), 200);
        assertFalse(net.getJSONObject(3).getBoolean("success"));
        assertFalse(net.getJSONObject(3).has("size"));
        assertEquals(net.toString(), PLNetBenchmarkJob.getLastKnownResults().toJson().toString());

        JSONObject disk = answer("/answer/disk").getJSONObject("data");
        assertTrue(disk.toString(), disk.getBoolean("success"));
        assertTrue(disk.has("create") && disk.has("write") && disk.has("read"));
        assertFalse(PLStorage.getFile(PLStorageFolderConstants.DATA, "bench-999").exists());

        assertDownload(answer("/answer/download").getJSONObject("data"), 300);
    }

    /**
     * netBenchmark answers with no results when the benchmark list fails (500), and
     * downloadBenchmark answers for a download that takes no measurable time (the unit's clock
     * stands still here).
     */
    @Test
    public void benchmarkCommandsAnswerOnFailedListAndInstantDownload() throws Exception {
        benchmarksCode = 500;
        commands = "[{\"command\":\"netBenchmark\",\"responseUrl\":\"" + url + "/answer/net\"},"
                + "{\"command\":\"downloadBenchmark\",\"params\":{\"size\":300,\"url\":\"" + url + "/dl/mid\"},\"responseUrl\":\"" + url + "/answer/download\"}]";
        new PLCommandJob().go();
        List<String> answers = Arrays.asList("/answer/net", "/answer/download");
        boolean answered = UnitServer.await(() -> received.keySet().containsAll(answers), 20000);
        assertTrue(received.keySet().toString(), answered);

        assertEquals(0, answer("/answer/net").getJSONArray("data").length());
        JSONObject download = answer("/answer/download").getJSONObject("data");
        assertTrue(download.toString(), download.getBoolean("success"));
        assertEquals(0, download.getLong("duration"));
    }
}
