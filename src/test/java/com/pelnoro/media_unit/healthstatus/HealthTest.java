package com.pelnoro.media_unit.healthstatus;

import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import com.pelnoro.media_unit.ActivityMain;
import com.pelnoro.media_unit.R;
import com.pelnoro.media_unit.enums.PLPlaybackState;
import com.pelnoro.media_unit.enums.PLServerStatusConstants;
import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.objects.AnrListener;
import com.pelnoro.media_unit.objects.PLConfig;
import com.pelnoro.media_unit.objects.PLSyncJob;
import com.pelnoro.media_unit.utils.PLCredentials;
import com.pelnoro.media_unit.utils.PLStorage;
import com.pelnoro.media_unit.utils.logs.PLLog;
import com.pelnoro.media_unit.views.PLScreenView;
import com.pelnoro.shared.objects.PLProxyConsumer;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import com.pelnoro.media_unit.DeviceSystemClock;
import com.pelnoro.media_unit.UnitServer;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Startup health pipeline (J01). The unit's system proxy points at a closed local port, with 127.0.0.1 excluded, so
 * the pipeline's www.google.com probes fail on this host and only the local stand-in server is reached.
 * <p>
 * The test stops at DONE and does not move the clock on: ActivityMain's next step, playback RUNNING, starts
 * CpuGovernorService.run() on the unit types that have it.
 */
@RunWith(RobolectricTestRunner.class)
public class HealthTest {
    private static final String[] PROXY_PROPERTIES = {"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort",
            "http.nonProxyHosts", "https.nonProxyHosts"};

