package com.pelnoro.network_manager.views;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelnoro.media_unit.ActivityMain;
import com.pelnoro.media_unit.R;
import com.pelnoro.media_unit.UnitServer;
import com.pelnoro.media_unit.objects.AnrListener;
import com.pelnoro.media_unit.objects.PLSyncJob;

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
}
