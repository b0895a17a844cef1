package com.pelnoro.media_unit.objects;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.pelnoro.media_unit.UnitServer;
import com.pelnoro.media_unit.utils.TimeZoneJob;
import com.pelnoro.media_unit.utils.logs.PLLog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs that go through the unit's system provider app (com.pelnoro.system_provider, part of the
 * device's system, which its manifest metadata names): the time zone from the sync answer, and
 * the diagnostics whose ping and traceroute commands the provider runs. Robolectric's package
 * manager holds the provider, and a receiver here answers for it as the device would.
 */
@RunWith(RobolectricTestRunner.class)
public class PLSystemProviderJobsTest {

    private final List<Intent> received = new ArrayList<>();
    private TimeZone zone;

    @Before
    public void setUp() {
        zone = TimeZone.getDefault();
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo provider = new PackageInfo();
        provider.packageName = "com.pelnoro.system_provider";
        provider.applicationInfo = new ApplicationInfo();
        provider.applicationInfo.packageName = provider.packageName;
        provider.applicationInfo.metaData = new Bundle();
        provider.applicationInfo.metaData.putString("unittype", "playin-viewsonic-v1");
        shadowOf(app.getPackageManager()).installPackage(provider);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
        PLSyncJob.clearLastSavedData();
    }

    private void receive(String action, BroadcastReceiver answer) {
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
                if (answer != null) answer.onReceive(context, intent);
            }
        }, new IntentFilter(action));
    }

    @Test
    public void syncTimeZoneIsSetAndHandedToTheSystem() throws Exception {
        receive("pelnoro.intent.SET_SYSTEM_TIMEZONE", null);
        UnitServer.saveSyncAnswer("\"timezone\":\"Asia/Tokyo\"");

        new TimeZoneJob().go();
        for (int i = 0; i < 100 && received.size() < 2; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals("Asia/Tokyo", TimeZone.getDefault().getID());
        // UTC first (the workaround), then the zone itself
        assertEquals(2, received.size());
        assertEquals("UTC", received.get(0).getStringExtra("pelnoro.intent.extra.TIMEZONE"));
        assertEquals("Asia/Tokyo", received.get(1).getStringExtra("pelnoro.intent.extra.TIMEZONE"));
    }

    @Test
    public void diagnosticsPingAndTraceTheRouteThroughTheProvider() throws Exception {
        // the provider runs each command and answers on its return action; a hop per TTL up to 3
        receive("pelnoro.intent.EXECUTE_COMMAND", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String command = intent.getStringExtra("command");
                String output;
                if (command.contains(" -t ")) {
                    int ttl = Integer.parseInt(command.split(" ")[2]);
                    output = ttl < 3 ? "From 10.0.0." + ttl + ": icmp_seq=1 Time to live exceeded"
                            : "64 bytes from 8.8.8.8: icmp_seq=1 ttl=117 time=9.1 ms";
                } else {
                    output = "3 packets transmitted, 3 received, 0% packet loss\n\n";
                }
                context.sendBroadcast(new Intent(intent.getStringExtra("return_action"))
                        .putExtra("id", intent.getIntExtra("id", 0)).putExtra("return_value", output));
            }
        });

        PLDiagnostics diagnostics = new PLDiagnostics();
        diagnostics.go();
        String log = "";
        for (int i = 0; i < 200 && !log.contains("Diagnostics finished"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            log = "";
            for (PLLog.Entry entry : PLLog.getInstance().getEntries()) log += entry.getMessage() + "\n";
        }

        assertEquals("/system/bin/ping -c 3 8.8.8.8", received.get(0).getStringExtra("command"));
        assertTrue(log, log.contains("Ping 8.8.8.8 finished: 3 packets transmitted, 3 received, 0% packet loss\n"));
        // 20 probes with TTL 1..20; the route lists each hop once, in order
        assertEquals(21, received.size());
        assertTrue(log, log.contains("Traceroute 8.8.8.8 finished: 1  10.0.0.1\n2  10.0.0.2\n3  8.8.8.8\n"));
        assertTrue(log, log.contains("Diagnostics finished"));
    }
}