    private MockWebServer server;
    private final List<String> paths = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        server = UnitServer.listen(null);
        String deadProxy = String.valueOf(closedPort());
        String[] values = {"127.0.0.1", deadProxy, "127.0.0.1", deadProxy, "127.0.0.1", "127.0.0.1"};
        for (int i = 0; i < PROXY_PROPERTIES.length; i++)
            System.setProperty(PROXY_PROPERTIES[i], values[i]);
        PLSyncJob.clearLastSavedData();
        PLSyncJob.lastStatus = null;
        // Health.isBusy() holds from process start until a check ends (DONE or a restart); each test starts there.
        Field busy = Health.class.getDeclaredField("busy");
        busy.setAccessible(true);
        busy.setBoolean(null, true);
    }

    @After
    public void tearDown() throws Exception {
        // Statics outlive the test in this JVM: leave no unit ID, salt, config or sync data behind.
        PLCredentials.setPelnoRoID(null);
        PLCredentials.clear();
        PLConfig.invalidate();
        PLSyncJob.clearLastSavedData();
        AnrListener.getInstance().stop();
        for (String property : PROXY_PROPERTIES)
            System.clearProperty(property);
        PLProxyConsumer.consumeSystemProxy();
        server.shutdown();
    }

    private static int closedPort() throws Exception {
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    private static void seed(String server, String timeServer) throws Exception {
        UnitServer.writeIni(server, timeServer);
        PLCredentials.setPelnoRoID("0A1B2C3D4E5F");
        FileUtils.writeStringToFile(new File(PLStorage.getFolder(PLStorageFolderConstants.DATA), "sshSalt"), "salt-0A1B2C3D4E5F", StandardCharsets.UTF_8);
    }

    private static void await(BooleanSupplier done, int seconds) throws InterruptedException {
        assertTrue("timed out", UnitServer.await(done, seconds * 1000L));
    }

    private static Health findHealth(View view) {
        if (view instanceof HealthStatusView)
            return ((HealthStatusView) view).getObject();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Health health = findHealth(((ViewGroup) view).getChildAt(i));
                if (health != null)
                    return health;
            }
        return null;
    }

    /** The unit's server: getSync answers with the views that {@code views} gives at that moment, getPackages with none. */
    private void serveSync(Supplier<String> views) {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                paths.add(request.getPath());
                if (request.getPath().contains("/getSync.")) return new MockResponse().setBody("{\"status\":0,\"data\":{\"name\":\"Lobby\","
                        + "\"updateParams\":{\"modifiedDate\":1,\"origChannel\":3,\"origRegion\":7,\"origRealm\":\"syncalpha\"},\"views\":" + views.get() + "}}");
                if (request.getPath().contains("/getPackages.")) return new MockResponse().setBody("{\"status\":0,\"data\":[]}");
                return new MockResponse().setBody("{}");
            }
        });
    }

    /** One main view with one layer that plays one web page of the server's. */
    private static String pageView(String url) {
        return "[{\"id\":1,\"ismain\":true,\"xres\":1920,\"yres\":1080,\"layers\":[{\"id\":10,\"xres\":1920,\"yres\":1080,\"active\":true,"
                + "\"items\":[{\"id\":100,\"type\":3,\"active\":true,\"length\":10,\"link\":\"" + url + "/page\"}]}]}]";
    }

    private int firstCall(String endpoint) {
        synchronized (paths) {
            for (int i = 0; i < paths.size(); i++)
                if (paths.get(i).startsWith("/api/unit/1.0/" + endpoint))
                    return i;
        }
        fail("never called: " + endpoint);
        return -1;
    }

    @Test
    @Config(shadows = DeviceSystemClock.class)
    public void startupRunsTheStepsInOrderToDone() throws Exception {
        final String url = UnitServer.url(server);
        serveSync(() -> pageView(url));
        seed(url, "http://127.0.0.1:" + closedPort());

        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        final Health health = findHealth(activity.getWindow().getDecorView());
        assertNotNull(health);
        assertFalse(health.quick);
        final List<Health.HealthStatusConstants> seen = Collections.synchronizedList(new ArrayList<>());
        health.OnStatusChangedListenersOnUI.add(sender -> seen.add(sender.status));
        await(() -> health.status == Health.HealthStatusConstants.DONE && !Health.isBusy(), 60);

        // The statuses the UI saw never go back, and the last one is DONE.
        assertTrue(seen.size() > 5);
        for (int i = 1; i < seen.size(); i++)
            assertTrue(seen.toString(), seen.get(i - 1).ordinal() <= seen.get(i).ordinal());
        assertEquals(Health.HealthStatusConstants.DONE, seen.get(seen.size() - 1));

        // The network steps reached the server in pipeline order: ping, sync, update. (A report can come at any time:
        // a sync with new data also asks for one.)
        assertTrue(firstCall("ping.JSON.php") < firstCall("getSync.JSON.php"));
        assertTrue(firstCall("getSync.JSON.php") < firstCall("getPackages.JSON.php"));
        firstCall("report.JSON.php");
        assertEquals("0A1B2C3D4E5F", health.id);
        assertTrue(health.http.executed);
        assertFalse(health.http.success);
        assertEquals(PLServerStatusConstants.SUCCESS, health.sync.data.status);
        assertFalse(health.isRestarting());
    }

    @Test
    public void unreachableServerFailsTheProbesAndSchedulesARestart() throws Exception {
        String nowhere = "http://127.0.0.1:" + closedPort();
        seed(nowhere, nowhere);
        PLProxyConsumer.consumeSystemProxy();

        final Health health = new Health();
        health.go();
        await(() -> health.status == Health.HealthStatusConstants.RESTARTING, 60);

        assertTrue(health.http.executed);
        assertFalse(health.http.success);
        boolean pingFailed = false;
        for (PLLog.Entry entry : PLLog.getInstance().getEntries())
            if (PLConfig.getPingUrl().equals(entry.requestURL) && entry.status == 0)
                pingFailed = true;
        assertTrue(pingFailed);
        assertNull(health.sync.data);
        assertTrue(health.isRestarting());
        assertTrue(health.restartDate.getTime() > System.currentTimeMillis());
        assertFalse(Health.isBusy());
        assertNotEquals(Health.HealthStatusConstants.DONE, health.status);
    }

    /**
     * The player hides the status screen 1 s after it opens. A sync with nothing active within that second opens the
     * health status again, and the player's pending hide must leave that one up.
     */
    @Test
    @Config(shadows = DeviceSystemClock.class)
    public void healthStatusOpenedRightAfterThePlayerStaysUp() throws Exception {
        final String url = UnitServer.url(server);
        final String[] views = {pageView(url)};
        serveSync(() -> views[0]);
        seed(url, "http://127.0.0.1:" + closedPort());

        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        final View decor = activity.getWindow().getDecorView();
        final Health health = findHealth(decor);
        await(() -> health.status == Health.HealthStatusConstants.DONE, 60);
        // The clock moves on through the status screen's minimum duration, until the player runs.
        PLScreenView screen = activity.findViewById(R.id.vwScreen);
        for (int i = 0; i < 100 && screen.getPlaybackState() != PLPlaybackState.RUNNING; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertEquals(PLPlaybackState.RUNNING, screen.getPlaybackState());

        // The schedule is emptied: the next sync leaves nothing to play, and the unit shows its health status again.
        views[0] = "[]";
        new PLSyncJob().go();
        await(() -> findHealth(decor) != health, 30);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        final Health again = findHealth(decor);
        assertNotNull("the new health status view was taken down", again);
        // With nothing to play, that check ends in a restart.
        await(() -> again.status == Health.HealthStatusConstants.RESTARTING, 60);
    }

    /** A certs.zip among the unpacked assets that holds no certificate: the web certs step ends at once. */
    @Test
    public void certsZipWithoutCertificatesDoesNotHoldUpTheCheck() throws Exception {
        String nowhere = "http://127.0.0.1:" + closedPort();
        seed(nowhere, nowhere);
        new ZipOutputStream(FileUtils.openOutputStream(new File(PLStorage.getFolder(PLStorageFolderConstants.ASSETS), "certs.zip"))).close();

        final Health health = new Health();
        health.go();
        // The check goes on past the web certs step to its end, a restart (the server is out of reach).
        await(() -> health.status == Health.HealthStatusConstants.RESTARTING, 30);
    }

    /** A restart starts the status screen over at the first stage, with the progress back at the start. */
    @Test
    @Config(shadows = DeviceSystemClock.class)
    public void restartStartsTheStatusScreenOver() throws Exception {
        String nowhere = "http://127.0.0.1:" + closedPort();
        seed(nowhere, nowhere);

        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        final Health health = findHealth(activity.getWindow().getDecorView());
        await(() -> health.status == Health.HealthStatusConstants.RESTARTING, 60);
        HealthProgressView progress = activity.findViewById(R.id.healthProgressView);
        assertTrue(progress.getProgress() > -1);

        // The check restarts at once, as when the network comes back.
        health.resume();
        await(() -> !health.isRestarting(), 10);
        assertEquals(-1, progress.getProgress());
        // The new pass ends in a restart again.
        await(() -> health.status == Health.HealthStatusConstants.RESTARTING, 60);
    }
}
