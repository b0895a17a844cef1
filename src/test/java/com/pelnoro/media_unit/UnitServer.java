package com.pelnoro.media_unit;

import android.app.Activity;
import android.os.Looper;

import com.pelnoro.media_unit.enums.PLPlaybackState;
import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.objects.PLConfig;
import com.pelnoro.media_unit.objects.PLResponse;
import com.pelnoro.media_unit.objects.PLSyncJob;
import com.pelnoro.media_unit.utils.PLStorage;
import com.pelnoro.media_unit.views.PLScreenView;

import org.apache.commons.io.FileUtils;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockWebServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test support: the local stand-in server the unit talks to, the unit's DATA/pelnoro_properties.ini pointing at it,
 * the sync answer the unit last saved and a screen that plays it, and a bounded wait that runs the main looper.
 */
public final class UnitServer {

    private UnitServer() {
    }

    /** A MockWebServer started on 127.0.0.1 (any free port), answering through the dispatcher when one is given. */
    public static MockWebServer listen(Dispatcher dispatcher) throws IOException {
        MockWebServer server = new MockWebServer();
        if (dispatcher != null)
            server.setDispatcher(dispatcher);
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        return server;
    }

    /** As {@link #listen}, and the unit's sync, update, report and time servers are all this server. */
    public static MockWebServer start(Dispatcher dispatcher) throws IOException {
        MockWebServer server = listen(dispatcher);
        writeIni(url(server), url(server));
        return server;
    }

    /** http://127.0.0.1:port of the server, without a trailing slash. */
    public static String url(MockWebServer server) {
        return "http://127.0.0.1:" + server.getPort();
    }

    /**
     * Writes the unit's pelnoro_properties.ini with the sync, update and report server set to {@code server} and the
     * time server to {@code timeServer}, and makes PLConfig read it again.
     */
    public static void writeIni(String server, String timeServer) throws IOException {
        FileUtils.writeStringToFile(new File(PLStorage.getFolder(PLStorageFolderConstants.DATA), "pelnoro_properties.ini"),
                "pelnoro_consts_SYNC_URL=" + server + "\npelnoro_consts_UPDATE_URL=" + server + "\npelnoro_consts_REPORT_IN_URL=" + server
                        + "\npelnoro_consts_HTPDATE_URL=" + timeServer + "\n", StandardCharsets.UTF_8);
        PLConfig.invalidate();
    }

    /**
     * Saves a successful sync answer as the unit's last one (FILES/app_sync.json), with update parameters and the
     * given members of its data (e.g. {@code "views":[...]}), and forgets the answer loaded before.
     */
    public static void saveSyncAnswer(String data) throws IOException {
        PLSyncJob.clearLastSavedData();
        FileUtils.writeStringToFile(PLSyncJob.getLocalFile(), "{\"status\":0,\"data\":{\"updateParams\":"
                + "{\"modifiedDate\":1,\"origChannel\":38,\"origRegion\":12}," + data + "}}", StandardCharsets.UTF_8);
    }

    /**
     * Plays the saved sync answer as ActivityMain does: a screen view in an activity's window, set loading and then
     * running. The caller runs the looper.
     */
    public static PLScreenView playOnScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PLScreenView screen = new PLScreenView(activity);
        activity.setContentView(screen);
        screen.setObject(PLResponse.getInstance());
        screen.setPlaybackState(PLPlaybackState.LOADING);
        screen.setPlaybackState(PLPlaybackState.RUNNING);
        return screen;
    }

    /**
     * Runs the main looper's due tasks until {@code done} holds or {@code timeoutMs} of real time have passed (the
     * unit's clock is not moved on). Returns whether {@code done} holds; the caller asserts what it needs.
     */
    public static boolean await(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return done.getAsBoolean();
    }
}
