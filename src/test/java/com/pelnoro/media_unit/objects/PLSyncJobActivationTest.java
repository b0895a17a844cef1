package com.pelnoro.media_unit.objects;

import android.os.Looper;

import com.pelnoro.media_unit.UnitServer;
import com.pelnoro.media_unit.enums.PLServerStatusConstants;
import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.utils.PLCredentials;
import com.pelnoro.media_unit.utils.PLStorage;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Activation (J03a): a unit without credentials is answered 2 (ERR_AUTH_LOGIN) by getSync, fetches an activation code
 * from getActivation, and is answered 15 (ERR_MISSING_CREDENTIALS) once a user has activated it; PLAuthJob then offers
 * a client salt to auth.JSON.php, and only an HTTP 201 makes the unit store it (PLCredentials) and sync on.
 */
@RunWith(RobolectricTestRunner.class)
public class PLSyncJobActivationTest {
    private MockWebServer server;
    private final List<RecordedRequest> requests = Collections.synchronizedList(new ArrayList<>());
    private final Queue<MockResponse> syncAnswers = new ConcurrentLinkedQueue<>();
    private final Queue<MockResponse> authAnswers = new ConcurrentLinkedQueue<>();
    private final long validTo = System.currentTimeMillis() / 1000 + 3600;

    @Before
    public void setUp() throws Exception {
        server = UnitServer.start(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request);
                String path = request.getRequestUrl().encodedPath();
                MockResponse answer = null;
                if (path.endsWith("/getSync.JSON.php")) answer = syncAnswers.poll();
                else if (path.endsWith("/auth.JSON.php")) answer = authAnswers.poll();
                else if (path.endsWith("/getActivation.JSON.php"))
                    answer = new MockResponse().setBody("{\"status\":0,\"data\":{\"key\":\"K7Q2X9\",\"validTo\":" + validTo + "}}");
                return answer != null ? answer : new MockResponse().setResponseCode(404);
            }
        });
        PLCredentials.setPelnoRoID("0A1B2C3D4E5F");
        PLCredentials.clear();
        PLSyncJob.clearLastSavedData();
        PLSyncJob.lastStatus = null;
        PLActivationCode.instance = null;
    }

    @After
    public void tearDown() throws Exception {
        // Statics outlive the test in this JVM: leave no unit ID, salt, config or sync data behind.
        PLCredentials.setPelnoRoID(null);
        PLCredentials.clear();
        PLConfig.invalidate();
        PLSyncJob.clearLastSavedData();
        server.shutdown();
    }

    private static void sync() throws InterruptedException {
        PLSyncJob job = new PLSyncJob();
        job.go();
        UnitServer.await(() -> job.isFinished, 20000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("sync timed out", job.isFinished);
    }

    private List<HttpUrl> sent(String endpoint) {
        List<HttpUrl> result = new ArrayList<>();
        synchronized (requests) {
            for (RecordedRequest r : requests)
                if (r.getRequestUrl().encodedPath().endsWith(endpoint)) result.add(r.getRequestUrl());
        }
        return result;
    }

    private static String sha512(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-512").digest(s.getBytes(StandardCharsets.UTF_8));
        return String.format("%0128x", new BigInteger(1, d));
    }

    private static MockResponse status(int status) {
        return new MockResponse().setBody("{\"status\":" + status + "}");
    }

    @Test
    public void unitStaysUnactivatedUntilServerAcceptsItsCredentials() throws Exception {
        File salt = PLStorage.getFile(PLStorageFolderConstants.DATA, "sshSalt");

        // No credentials yet: the server refuses the sync, the unit fetches an activation code.
        syncAnswers.add(status(2));
        sync();
        assertEquals("no", sent("getSync.JSON.php").get(0).queryParameter("clientHash"));
        List<HttpUrl> activation = sent("getActivation.JSON.php");
        assertEquals(1, activation.size());
        assertEquals("0A1B2C3D4E5F", activation.get(0).queryParameter("mac"));
        assertEquals("android", activation.get(0).queryParameter("clientMilieu"));
        PLActivationCode code = PLActivationCode.getInstance();
        assertNotNull(code);
        assertEquals("K7Q2X9", code.key);
        assertTrue(code.isValid());
        assertEquals(PLServerStatusConstants.ERR_AUTH_LOGIN, PLSyncJob.getLastSavedData().status);
        assertFalse(salt.exists());

        // The server asks for credentials but refuses the offered salt: nothing is stored, the held code is kept.
        syncAnswers.addAll(Arrays.asList(status(15), status(2)));
        authAnswers.add(new MockResponse().setResponseCode(403));
        sync();
        assertEquals(1, sent("auth.JSON.php").size());
        assertEquals(3, sent("getSync.JSON.php").size());
        assertEquals(1, sent("getActivation.JSON.php").size());
        assertFalse(salt.exists());
        assertSame(code, PLActivationCode.getInstance());
        assertTrue(code.isValid());
        assertEquals(PLServerStatusConstants.ERR_AUTH_LOGIN, PLSyncJob.getLastSavedData().status);

        // Activated: auth answers 201, the salt is stored, and the next sync with its hash gets the data.
        syncAnswers.addAll(Arrays.asList(status(15), new MockResponse().setBody(
                "{\"status\":0,\"data\":{\"name\":\"Lobby\",\"updateParams\":{\"modifiedDate\":1,\"origChannel\":3,\"origRegion\":7,\"origRealm\":\"syncalpha\"}}}")));
        authAnswers.add(new MockResponse().setResponseCode(201));
        sync();
        List<HttpUrl> auth = sent("auth.JSON.php");
        assertEquals(2, auth.size());
        String offered = auth.get(1).queryParameter("accessToken");
        assertTrue(offered.contains("0A1B2C3D4E5F"));
        assertEquals(offered, auth.get(1).queryParameter("ssh_key"));
        assertEquals(sha512(offered), auth.get(1).queryParameter("clientHash"));
        assertEquals(offered, FileUtils.readFileToString(salt, StandardCharsets.UTF_8));
        List<HttpUrl> syncs = sent("getSync.JSON.php");
        assertEquals(sha512(offered), syncs.get(syncs.size() - 1).queryParameter("clientHash"));
        assertEquals(PLServerStatusConstants.SUCCESS, PLSyncJob.getLastSavedData().status);
        assertEquals("Lobby", PLSyncJob.getLastSavedData().unitName);
        assertNull(PLActivationCode.getInstance());
        assertTrue(code.consumed);
    }
}
