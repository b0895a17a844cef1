package com.pelnoro.media_unit.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelnoro.media_unit.enums.PLPlaybackState;
import com.pelnoro.media_unit.objects.PLListState;
import com.pelnoro.media_unit.utils.NTPDate;
import com.pelnoro.shared.objects.SimpleDateFormatEx;

import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The dates of the persisted running state (what PLResumeService saves and reads back with
 * PLScreenView.State.parse) are UTC strings with milliseconds; empty or unreadable ones are no date.
 */
@RunWith(RobolectricTestRunner.class)
public class PLScreenViewStateDatesTest {

    private static final long START = 1714982400123L; // 2024-05-06T08:00:00.123Z

    private static String layer(int id, String publishDate, String start, String end) {
        return "{\"id\":" + id + ",\"name\":\"L" + id + "\",\"publishDate\":\"" + publishDate + "\",\"state\":{\"id\":101,\"index\":2,"
                + "\"number\":0,\"counter\":3,\"duration\":30000,\"delay\":0,\"endDate\":\"" + end + "\",\"startDate\":\"" + start + "\"}}";
    }

    @Test
    public void utcDatesRoundTripAndEmptyOnesStayEmpty() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // a local zone away from UTC, so a date read or written in local time shows
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            check();
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    private void check() throws Exception {
        NTPDate.setReferenceTime();
        String saved = "{\"id\":1,\"playbackState\":\"RUNNING\",\"state\":{\"layers\":["
                + layer(10, "2024-05-06T08:00:00.123Z", "2024-05-06T08:00:00.123Z", "2024-05-06T08:00:30.123Z") + ","
                + layer(11, "", "", "") + ","
                + layer(12, "6 May 2024 08:00", "2024-05-06 08:00:00", "2024-05-06T08:00:30.123Z") + "]}}";

        PLScreenView.State state = PLScreenView.State.parse(saved);

        assertEquals(PLPlaybackState.RUNNING, state.playbackState);
        PLLayerView.State full = state.state.layers.get(0);
        assertEquals(START, full.publishDate.getTime());
        assertEquals(START, full.state.getStartTime());
        assertEquals(START + 30000, full.state.getEndTime());
        assertEquals(30000, full.state.duration);

        PLLayerView.State empty = state.state.layers.get(1);
        assertNull(empty.publishDate);
        assertNull(empty.state.endDate);
        assertTrue(PLListState.isEmpty(empty.state));

        PLLayerView.State unreadable = state.state.layers.get(2);
        assertNull(unreadable.publishDate);
        assertNull(unreadable.state.startDate);
        assertEquals(START + 30000, unreadable.state.getEndTime());

        // written back: the same UTC text, and no key for a missing date
        JSONObject written = state.toJSON();
        JSONObject layer0 = written.getJSONObject("state").getJSONArray("layers").getJSONObject(0);
        assertEquals("2024-05-06T08:00:00.123Z", layer0.getString("publishDate"));
        assertEquals("2024-05-06T08:00:00.123Z", layer0.getJSONObject("state").getString("startDate"));
        assertEquals("2024-05-06T08:00:30.123Z", layer0.getJSONObject("state").getString("endDate"));
        JSONObject layer1 = written.getJSONObject("state").getJSONArray("layers").getJSONObject(1);
        assertFalse(layer1.has("publishDate"));
        assertFalse(layer1.getJSONObject("state").has("endDate"));

        PLScreenView.State again = PLScreenView.State.parse(written.toString());
        assertEquals(START, again.state.layers.get(0).publishDate.getTime());
        assertEquals(START + 30000, again.state.layers.get(0).state.getEndTime());
    }

    @Test
    public void localTimeFollowsTheZoneNotItsDisplayName() {
        // both zones are named "Mountain Standard Time"; only Denver keeps summer time
        TimeZone zone = TimeZone.getDefault();
        Date summer = new Date(1719835200000L); // 2024-07-01T12:00:00Z
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("America/Phoenix"));
            assertEquals("2024-07-01 05:00:00", SimpleDateFormatEx.format(SimpleDateFormatEx.CLOCK_TIME, summer));
            TimeZone.setDefault(TimeZone.getTimeZone("America/Denver"));
            assertEquals("2024-07-01 06:00:00", SimpleDateFormatEx.format(SimpleDateFormatEx.CLOCK_TIME, summer));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
