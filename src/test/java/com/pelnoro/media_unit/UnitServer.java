package com.pelnoro.media_unit;

import android.os.Looper;

import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.objects.PLConfig;
import com.pelnoro.media_unit.utils.PLStorage;

import org.apache.commons.io.FileUtils;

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
 * and a bounded wait that runs the main looper.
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
