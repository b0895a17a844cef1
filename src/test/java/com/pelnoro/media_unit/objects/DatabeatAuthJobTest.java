package com.pelnoro.media_unit.objects;


import com.pelnoro.media_unit.UnitServer;
import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.utils.PLCredentials;
import com.pelnoro.media_unit.utils.PLStorage;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.*;

/**
 * Databeat licence (J03b): the job (started by Health on Databeat units) trades the licence key for a client salt at
 * databeatAuth.JSON.php; only an accepting answer (HTTP 201) may store the salt. Without a key it asks nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabeatAuthJobTest {
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        server = UnitServer.start(null);
        PLCredentials.setPelnoRoID("0A1B2C3D4E5F");
        PLCredentials.clear();
        FileUtils.deleteQuietly(DatabeatAuthJob.internalLicenseFile);
    }

    @After
    public void tearDown() throws Exception {
        // Statics outlive the test in this JVM: leave no unit ID, salt, config or sync data behind.
        PLCredentials.setPelnoRoID(null);
        PLCredentials.clear();
        PLConfig.invalidate();
        FileUtils.deleteQuietly(DatabeatAuthJob.internalLicenseFile);
        server.shutdown();
    }

    private static DatabeatAuthJob run() throws InterruptedException {
        DatabeatAuthJob job = new DatabeatAuthJob();
        job.go();
        assertTrue("job timed out", UnitServer.await(() -> job.isFinished, 20000));
        return job;
    }

    @Test
    public void refusedOrMissingLicenceLeavesUnitUnauthorised() throws Exception {
        // No licence key anywhere: the job fails without asking the server.
        DatabeatAuthJob withoutKey = run();
        assertFalse(withoutKey.isSuccess);
        assertEquals(0, server.getRequestCount());

        // A licence key the server refuses.
        FileUtils.writeStringToFile(DatabeatAuthJob.internalLicenseFile, " ab12-cd34-ef56 \n", StandardCharsets.UTF_8);
        server.enqueue(new MockResponse().setResponseCode(403)
                .setBody("{\"status\":4,\"data\":{\"statusDetailedMessage\":\"Licence key is not valid\"}}"));
        DatabeatAuthJob refused = run();

        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertNotNull(request);
        HttpUrl sent = request.getRequestUrl();
        assertEquals("/api/unit/1.0/databeatAuth.JSON.php", sent.encodedPath());
        assertEquals("AB12-CD34-EF56", sent.queryParameter("databeatLicenseKey"));
        assertEquals("0A1B2C3D4E5F", sent.queryParameter("clientMac"));
        String offered = sent.queryParameter("accessToken");
        assertEquals(offered, sent.queryParameter("ssh_key"));
        byte[] digest = MessageDigest.getInstance("SHA-512").digest(offered.getBytes(StandardCharsets.UTF_8));
        assertEquals(String.format("%0128x", new BigInteger(1, digest)), sent.queryParameter("clientHash"));

        assertFalse(refused.isSuccess);
        assertFalse(DatabeatAuthJob.isAuthed());
        assertFalse(PLStorage.getFile(PLStorageFolderConstants.DATA, "sshSalt").exists());
        assertTrue(DatabeatAuthJob.internalLicenseFile.exists());
    }
}
