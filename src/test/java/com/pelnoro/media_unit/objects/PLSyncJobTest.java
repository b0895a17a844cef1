package com.pelnoro.media_unit.objects;

import android.os.Looper;

import com.pelnoro.media_unit.R;
import com.pelnoro.media_unit.UnitServer;
import com.pelnoro.media_unit.enums.PLServerStatusConstants;
import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.utils.PLCredentials;
import com.pelnoro.media_unit.utils.PLStorage;
import com.pelnoro.media_unit.utils.PLSystemAPI;
import com.pelnoro.media_unit.utils.PLUpdateStatusFile;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Content sync (J03): PLSyncService starts PLSyncJob, which fetches getSync, parses it into PLResponse, downloads the
 * items' media into FILES and saves the answer; the service's next run, answered "no change", keeps it.
 */
@RunWith(RobolectricTestRunner.class)
public class PLSyncJobTest {
    private static final byte[] IMAGE = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3, 4};

    private static final String SYNC = "/api/unit/1.0/getSync.JSON.php";

    private MockWebServer server;
    private String url;
    private final List<RecordedRequest> requests = Collections.synchronizedList(new ArrayList<>());
    private final Queue<String> answers = new ConcurrentLinkedQueue<>();
    private final AtomicBoolean mediaOnServer = new AtomicBoolean();

    @Before
    public void setUp() throws Exception {
        server = UnitServer.listen(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request);
                String path = request.getRequestUrl().encodedPath();
                String answer = path.equals(SYNC) ? answers.poll() : null;
                if (answer != null) return new MockResponse().setBody(answer);
                if (path.equals("/m/100") && mediaOnServer.get()) return new MockResponse().setBody(new Buffer().write(IMAGE));
                return new MockResponse().setResponseCode(404);
            }
        });
        url = UnitServer.url(server);
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int ntpPort = closed.getLocalPort();
        closed.close();
        UnitServer.writeIni(url, "http://127.0.0.1:" + ntpPort);
        PLCredentials.setPelnoRoID("0A1B2C3D4E5F");
        FileUtils.writeStringToFile(new File(PLStorage.getFolder(PLStorageFolderConstants.DATA), "sshSalt"), "salt-0A1B2C3D4E5F", StandardCharsets.UTF_8);
        PLSyncJob.clearLastSavedData();
        PLSyncJob.lastStatus = null;
        PLSyncJob.lastIsAnyInvalid = false;
        PLActivationCode.instance = null;
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
    }

    @After
    public void tearDown() throws Exception {
        // Statics outlive the test in this JVM: leave no unit ID, salt, config or sync data behind.
        PLCredentials.setPelnoRoID(null);
        PLCredentials.clear();
        PLConfig.invalidate();
        PLSyncJob.clearLastSavedData();
        PLSyncJob.lastSyncStartTime = null;
        FileUtils.deleteQuietly(PLUpdateStatusFile.getFileForUpdating());
        server.shutdown();
    }

    private String syncBody() {
        return "{\"status\":0,\"data\":{\"name\":\"Lobby\",\"updateInt\":60,"
                + "\"updateParams\":{\"modifiedDate\":1700000000,\"origChannel\":3,\"origRegion\":7,\"origRealm\":\"syncalpha\"},"
                + "\"views\":[{\"id\":1,\"name\":\"Main\",\"ismain\":true,\"xres\":1920,\"yres\":1080,"
                + "\"layers\":[{\"id\":10,\"xres\":1920,\"yres\":1080,\"active\":true,"
                + "\"items\":[{\"id\":100,\"type\":2,\"name\":\"Logo\",\"active\":true,\"length\":10,"
                + "\"media\":{\"url\":\"" + url + "/m/100\",\"name\":\"m100\"}}]}]}]}}";
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        assertTrue("timed out", UnitServer.await(done, 20000));
    }

    private List<HttpUrl> sent(String path) {
        List<HttpUrl> result = new ArrayList<>();
        synchronized (requests) {
            for (RecordedRequest r : requests)
                if (r.getRequestUrl().encodedPath().equals(path)) result.add(r.getRequestUrl());
        }
        return result;
    }

    /** A new process starts with nothing in memory: the saved answer is read back from storage. */
    private static void forgetLoadedData() throws Exception {
        Field field = PLSyncJob.class.getDeclaredField("lastSavedData");
        field.setAccessible(true);
        field.set(null, null);
    }

    @Test
    public void syncServiceDownloadsMediaSavesAnswerAndNoChangeKeepsIt() throws Exception {
        final String body = syncBody();
        answers.addAll(Arrays.asList(body, "{\"status\":16}"));
        mediaOnServer.set(true);

        PLSyncService.restart();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(RuntimeEnvironment.getApplication().getResources().getInteger(R.integer.SyncInterval)));
        await(() -> PLSyncJob.getFile().exists() && !PLSyncService.isBusy());

        HttpUrl sync = sent(SYNC).get(0);
        assertEquals("0A1B2C3D4E5F", sync.queryParameter("clientMac"));
        assertEquals("android", sync.queryParameter("clientMilieu"));
        assertNull(sync.queryParameter("modifiedDate"));
        // the image's metadata first, then the picture
        List<HttpUrl> media = sent("/m/100");
        assertEquals(2, media.size());
        assertEquals("metadata", media.get(0).queryParameter("PelnoRoFormat"));
        assertEquals("png", media.get(1).queryParameter("PelnoRoFormat"));

        File image = PLStorage.getFile(PLStorageFolderConstants.FILES, "m100_image");
        assertArrayEquals(IMAGE, FileUtils.readFileToByteArray(image));
        assertEquals(body, FileUtils.readFileToString(PLSyncJob.getFile(), StandardCharsets.UTF_8));
        assertEquals(body, FileUtils.readFileToString(PLSyncJob.getLastDataFile(), StandardCharsets.UTF_8));

        forgetLoadedData();
        PLResponse saved = PLSyncJob.getLastSavedData();
        assertNotNull(saved);
        assertEquals(PLServerStatusConstants.SUCCESS, saved.status);
        assertEquals("Lobby", saved.unitName);
        assertEquals(1, saved.getAllActiveScheduledItems3().size());
        assertEquals(100, saved.getAllActiveScheduledItems3().iterator().next().id);

        // The service's next run (updateInt = 60 s) sends the saved place and date; the server answers "no change".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        await(() -> PLSyncJob.lastStatus == PLServerStatusConstants.NO_CHANGE && !PLSyncService.isBusy());

        HttpUrl again = sent(SYNC).get(1);
        assertEquals("1700000000", again.queryParameter("modifiedDate"));
        assertEquals("3", again.queryParameter("origChannel"));
        assertEquals("7", again.queryParameter("origRegion"));
        assertEquals("syncalpha", again.queryParameter("origRealm"));
        assertSame(saved, PLSyncJob.getLastSavedData());
        assertEquals(body, FileUtils.readFileToString(PLSyncJob.getFile(), StandardCharsets.UTF_8));
        assertEquals(2, sent("/m/100").size());
        assertArrayEquals(IMAGE, FileUtils.readFileToByteArray(image));
    }

    private PLSyncJob runSync() throws InterruptedException {
        PLSyncJob job = new PLSyncJob();
        job.go();
        await(() -> job.isFinished);
        return job;
    }

    @Test
    public void missingMediaLeavesItemInvalidAndMalformedAnswerKeepsSavedData() throws Exception {
        final String body = syncBody();
        answers.addAll(Arrays.asList(body, "{\"status\":0,\"data\":{\"views\":["));

        // The answer names a file the server does not have: the answer is kept, the item is invalid.
        PLSyncJob job = runSync();
        File image = PLStorage.getFile(PLStorageFolderConstants.FILES, "m100_image");
        assertFalse(sent("/m/100").isEmpty());
        assertFalse(image.exists());
        assertTrue(job.isAnyInvalid);
        assertTrue(PLSyncJob.lastIsAnyInvalid);
        assertEquals(body, FileUtils.readFileToString(PLSyncJob.getFile(), StandardCharsets.UTF_8));
        assertTrue(PLSyncJob.getLastSavedData().getAllActiveScheduledItems3().isEmpty());

        // A malformed answer is dropped: the saved answer stays, and its missing file is fetched again.
        mediaOnServer.set(true);
        PLSyncJob job2 = runSync();
        assertNull(job2.data);
        assertEquals(PLServerStatusConstants.SUCCESS, PLSyncJob.lastStatus);
        assertEquals(body, FileUtils.readFileToString(PLSyncJob.getFile(), StandardCharsets.UTF_8));
        assertArrayEquals(IMAGE, FileUtils.readFileToByteArray(image));
        assertFalse(PLSyncJob.lastIsAnyInvalid);
        assertEquals(1, PLSyncJob.getLastSavedData().getAllActiveScheduledItems3().size());
    }

    @Test
    public void syncStartTimeReloadsOnlyWhenItChangesAfterTheFirstSync() throws Exception {
        // A new start remembers no start time. An update in progress holds the reload back, and says so in the log.
        Field firstRun = PLSyncJob.class.getDeclaredField("isFirstRun");
        firstRun.setAccessible(true);
        firstRun.set(null, true);
        PLSyncJob.lastSyncStartTime = null;
        FileUtils.touch(PLUpdateStatusFile.getFileForUpdating());
        BooleanSupplier reloaded = () -> ShadowLog.getLogsForTag(PLSystemAPI.class.getName()).stream()
                .anyMatch(log -> log.msg.startsWith("Reloading suspended"));
        final String body = syncBody().replace("\"updateInt\":60,", "\"updateInt\":60,\"experimentalOptions\":{\"syncPlaybackStartTime\":\"06:00:00\"},");
        answers.addAll(Arrays.asList(body, body.replace("06:00:00", "07:30:00")));

        // The first sync after the start takes the time as it is; a later sync with a new time reloads the app.
        runSync();
        assertFalse("reloaded after the first sync", reloaded.getAsBoolean());
        runSync();
        assertTrue(reloaded.getAsBoolean());
    }

    @Test
    public void mediaEndpointWithoutFileServersIsDownloaded() throws Exception {
        // The item's media names its file by endpoint; the answer lists no fileServers.
        final String body = syncBody().replace("\"media\":{\"url\":", "\"media\":{\"endpoint\":");
        answers.add(body);
        mediaOnServer.set(true);

        PLSyncJob job = runSync();
        assertNotNull("answer not parsed", job.data);
        assertEquals(PLServerStatusConstants.SUCCESS, PLSyncJob.lastStatus);
        assertEquals(body, FileUtils.readFileToString(PLSyncJob.getFile(), StandardCharsets.UTF_8));
        assertArrayEquals(IMAGE, FileUtils.readFileToByteArray(PLStorage.getFile(PLStorageFolderConstants.FILES, "m100_image")));
    }

    @Test
    public void additionalFileCroppedButNotResizedIsDownloaded() throws Exception {
        final String body = syncBody().replace("\"updateInt\":60,", "\"updateInt\":60,\"additionalFiles\":[{\"fileName\":\"logo\","
                + "\"link\":\"" + url + "/m/100\",\"crop\":{\"enabled\":true,\"cropX\":0,\"cropY\":0,\"cropWidth\":100,\"cropHeight\":50}}],");
        answers.add(body);
        mediaOnServer.set(true);

        runSync();
        assertEquals(body, FileUtils.readFileToString(PLSyncJob.getFile(), StandardCharsets.UTF_8));
        assertArrayEquals(IMAGE, FileUtils.readFileToByteArray(PLStorage.getFile(PLStorageFolderConstants.FILES, "logo")));
    }

    @Test
    public void savedAnswerWithLongMultiByteTextReadsBack() throws Exception {
        // A Japanese unit name makes the answer larger than the 8 KiB the saved answer is read in.
        final String name = "東京駅ロビー".repeat(1000);
        answers.add(syncBody().replace("Lobby", name));

        runSync();
        forgetLoadedData();
        assertEquals(name, PLSyncJob.getLastSavedData().unitName);
    }
}
