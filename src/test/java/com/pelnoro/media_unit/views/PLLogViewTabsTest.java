package com.pelnoro.media_unit.views;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnoro.media_unit.ActivityMain;
import com.pelnoro.media_unit.DeviceSystemClock;
import com.pelnoro.media_unit.R;
import com.pelnoro.media_unit.UnitServer;
import com.pelnoro.media_unit.objects.AnrListener;
import com.pelnoro.media_unit.utils.logs.PLLog;
import com.pelnoro.media_unit.utils.logs.PLSystemLog;
import com.pelnoro.shared.objects.ObjectView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The log browser (PLLogView) as ActivityMain opens it: tabs, source, clear and paging keys. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceSystemClock.class)
public class PLLogViewTabsTest {

    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        server = UnitServer.start(null);
    }

    @After
    public void tearDown() throws Exception {
        AnrListener.getInstance().stop();
        server.shutdown();
    }

    private static void press(ActivityMain activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** The messages of the rows the list shows, bound through its adapter's own cells. */
    @SuppressWarnings("unchecked")
    private static List<String> rows(PLLogView log) {
        RecyclerView list = log.findViewById(R.id.lstEntries);
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> result = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            result.add(((ObjectView<PLLog.Entry>) holder.itemView).getObject().message);
        }
        return result;
    }

    private static void waitFor(String message) {
        for (int i = 0; i < 200; i++) {
            for (PLLog.Entry e : PLLog.getInstance().getEntries()) {
                if (message.equals(e.message)) return;
            }
            SystemClock.sleep(50);
        }
        throw new AssertionError("not logged: " + message);
    }

    @Test
    public void tabsSourceClearAndPaging() {
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        PLLog.d("t8 verbose");
        PLLog.e("t8 error");
        PLLog.w("t8 warning");
        PLLog.getInstance().add(new PLLog.Entry(PLLog.EntryKind.NETWORK, "t8 network"));
        waitFor("t8 network");
        PLSystemLog.getInstance().addNow(new PLLog.Entry(PLLog.EntryKind.ERROR, "t8 system error"));

        press(activity, KeyEvent.KEYCODE_F6);
        PLLogView log = PLLogView.getInstance();
        assertEquals(View.VISIBLE, log.getVisibility());

        // digit keys pick the tab; each tab lists only that kind of the application log
        press(activity, KeyEvent.KEYCODE_2);
        List<String> errors = rows(log);
        assertTrue(errors.contains("t8 error"));
        assertFalse(errors.contains("t8 warning"));
        assertFalse(errors.contains("t8 system error"));
        assertTrue(log.findViewById(R.id.lblTabError).isSelected());
        press(activity, KeyEvent.KEYCODE_3);
        assertTrue(rows(log).contains("t8 warning"));
        assertFalse(rows(log).contains("t8 error"));
        press(activity, KeyEvent.KEYCODE_4);
        assertTrue(rows(log).contains("t8 network"));
        press(activity, KeyEvent.KEYCODE_1);
        assertTrue(rows(log).contains("t8 verbose"));
        assertFalse(rows(log).contains("t8 network"));

        // a new entry of the shown kind joins the list after the batch timeout
        PLLog.d("t8 live");
        waitFor("t8 live");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(rows(log).contains("t8 live"));

        // right arrow walks to the next visible tab (ERROR: DEBUG and INFO have none)
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(log.findViewById(R.id.lblTabError).isSelected());

        // F11 switches to the system log: its entries, network and play tabs hidden
        press(activity, KeyEvent.KEYCODE_F11);
        assertEquals(List.of("t8 system error"), rows(log).subList(rows(log).size() - 1, rows(log).size()));
        assertFalse(rows(log).contains("t8 error"));
        assertEquals(View.GONE, log.findViewById(R.id.lblTabNetwork).getVisibility());
        assertEquals(View.GONE, log.findViewById(R.id.lblTabPlay).getVisibility());
        assertEquals(activity.getString(R.string.LogFKey11App), ((TextView) log.findViewById(R.id.lblFKey11)).getText().toString());
        press(activity, KeyEvent.KEYCODE_F11);
        assertTrue(rows(log).contains("t8 error"));
        assertEquals(View.VISIBLE, log.findViewById(R.id.lblTabNetwork).getVisibility());

        // 0 clears: everything logged so far is hidden, later entries show
        press(activity, KeyEvent.KEYCODE_0);
        assertTrue(rows(log).isEmpty());

        // paging turns auto-scroll off; 7 turns it on again
        TextView autoScroll = log.findViewById(R.id.lblAutoScrollState);
        assertEquals(activity.getString(R.string.StateOn), autoScroll.getText().toString());
        press(activity, KeyEvent.KEYCODE_PAGE_DOWN);
        assertEquals(activity.getString(R.string.StateOff), autoScroll.getText().toString());
        press(activity, KeyEvent.KEYCODE_7);
        assertEquals(activity.getString(R.string.StateOn), autoScroll.getText().toString());
    }
}
