package com.pelnoro.media_unit.utils;


import com.pelnoro.media_unit.UnitServer;
import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.objects.PLConfig;
import com.pelnoro.shared.objects.BuildConfigEx;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.net.ServerSocketFactory;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NTPOffsetJobTest {

    private MockWebServer server;
    private volatile long answerSeconds;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().startsWith("/api/unit/1.0/getTime.JSON.php"))
                    return new MockResponse().setBody("{\"timestamp\": " + answerSeconds + ".5}");
                return new MockResponse().setResponseCode(404);
            }
        });
        // The unit tries https first on the same port: like a server without TLS there, close a
        // connection that opens with a TLS handshake record (0x16) instead of leaving the client
        // waiting for its 30 s timeout.
        server.setServerSocketFactory(new ServerSocketFactory() {
            @Override
            public ServerSocket createServerSocket() throws IOException {
                return new ServerSocket() {
                    @Override
                    public Socket accept() throws IOException {
                        Socket socket = new Socket() {
                            @Override
                            public InputStream getInputStream() throws IOException {
                                final Socket self = this;
                                return new FilterInputStream(super.getInputStream()) {
                                    private boolean first = true;

                                    @Override
                                    public int read(byte[] b, int off, int len) throws IOException {
                                        int n = super.read(b, off, len);
                                        if (first && n > 0 && b[off] == 0x16) {
                                            self.close();
                                            throw new EOFException("TLS on a plain HTTP port");
                                        }
                                        first = false;
                                        return n;
                                    }
                                };
                            }
                        };
                        implAccept(socket);
                        return socket;
                    }
                };
            }

            @Override
            public ServerSocket createServerSocket(int port) {
                throw new UnsupportedOperationException();
            }

            @Override
            public ServerSocket createServerSocket(int port, int backlog) {
                throw new UnsupportedOperationException();
            }

            @Override
            public ServerSocket createServerSocket(int port, int backlog, InetAddress address) {
                throw new UnsupportedOperationException();
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        FileUtils.writeStringToFile(PLStorage.getFile(PLStorageFolderConstants.DATA, "pelnoro_properties.ini"),
                "pelnoro_consts_HTPDATE_URL=http://127.0.0.1:" + server.getPort() + "\n", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(PLStorage.getFile(PLStorageFolderConstants.DATA, "id.dat"), "0a1b2c3d4e5f", StandardCharsets.UTF_8);
        PLConfig.invalidate();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private static void await(NTPJob job) throws InterruptedException {
        assertTrue("job finished", UnitServer.await(() -> job.isFinished, 20000));
    }

    /**
     * The server's getTime answer (seconds) becomes the offset of the unit's own clock; an answer
     * before the build time is refused and leaves offset and last status as they were.
     */
    @Test
    public void serverTimeSetsOffsetAndAnswerBeforeBuildIsRefused() throws Exception {
        // a year ahead of both the clock and the build, so the offset is large and negative
        answerSeconds = Math.max(System.currentTimeMillis(), BuildConfigEx.getBuildTime()) / 1000 + 365L * 24 * 3600;
        NTPOffsetJob job = new NTPOffsetJob();
        job.go();
        await(job);

        long serverMillis = answerSeconds * 1000 + 500;
        assertEquals(serverMillis, job.time);
        assertEquals(System.currentTimeMillis() - serverMillis, NTPOffsetJob.offset, 60000);
        assertEquals(serverMillis, NTPOffsetJob.now().getTime(), 60000);
        NTPJob.NTPJobStatus status = NTPJob.lastKnownStatus;
        assertEquals(serverMillis, status.time);
        assertTrue(status.source, status.source.startsWith("http://127.0.0.1:" + server.getPort() + "/api/unit/1.0/getTime.JSON.php"));
        RecordedRequest request = server.takeRequest();
        assertTrue(request.getPath(), request.getPath().contains("clientMac=0a1b2c3d4e5f"));

        long offset = NTPOffsetJob.offset;
        answerSeconds = BuildConfigEx.getBuildTime() / 1000 - 1;
        NTPOffsetJob old = new NTPOffsetJob();
        old.go();
        await(old);
        assertEquals(0, old.time);
        // refused in each of its three rounds (https first, then http)
        assertEquals(1 + 3, server.getRequestCount());
        assertEquals(offset, NTPOffsetJob.offset);
        assertSame(status, NTPJob.lastKnownStatus);
    }
}
