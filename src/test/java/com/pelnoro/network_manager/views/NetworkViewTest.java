package com.pelnoro.network_manager.views;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelnoro.media_unit.ActivityMain;
import com.pelnoro.media_unit.R;
import com.pelnoro.media_unit.UnitServer;
import com.pelnoro.media_unit.objects.AnrListener;
import com.pelnoro.media_unit.objects.PLSyncJob;
import com.pelnoro.network_manager.objects.AccessPoint;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import com.pelnoro.media_unit.DeviceSystemClock;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Network manager screen: F2 opens it when the data enables it (nwm=1); the static IP form is validated on save. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceSystemClock.class)
public class NetworkViewTest {

    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        server = UnitServer.start(null);
        // last sync data of the unit: the experimental option nwm=1 makes the network manager available
        PLSyncJob.clear();
        FileUtils.writeStringToFile(PLSyncJob.getLocalFile(),
                "{\"status\":0,\"data\":{\"experimentalOptions\":{\"nwm\":\"1\"}}}", StandardCharsets.UTF_8);
    }

    @After
    public void tearDown() throws Exception {
        AnrListener.getInstance().stop();
        PLSyncJob.clear();
        server.shutdown();
    }

    /** Text of the newest flash bar (SystemMessages) shown over the activity. */
    private static String lastFlashMessage(View view) {
        String found = view.getId() == com.andrognito.flashbar.R.id.fbMessage ? ((TextView) view).getText().toString() : null;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String child = lastFlashMessage(((ViewGroup) view).getChildAt(i));
                if (child != null)
                    found = child;
            }
        return found;
    }

    @Test
    public void f2OpensFormAndStaticIpIsValidated() throws Exception {
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F2));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F2));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        EditText ip = activity.findViewById(R.id.txtIpAddress);
        assertNotNull("F2 opened no network manager", ip);
        View network = ip;
        while (!(network instanceof NetworkView))
            network = (View) network.getParent();
        assertEquals(View.VISIBLE, network.getVisibility());

        activity.findViewById(R.id.optTypeWired).performClick();
        activity.findViewById(R.id.optIpStatic).performClick();
        activity.findViewById(R.id.optProxyOff).performClick();
        Button save = activity.findViewById(R.id.cmdSave);
        View content = activity.findViewById(android.R.id.content);
        ((EditText) activity.findViewById(R.id.txtNetmask)).setText("255.255.255.0");
        ((EditText) activity.findViewById(R.id.txtGateway)).setText("192.168.1.1");
        ((EditText) activity.findViewById(R.id.txtDns2)).setText("");

        // an address with an octet over 255 is refused (the error bar shows at once; idling would run its animations out)
        ip.setText("192.168.1.300");
        ((EditText) activity.findViewById(R.id.txtDns1)).setText("8.8.8.8");
        save.performClick();
        assertEquals("Invalid ip address", lastFlashMessage(content));
        assertTrue(save.isEnabled());

        // a static form needs the first DNS server
        ip.setText("192.168.1.50");
        ((EditText) activity.findViewById(R.id.txtDns1)).setText("");
        save.performClick();
        assertEquals("Missing dns server", lastFlashMessage(content));
        assertTrue(save.isEnabled());

        // a good form is accepted: the form is locked and the addresses go to the system provider
        ((EditText) activity.findViewById(R.id.txtDns1)).setText("8.8.8.8");
        save.performClick();
        assertEquals("Saving network settings...", lastFlashMessage(content));
        assertFalse(save.isEnabled());
        Intent sent = null;
        for (long end = System.currentTimeMillis() + 40000; sent == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
                if ("pelnoro.intent.SET_STATIC_IP_ETHERNET".equals(i.getAction()))
                    sent = i;
            Thread.sleep(50);
        }
        assertNotNull("no SET_STATIC_IP_ETHERNET sent", sent);
        assertEquals("192.168.1.50", sent.getStringExtra("STATIC_IP"));
        assertEquals("255.255.255.0", sent.getStringExtra("STATIC_NETMASK"));
        assertEquals("192.168.1.1", sent.getStringExtra("STATIC_GATEWAY"));
        assertEquals("8.8.8.8", sent.getStringExtra("STATIC_DNS1"));
    }

    private static ScanResult scan(String ssid, String bssid, int level, String capabilities) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        result.level = level;
        result.capabilities = capabilities;
        return result;
    }

    /**
     * On the wireless tab the Wi-Fi scanner runs: each scan's results become one access point per
     * SSID (the strongest result wins), listed after the blank and "new network" entries.
     */
    @Test
    public void wirelessTabListsScannedAccessPoints() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Arrays.asList(scan("Office", "02:00:00:00:00:01", -80, "[WPA2-PSK-CCMP][ESS]"),
                scan("Guest", "02:00:00:00:00:02", -60, "[ESS]"), scan("Office", "02:00:00:00:00:03", -40, "[WPA2-PSK-CCMP][ESS]")));
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F2));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F2));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        activity.findViewById(R.id.optTypeWireless).performClick();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        Spinner ssids = activity.findViewById(R.id.cmbWifiSSID);
        for (long end = System.currentTimeMillis() + 10000; ssids.getCount() < 4 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertEquals(4, ssids.getCount());
        assertTrue(ssids.isEnabled());
        List<String> names = new ArrayList<>();
        for (int i = 2; i < 4; i++) names.add(((AccessPoint) ssids.getItemAtPosition(i)).getSSID());
        assertTrue(names.toString(), names.containsAll(Arrays.asList("Office", "Guest")));
        AccessPoint office = (AccessPoint) ssids.getItemAtPosition(2 + names.indexOf("Office"));
        assertEquals("02:00:00:00:00:03", office.getBSSID());
    }
}
