package com.pelnoro.media_unit.objects;


import android.content.Intent;

import com.pelnoro.media_unit.UnitServer;
import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.utils.PLStorage;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PLUpdateJobTest {

    private static final String ID = "0a1b2c3d4e5f";
    private static final byte[] NOT_AN_APK = "these bytes are no APK".getBytes(StandardCharsets.UTF_8);

    private MockWebServer server;
    private String url;
    private volatile String packages;
    private volatile byte[] apk = NOT_AN_APK;
    private final Map<String, RecordedRequest> received = new ConcurrentHashMap<>();

    @Before
    public void setUp() throws Exception {
        server = UnitServer.listen(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath().replaceAll("\\?.*", "");
                received.put(path, request);
                if (path.equals("/api/unit/1.0/getPackages.JSON.php"))
                    return new MockResponse().setBody(packages);
                return new MockResponse().setBody(new Buffer().write(path.endsWith("media_unit.apk") ? apk : NOT_AN_APK));
            }
        });
        url = UnitServer.url(server);
        FileUtils.writeStringToFile(PLStorage.getFile(PLStorageFolderConstants.DATA, "pelnoro_properties.ini"),
                "pelnoro_consts_UPDATE_URL=" + url + "\n", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(PLStorage.getFile(PLStorageFolderConstants.DATA, "id.dat"), ID, StandardCharsets.UTF_8);
        PLConfig.invalidate();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private static String md5(byte[] bytes) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
    }

    private static String pkg(String name, String downloadUrl, String checksum) {
        return pkg(name, downloadUrl, checksum, NOT_AN_APK.length);
    }

    private static String pkg(String name, String downloadUrl, String checksum, int size) {
        return "{\"size\":" + size + ",\"valid\":true,\"package\":\"" + name + "\",\"weight\":1,\"version\":\"2.1.0.210\","
                + "\"releaseDate\":\"2026-04-01 10:00:00\",\"downloadURL\":\"" + downloadUrl + "\",\"checksum\":\"" + checksum + "\"}";
    }

    /**
     * The package list is read from getPackages; each listed app is downloaded, and a download is
     * kept only when it passes validation: a wrong checksum is refused, and so is a file with the
     * right checksum that is no APK. Nothing is left to install.
     */
    @Test
    public void listedPackagesDownloadedButInvalidFilesRefused() throws Exception {
        String md5 = md5(NOT_AN_APK);
        packages = "{\"status\":0,\"data\":[" + pkg("com.pelnoro.playipplauncher", url + "/dl/launcher.apk", md5) + ","
                + pkg("com.pelnoro.watchdog", url + "/dl/watchdog.apk", "0123456789abcdef0123456789abcdef") + "]}";
        File files = PLStorage.getFolder(PLStorageFolderConstants.FILES);
        assertTrue(files.mkdirs() || files.isDirectory());
        ShadowStatFs.registerStats(files, 2621440, 1048576, 1048576);
        PLUpdateJob job = new PLUpdateJob();
        List<String> log = new CopyOnWriteArrayList<>();
        job.OnLogListeners.add(log::add);
        job.go();
        assertTrue("job finished", UnitServer.await(() -> job.isFinished, 20000));

        HttpUrl list = received.get("/api/unit/1.0/getPackages.JSON.php").getRequestUrl();
        assertEquals(ID, list.queryParameter("clientMac"));
        assertEquals("update", list.queryParameter("release"));
        assertTrue(list.queryParameter("currentVersions"), list.queryParameter("currentVersions").contains("\"com.pelnoro.media_unit\""));
        assertEquals(2, job.getUpdates().size());
        assertTrue(received.containsKey("/dl/launcher.apk"));
        assertTrue(received.containsKey("/dl/watchdog.apk"));

        assertTrue(log.toString(), log.contains("Mismatching internal checksum for com.pelnoro.playipplauncher"));
        for (PLUpdateAppPackage update : job.getUpdates()) {
            assertFalse(update.getFile().getName(), update.getFile().exists());
        }
        assertEquals(0, PLStorage.getFolder(PLStorageFolderConstants.APPS).list().length);
        assertFalse(job.isUpdatePending());
        assertNotEquals(PLUpdateAppsJob.StatusConstants.INSTALLING_ENTER, job.status);
    }

    /** A status code the unit does not know (1) is no stop: the job goes on and ends. */
    @Test
    public void unknownStatusStillEndsTheJob() throws Exception {
        packages = "{\"status\":1,\"data\":[]}";
        PLUpdateJob job = new PLUpdateJob();
        job.go();
        assertTrue("job finished", UnitServer.await(() -> job.isFinished, 20000));
    }

    /**
     * A newer build of the unit's own app passes the checks (checksum, a readable package of the
     * listed version) and, on a unit without the system provider, a manual update hands it to the
     * system's package installer through the app's FileProvider.
     */
    @Test
    public void validPackageHandedToThePackageInstaller() throws Exception {
        // a real package of the listed version, packed by the build's aapt
        File dir = new File(PLStorage.getFolder(PLStorageFolderConstants.DATA), "apk");
        assertTrue(dir.mkdirs() || dir.isDirectory());
        File manifest = new File(dir, "AndroidManifest.xml");
        FileUtils.writeStringToFile(manifest, "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"com.pelnoro.media_unit\""
                + " android:versionCode=\"9999\" android:versionName=\"2.1.0.210\"/>", StandardCharsets.UTF_8);
        File packed = new File(dir, "packed.apk");
        assertEquals(0, new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", packed.getPath()).inheritIO().start().waitFor());
        apk = FileUtils.readFileToByteArray(packed);
        packages = "{\"status\":0,\"data\":[" + pkg("com.pelnoro.media_unit", url + "/dl/media_unit.apk", md5(apk), apk.length) + "]}";
        File files = PLStorage.getFolder(PLStorageFolderConstants.FILES);
        assertTrue(files.mkdirs() || files.isDirectory());
        ShadowStatFs.registerStats(files, 2621440, 1048576, 1048576);

        PLUpdateJob job = new PLUpdateJob();
        job.manual = true;
        List<String> log = new CopyOnWriteArrayList<>();
        job.OnLogListeners.add(log::add);
        job.go();
        // the job then waits for the installer (30 s) before it ends
        assertTrue("nothing handed to the installer", UnitServer.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 20000));

        assertFalse(log.toString(), log.toString().contains("Mismatching"));
        PLUpdateAppPackage update = job.getUpdates().get(0);
        assertTrue(update.getFile().exists());
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.pelnoro.media_unit.provider", install.getData().getAuthority());
        assertTrue(install.getData().getPath(), install.getData().getPath().endsWith(update.getFile().getName()));
    }
}
