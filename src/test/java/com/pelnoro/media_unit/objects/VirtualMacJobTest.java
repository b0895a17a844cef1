package com.pelnoro.media_unit.objects;


import com.pelnoro.media_unit.UnitServer;
import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.utils.PLStorage;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VirtualMacJobTest {

    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        server = UnitServer.listen(null);
        FileUtils.writeStringToFile(PLStorage.getFile(PLStorageFolderConstants.DATA, "pelnoro_properties.ini"),
                "pelnoro_consts_SYNC_URL=" + UnitServer.url(server) + "\n", StandardCharsets.UTF_8);
        PLConfig.invalidate();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private String register(MockResponse reply) throws Exception {
        server.enqueue(reply);
        VirtualMacJob job = new VirtualMacJob();
        job.go();
        assertTrue("job finished", UnitServer.await(() -> job.isFinished, 10000));
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/api/unit/1.0/registerVirtualMac.JSON.php", request.getRequestUrl().encodedPath());
        assertEquals(VirtualMacJob.getUUID(), request.getRequestUrl().queryParameter("uuid"));
        return job.mac;
    }

    /**
     * registerVirtualMac: status 0 with data.mac sets the mac, colon-separated whether it came with
     * dashes or without separators; another status, an empty mac, a non-200 reply or a non-JSON
     * body leave it unset. Every request carries the same stored uuid.
     */
    @Test
    public void statusZeroWithMacSetsMacAnythingElseLeavesItUnset() throws Exception {
        String uuid = VirtualMacJob.getUUID();
        assertFalse(uuid.isEmpty());

        assertEquals("02:ab:cd:00:11:22", register(new MockResponse().setBody("{\"status\":0,\"data\":{\"mac\":\"02-ab-cd-00-11-22\"}}")));
        assertEquals("02:AB:CD:00:11:22", register(new MockResponse().setBody("{\"status\":0,\"data\":{\"mac\":\"02ABCD001122\"}}")));

        assertNull(register(new MockResponse().setBody("{\"status\":1,\"data\":{\"mac\":\"02ABCD001122\"}}")));
        assertNull(register(new MockResponse().setBody("{\"status\":0,\"data\":{\"mac\":\"\"}}")));
        assertNull(register(new MockResponse().setResponseCode(500).setBody("{\"status\":0,\"data\":{\"mac\":\"02ABCD001122\"}}")));
        assertNull(register(new MockResponse().setBody("<html>busy</html>")));
        assertEquals(uuid, VirtualMacJob.getUUID());
    }
}
