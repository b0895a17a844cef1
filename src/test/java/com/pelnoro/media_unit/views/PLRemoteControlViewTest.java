package com.pelnoro.media_unit.views;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnoro.media_unit.ActivityMain;
import com.pelnoro.media_unit.DeviceSystemClock;
import com.pelnoro.media_unit.R;
import com.pelnoro.media_unit.UnitServer;
import com.pelnoro.media_unit.objects.AnrListener;
import com.pelnoro.media_unit.objects.PLItemBase;
import com.pelnoro.media_unit.objects.PLLayer;
import com.pelnoro.media_unit.objects.PLResponse;
import com.pelnoro.media_unit.objects.PLSyncJob;
import com.pelnoro.media_unit.objects.PLView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The remote control overlay ActivityMain adds when the data has the "remotecontrol" option, driven by the remote
 * keys (digits 7 layer, 6 right, 2 down, 5 OK, ESC close) through ActivityMain.dispatchKeyEvent → PLRemoteControl.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceSystemClock.class)
public class PLRemoteControlViewTest {

    private MockWebServer server;

    private static String web(int id, String extra) {
        return "{\"id\":" + id + ",\"type\":3,\"active\":true,\"length\":60,\"link\":\"http://127.0.0.1:1/" + id + "\"" + extra + "}";
    }

    @Before
    public void setUp() throws Exception {
        server = UnitServer.start(null);
        // layer 10 lies below layer 20, layer 30 is hidden; item 202 of layer 20 is hidden
        UnitServer.saveSyncAnswer("\"experimentalOptions\":{\"remotecontrol\":\"1\"},"
                + "\"views\":[{\"id\":1,\"ismain\":true,\"xres\":1920,\"yres\":1080,\"layers\":["
                + "{\"id\":10,\"name\":\"Bottom\",\"xpos\":0,\"ypos\":540,\"xres\":1920,\"yres\":540,\"items\":[" + web(101, "") + "]},"
                + "{\"id\":20,\"name\":\"Top\",\"xpos\":0,\"ypos\":0,\"xres\":1920,\"yres\":540,\"items\":["
                + web(201, "") + "," + web(202, ",\"hidden\":true") + "," + web(203, ",\"name\":\"Promo\"") + "]},"
                + "{\"id\":30,\"name\":\"Hidden\",\"hidden\":true,\"xpos\":0,\"ypos\":0,\"xres\":100,\"yres\":100,\"items\":[" + web(301, "") + "]}"
                + "]}]");
    }

    @After
    public void tearDown() throws Exception {
        AnrListener.getInstance().stop();
        PLSyncJob.clearLastSavedData();
        server.shutdown();
    }

    private static boolean press(ActivityMain activity, int keyCode) {
        boolean down = activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return down;
    }

    private static String rowTitle(ListView list, int position) {
        View cell = list.getAdapter().getView(position, null, list);
        return ((TextView) cell.findViewById(R.id.lblTitle)).getText().toString();
    }

    @Test
    public void remoteKeysWalkLayoutLayersItemsAndOkPlaysTheSelectedItem() {
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // the screen shows the synced data, as ActivityMain does once the health check hands over to the player
        PLScreenView.getInstance().setObject(PLResponse.getInstance());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        FrameLayout layer2 = activity.findViewById(R.id.vwActivityLayer2);
        PLRemoteControlView remote = null;
        for (int i = 0; i < layer2.getChildCount(); i++)
            if (layer2.getChildAt(i) instanceof PLRemoteControlView) remote = (PLRemoteControlView) layer2.getChildAt(i);
        assertNotNull("remote control view on layer 2", remote);
        assertEquals(View.GONE, remote.getVisibility());
        TextView title = remote.findViewById(R.id.lblTitle);
        ListView list = remote.findViewById(R.id.vwList);

        // 7 = KEY_LAYER opens it on the layout: one row per view
        assertTrue(press(activity, KeyEvent.KEYCODE_7));
        assertEquals(View.VISIBLE, remote.getVisibility());
        assertEquals("Select layout", title.getText().toString());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, ((PLView) list.getAdapter().getItem(0)).id);

        // 6 = KEY_RIGHT enters the view: visible layers, top to bottom, hidden layer 30 left out
        assertTrue(press(activity, KeyEvent.KEYCODE_6));
        assertEquals("Select layer to control", title.getText().toString());
        ListAdapter layers = list.getAdapter();
        assertEquals(2, layers.getCount());
        assertEquals(20, ((PLLayer) layers.getItem(0)).id);
        assertEquals(10, ((PLLayer) layers.getItem(1)).id);
        assertEquals("Top", rowTitle(list, 0));

        // into layer 20: its active, not hidden items (202 left out); an unnamed item gets its type's default name
        assertTrue(press(activity, KeyEvent.KEYCODE_6));
        assertEquals("Select item to show", title.getText().toString());
        ListAdapter items = list.getAdapter();
        assertEquals(2, items.getCount());
        assertEquals(201, ((PLItemBase) items.getItem(0)).id);
        assertEquals(203, ((PLItemBase) items.getItem(1)).id);
        assertEquals("Promo", rowTitle(list, 1));
        assertTrue(rowTitle(list, 0).startsWith("Untitled "));

        // 2 = KEY_DOWN selects 203 (and stops at the last row); 5 = OK plays it on layer 20 and marks it active
        assertTrue(press(activity, KeyEvent.KEYCODE_2));
        assertTrue(press(activity, KeyEvent.KEYCODE_2));
        PLRemoteControlView.ListAdapter adapter = (PLRemoteControlView.ListAdapter) list.getAdapter();
        assertEquals(1, adapter.getSelection());
        assertTrue(press(activity, KeyEvent.KEYCODE_5));
        PLLayer top = ((PLItemBase) adapter.getItem(1)).parent.get();
        PLLayerView layerView = PLScreenView.getInstance().getLayerView(top);
        assertNotNull(layerView);
        assertEquals(203, layerView.getCurrentState().item.id);
        adapter = (PLRemoteControlView.ListAdapter) list.getAdapter();
        assertEquals(1, adapter.getActive());
        assertEquals(1, adapter.getSelection());

        // ESC = KEY_CLOSE hides it
        assertTrue(press(activity, KeyEvent.KEYCODE_ESCAPE));
        assertEquals(View.GONE, remote.getVisibility());
    }
}
