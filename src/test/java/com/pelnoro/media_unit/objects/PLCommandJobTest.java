package com.pelnoro.media_unit.objects;


import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.pelnoro.media_unit.UnitServer;
import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.enums.PLSystemExtraConstants;
import com.pelnoro.media_unit.utils.PLStorage;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PLCommandJobTest {

    private static final String ID = "0a1b2c3d4e5f";

    private MockWebServer server;
    private String url;
    private volatile String commands;
    /** Requests other than the commands poll, by path without query. */
    private final Map<String, RecordedRequest> received = new ConcurrentHashMap<>();

    @Before
    public void setUp() throws Exception {
        server = UnitServer.listen(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath().replaceAll("\\?.*", "");
                if (path.equals("/api/unit/1.0/getCommands.JSON.php"))
                    return new MockResponse().setBody("{\"success\":true,\"data\":{\"commandList\":" + commands + "}}");
                received.put(path, request);
                return new MockResponse().setBody("{\"data\":{\"id\":77}}");
            }
        });
        url = UnitServer.url(server);
        FileUtils.writeStringToFile(PLStorage.getFile(PLStorageFolderConstants.DATA, "pelnoro_properties.ini"),
                "pelnoro_consts_SYNC_URL=" + url + "\n", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(PLStorage.getFile(PLStorageFolderConstants.DATA, "id.dat"), ID, StandardCharsets.UTF_8);
        PLConfig.invalidate();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** Polls the commands and waits until the answers to the given paths have arrived. */
    private PLCommandJob poll(String... paths) throws InterruptedException {
        PLCommandJob job = new PLCommandJob();
        job.go();
        UnitServer.await(() -> job.isFinished && received.keySet().containsAll(Arrays.asList(paths)), 20000);
        assertTrue("job finished", job.isFinished);
        return job;
    }

    /** The JSON the unit posted to a responseUrl as form field "file". */
    private JSONObject answer(String path) throws Exception {
        String body = received.get(path).getBody().readUtf8();
        Matcher m = Pattern.compile("name=\"file\"\r\n(?:[^\r\n]+\r\n)*\r\n(.*?)\r\n--", Pattern.DOTALL).matcher(body);
        assertTrue(body, m.find());
        return new JSONObject(m.group(1)).getJSONObject("returnValue");
    }

    /** The bytes of the multipart part named "file". */
    private static byte[] filePart(RecordedRequest request) {
        String boundary = request.getHeader("Content-Type").replaceAll(".*boundary=", "");
        String body = request.getBody().readString(StandardCharsets.ISO_8859_1);
        int start = body.indexOf("\r\n\r\n", body.indexOf("name=\"file\"")) + 4;
        return body.substring(start, body.indexOf("\r\n--" + boundary, start)).getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * disableItems / enableItems change the unit's disabled set (persisted in DATA) and answer
     * success to their responseUrl; an unknown command is answered as not successful.
     */
    @Test
    public void itemCommandsChangeDisabledSetAndUnknownCommandFails() throws Exception {
        commands = "[{\"command\":\"clearDisabledItems\",\"responseUrl\":\"" + url + "/answer/clear\"},"
                + "{\"command\":\"disableItems\",\"params\":{\"ids\":[5,7]},\"responseUrl\":\"" + url + "/answer/disable\"},"
                + "{\"command\":\"enableItems\",\"params\":{\"ids\":[5]},\"responseUrl\":\"" + url + "/answer/enable\"},"
                + "{\"command\":\"formatDisk\",\"params\":{},\"responseUrl\":\"" + url + "/answer/unknown\"}]";
        PLCommandJob job = poll("/answer/clear", "/answer/disable", "/answer/enable", "/answer/unknown");

        assertTrue(job.isSuccess);
        RecordedRequest get = server.takeRequest();
        assertEquals(ID, get.getRequestUrl().queryParameter("clientMac"));
        assertEquals("android", get.getRequestUrl().queryParameter("clientMilieu"));
        assertTrue(PLDisabler.getInstance().contains(7));
        assertFalse(PLDisabler.getInstance().contains(5));
        File saved = PLStorage.getFile(PLStorageFolderConstants.DATA, "debug_disabled_objects.dat");
        for (int i = 0; i < 100 && !"7".equals(FileUtils.readFileToString(saved, StandardCharsets.UTF_8)); i++) Thread.sleep(50);
        assertEquals("7", FileUtils.readFileToString(saved, StandardCharsets.UTF_8));

        assertTrue(answer("/answer/disable").getBoolean("success"));
        assertTrue(answer("/answer/enable").getBoolean("success"));
        JSONObject unknown = answer("/answer/unknown");
        assertFalse(unknown.getBoolean("success"));
        assertEquals("Unknown command formatDisk", unknown.getJSONObject("data").getString("error"));
    }

    /**
     * uploadLogs builds the gzip log report from the unit's own logs, sends it to the given url
     * and answers with the id the upload server gave it.
     */
    @Test
    public void uploadLogsSendsLogReportAndAnswersWithItsId() throws Exception {
        FileUtils.writeStringToFile(PLStorage.getFile(PLStorageFolderConstants.LOGS, "2026-04-20.log"), "app log line\n", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(PLStorage.getFile(PLStorageFolderConstants.LOGS, "2026-04-18.log"), "older log line\n", StandardCharsets.UTF_8);
        commands = "[{\"command\":\"uploadLogs\",\"params\":{\"url\":\"" + url + "/up/logs\",\"sources\":[\"application\"]},"
                + "\"responseUrl\":\"" + url + "/answer/logs\"}]";
        poll("/up/logs", "/answer/logs");

        String report = IOUtils.toString(new GZIPInputStream(new ByteArrayInputStream(filePart(received.get("/up/logs")))), StandardCharsets.UTF_8);
        assertTrue(report, report.startsWith("--- HEADER FOLLOWS ---"));
        assertTrue(report, report.contains("\"mac\": \"" + ID + "\""));
        assertTrue(report, report.contains("--- FILE FOLLOWS (log_2026-04-20.log) ---\n\napp log line\n"));
        assertFalse(report, report.contains("older log line"));
        assertFalse(PLStorage.getFile(PLStorageFolderConstants.TEMP, "upload_logs.tmp").exists());

        JSONObject answer = answer("/answer/logs");
        assertTrue(answer.getBoolean("success"));
        assertEquals(77, answer.getJSONObject("data").getInt("id"));
    }

    /**
     * Debug commands set what the debug overlay shows; the device commands go to the unit's
     * system provider as its intents (runShell with the command line, sendKeys with the key code,
     * setSystemProp with key and value).
     */
    @Test
    public void debugAndDeviceCommandsReachTheOverlayAndTheSystem() throws Exception {
        List<Intent> system = new CopyOnWriteArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"pelnoro.intent.RUN_SHELL_COMMAND", "pelnoro.intent.SEND_KEYS", "pelnoro.intent.SET_SYSTEM_PROP"})
            filter.addAction(action);
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                system.add(intent);
            }
        }, filter);
        commands = "[{\"command\":\"debug\",\"params\":{\"state\":true},\"responseUrl\":\"" + url + "/answer/debug\"},"
                + "{\"command\":\"debugMessage\",\"params\":{\"message\":\"Hello\"},\"responseUrl\":\"" + url + "/answer/message\"},"
                + "{\"command\":\"debugPosition\",\"params\":{\"position\":\"top\"},\"responseUrl\":\"" + url + "/answer/position\"},"
                + "{\"command\":\"runShell\",\"params\":{\"command\":\"ls /data\"},\"responseUrl\":\"" + url + "/answer/shell\"},"
                + "{\"command\":\"sendKeys\",\"params\":{\"keyCode\":135},\"responseUrl\":\"" + url + "/answer/keys\"},"
                + "{\"command\":\"setSystemProp\",\"params\":{\"key\":\"persist.sys.x\",\"value\":\"1\"},\"responseUrl\":\"" + url + "/answer/prop\"}]";
        poll("/answer/debug", "/answer/message", "/answer/position", "/answer/shell", "/answer/keys", "/answer/prop");
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(PLDebugService.get());
        assertEquals("Hello", PLDebugService.getMessage());
        assertEquals(PLDebugService.PositionConstants.get("top"), PLDebugService.getPosition());
        assertEquals(3, system.size());
        assertEquals("ls /data", system.get(0).getStringExtra("command"));
        assertEquals(135, system.get(1).getIntExtra("keyCode", 0));
        assertEquals("1", system.get(2).getStringExtra(PLSystemExtraConstants.SETTINGS_VALUE.getCode()));
        assertTrue(answer("/answer/shell").getBoolean("success"));
    }
}
