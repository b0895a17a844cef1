package com.pelnoro.start;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.utils.PLStorage;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import com.pelnoro.media_unit.DeviceSystemClock;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of starting the app, with Robolectric standing for the device: lays the given files into the
 * unit's DATA folder, resolves the launcher intent from the manifest, starts that activity in the application the
 * manifest names, and runs the main looper in step with the clock for the given time, printing the log, writing
 * PNGs of the window, sending the given keys and broadcasts at their second, and turning the device when the app asks
 * for another orientation.
 * <p>
 * The app ends its process with System.exit to reload, after which a device starts it again: {@link #main} does
 * that, starting a new process until the time is over. The device's storage (data dir and external storage) is
 * kept in target/start/device between processes.
 * <p>
 * Properties: start.seconds (default 60), start.files (comma separated, laid into DATA), start.screens (seconds
 * between PNGs, default 10), start.keys ("SECOND:KEY,..." with KEY a KeyEvent name without KEYCODE_), start.intents
 * ("SECOND:ACTION;name=value;...", sent as broadcasts; extras are strings, "i:5" an int, "b:true" a boolean),
 * start.taps ("SECOND:X:Y[:MS],...", touches at a point of the window, held MS milliseconds, 100 unless given). Each
 * activity the app asks the device to open that is not the app's own is printed (action, data, type).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w1280dp-h720dp-land-mdpi", shadows = DeviceSystemClock.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    private static final File OUT = new File(System.getProperty("start.out", "target/start")).getAbsoluteFile();
    private static final File DONE = new File(OUT, "done");

    public static void main(String[] args) throws Exception {
        FileUtils.deleteQuietly(OUT);
        OUT.mkdirs();
        final long end = System.currentTimeMillis() + 1000L * Long.getLong("start.seconds", 60);
        // the device's wall clock: start.clock (local date and time, e.g. 2026-01-05T11:59:30) sets it, through libfaketime
        final String clock = System.getProperty("start.clock", "");
        final long shift = clock.isEmpty() ? 0 : (LocalDateTime.parse(clock).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() - System.currentTimeMillis()) / 1000;
        for (int run = 1; !DONE.exists() && System.currentTimeMillis() < end; run++) {
            System.out.println("=== start: process " + run);
            final List<String> cmd = new ArrayList<>();
            if (!clock.isEmpty()) {
                cmd.add("faketime");
                cmd.add("-f");
                cmd.add((shift < 0 ? "" : "+") + shift);
            }
            cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
            cmd.add("-cp");
            cmd.add(System.getProperty("java.class.path"));
            cmd.add("-Drobolectric.usePreinstrumentedJars=false");
            // Robolectric's FileDescriptor interceptor (stream close, e.g. in BitmapFactory.decodeFile) reflects on java.io
            cmd.add("--add-opens=java.base/java.io=ALL-UNNAMED");
            cmd.add("-Dstart.end=" + (end + 1000 * shift));
            cmd.add("-Dstart.run=" + run);
            for (String name : System.getProperties().stringPropertyNames())
                if (name.startsWith("start.") && !name.equals("start.end"))
                    cmd.add("-D" + name + "=" + System.getProperty(name));
            cmd.add(JUnitCore.class.getName());
            cmd.add(Start.class.getName());
            final ProcessBuilder process = new ProcessBuilder(cmd).inheritIO();
            process.environment().put("FAKETIME_DONT_FAKE_MONOTONIC", "1");
            final int code = process.start().waitFor();
            System.out.println("=== start: process " + run + " ended with " + code);
        }
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        final Application app = RuntimeEnvironment.getApplication();
        final File device = new File(OUT, "device");
        final File[] disks = {app.getDataDir(), Environment.getExternalStorageDirectory()};
        // the device's storage lives in target/start/device, outside Robolectric's temporary folders, which it
        // deletes as the process ends: what the app leaves there is what the next process gets
        for (int i = 0; i < disks.length; i++) {
            final File saved = new File(device, String.valueOf(i));
            copy(saved, disks[i]);
            FileUtils.deleteDirectory(saved);
            FileUtils.moveDirectory(disks[i], saved);
            Files.createSymbolicLink(disks[i].toPath(), saved.toPath());
        }
        // the device's storage reports this machine's disk space
        final int blockSize = 4096;
        for (File disk : disks)
            ShadowStatFs.registerStats(disk, (int) Math.min(Integer.MAX_VALUE, OUT.getTotalSpace() / blockSize),
                    (int) Math.min(Integer.MAX_VALUE, OUT.getFreeSpace() / blockSize), (int) Math.min(Integer.MAX_VALUE, OUT.getUsableSpace() / blockSize));
        if (Long.getLong("start.run", 1) == 1)
            for (String path : System.getProperty("start.files", "").split(","))
                if (!path.isEmpty())
                    FileUtils.copyFileToDirectory(new File(path), PLStorage.getFolder(PLStorageFolderConstants.DATA));

        // the device's media framework: any source prepares at once and plays for 10 s (no decoder here)
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // the native renderer looks its Java classes up on first use: let that happen here, on the main thread
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));

        final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        final ResolveInfo info = app.getPackageManager().resolveActivity(launcher, 0);
        launcher.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
        @SuppressWarnings("unchecked")
        final Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        run(app, Robolectric.buildActivity(activityClass, launcher).setup());
    }

    private void run(Application app, ActivityController<? extends Activity> controller) throws Exception {
        final Activity activity = controller.get();
        final long end = Long.getLong("start.end", System.currentTimeMillis() + 60000);
        final long screenEvery = 1000L * Long.getLong("start.screens", 10);
        final String run = System.getProperty("start.run", "1");
        final long started = System.nanoTime();
        final long startedClock = SystemClock.uptimeMillis();
        long nextScreen = screenEvery;
        final List<String[]> events = new ArrayList<>();
        for (String key : System.getProperty("start.keys", "").split(","))
            if (!key.isEmpty())
                events.add(new String[]{"key", key.substring(0, key.indexOf(':')), key.substring(key.indexOf(':') + 1)});
        for (String intent : System.getProperty("start.intents", "").split(","))
            if (!intent.isEmpty())
                events.add(new String[]{"intent", intent.substring(0, intent.indexOf(':')), intent.substring(intent.indexOf(':') + 1)});
        // a tap is a touch down at its second and the touch up after its press length (100 ms unless given)
        for (String tap : System.getProperty("start.taps", "").split(",")) {
            final String[] parts = tap.split(":");
            if (parts.length < 3)
                continue;
            final String point = parts[1] + ":" + parts[2];
            events.add(new String[]{"down", parts[0], point});
            events.add(new String[]{"up", String.valueOf(Double.parseDouble(parts[0]) + (parts.length > 3 ? Long.parseLong(parts[3]) : 100) / 1000.0), point});
        }
        while (System.currentTimeMillis() < end) {
            final long elapsed = (System.nanoTime() - started) / 1000000;
            runMainLooper(startedClock + elapsed);
            turn(controller);
            for (String[] event : new ArrayList<>(events)) {
                if (Double.parseDouble(event[1]) * 1000 > elapsed)
                    continue;
                events.remove(event);
                if (event[0].equals("key"))
                    sendKey(activity, event[2]);
                else if (event[0].equals("intent"))
                    sendBroadcast(app, event[2]);
                else
                    touch(activity, event[0].equals("down") ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, event[2]);
            }
            // what the app asks the device to open, that is not the app's own
            for (Intent opened; (opened = shadowOf(app).getNextStartedActivity()) != null; ) {
                final ComponentName component = opened.resolveActivity(app.getPackageManager());
                if (component == null || !component.getPackageName().equals(app.getPackageName()))
                    System.out.println("=== start: opens " + opened.getAction() + " " + opened.getData() + " " + opened.getType());
            }
            if (elapsed >= nextScreen) {
                screenshot(activity, new File(OUT, "screen-" + run + "-" + (elapsed / 1000) + "s.png"));
                nextScreen += screenEvery;
            }
            Thread.sleep(20);
        }
        screenshot(activity, new File(OUT, "screen-" + run + "-end.png"));
        DONE.createNewFile();
    }

    /**
     * Runs the main looper's tasks that are due by the given uptime, one at a time, then moves the clock there. On a
     * device every task takes time, so each one moves the clock on by a millisecond: a task that posts itself again
     * until a time has passed ends, as it does there.
     */
    private static void runMainLooper(long until) {
        final ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        for (Duration next = looper.getNextScheduledTaskTime(); !next.isZero() && next.toMillis() <= until; next = looper.getNextScheduledTaskTime()) {
            looper.runOneTask();
            ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        }
        if (SystemClock.uptimeMillis() < until)
            looper.idleFor(Duration.ofMillis(until - SystemClock.uptimeMillis()));
    }

    /**
     * Turns the device when the activity asks for another orientation (the qualifiers to port or land, width and
     * height swapped) and hands the activity the configuration change, as a device does.
     */
    private static void turn(ActivityController<? extends Activity> controller) {
        final int requested = controller.get().getRequestedOrientation();
        final Configuration config = controller.get().getResources().getConfiguration();
        final boolean portrait = config.orientation == Configuration.ORIENTATION_PORTRAIT;
        if (portrait ? !ActivityInfo.isFixedOrientationLandscape(requested) : !ActivityInfo.isFixedOrientationPortrait(requested))
            return;
        final String qualifiers = "+w" + config.screenHeightDp + "dp-h" + config.screenWidthDp + "dp-" + (portrait ? "land" : "port");
        System.out.println("=== start: device turned " + qualifiers);
        RuntimeEnvironment.setQualifiers(qualifiers);
        controller.configurationChange();
    }

    /** Copies what can be copied: the kept storage over what the new process made before the start took over. */
    private static void copy(File from, File to) {
        final File[] files = from.listFiles();
        if (files == null)
            return;
        to.mkdirs();
        for (File file : files) {
            try {
                if (file.isDirectory())
                    copy(file, new File(to, file.getName()));
                else
                    Files.copy(file.toPath(), new File(to, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception e) {
                System.out.println("=== start: not kept " + file + ": " + e);
            }
        }
    }

    private static void sendKey(Activity activity, String name) {
        final int code = KeyEvent.keyCodeFromString("KEYCODE_" + name);
        System.out.println("=== start: key " + name + " (" + code + ")");
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    private static long touchDown;

    /** Sends a touch at a point of the window ("X:Y"), as the touch screen does. */
    private static void touch(Activity activity, int action, String point) {
        final String[] xy = point.split(":");
        final long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN)
            touchDown = now;
        System.out.println("=== start: touch " + MotionEvent.actionToString(action) + " at " + point);
        final MotionEvent event = MotionEvent.obtain(touchDown, now, action, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]), 0);
        event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void sendBroadcast(Application app, String spec) {
        final String[] parts = spec.split(";");
        final Intent intent = new Intent(parts[0]);
        for (int i = 1; i < parts.length; i++) {
            final String name = parts[i].substring(0, parts[i].indexOf('='));
            final String value = parts[i].substring(parts[i].indexOf('=') + 1);
            if (value.startsWith("i:"))
                intent.putExtra(name, Integer.parseInt(value.substring(2)));
            else if (value.startsWith("b:"))
                intent.putExtra(name, Boolean.parseBoolean(value.substring(2)));
            else
                intent.putExtra(name, value);
        }
        System.out.println("=== start: broadcast " + intent + " " + intent.getExtras());
        app.sendBroadcast(intent);
    }

    private static void screenshot(Activity activity, File file) {
        try {
            final View root = activity.getWindow().getDecorView();
            final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("=== start: screen " + file);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
