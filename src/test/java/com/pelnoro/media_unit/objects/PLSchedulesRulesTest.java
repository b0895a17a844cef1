package com.pelnoro.media_unit.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelnoro.media_unit.UnitServer;
import com.pelnoro.media_unit.utils.PLDpmsService;
import com.pelnoro.shared.objects.DateComponents;
import com.pelnoro.shared.objects.DateRange;
import com.pelnoro.shared.objects.JSONObjectEx;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The schedule rules (week days, date and time ranges with an inclusive end minute, intervals) as
 * the player reads them from a sync response. Dates are local, like DateComponents. 2024-05-06 is
 * a Monday.
 */
@RunWith(RobolectricTestRunner.class)
public class PLSchedulesRulesTest {

    /** Entry 0 is unused; entries 1 to 6 are Monday to Saturday and entry 7 is Sunday. */
    private static final String MON_TO_FRI = "[false,true,true,true,true,true,false,false]";

    /** Every day but Saturday. */
    private static final String NOT_SATURDAY = "[false,true,true,true,true,true,false,true]";

    private static final String HEAD = "{\"status\":0,\"data\":{\"updateParams\":{\"modifiedDate\":1,\"origChannel\":38,\"origRegion\":12},";

    private static Date at(int day, int hour, int minute, int second) {
        return new GregorianCalendar(2024, 4, day, hour, minute, second).getTime();
    }

    private static PLResponse parseAsSyncJob(String body) throws Exception {
        return new PLResponse(new JSONObjectEx(new JSONObject(body)));
    }

    private static PLView view(PLResponse response, int id) {
        for (PLView view : response.getAllViews()) {
            if (view.id == id) return view;
        }
        throw new AssertionError("no view " + id);
    }

    private static PLItemBase item(PLResponse response, int id) {
        for (PLItemBase item : response.getAllItems()) {
            if (item.id == id) return item;
        }
        throw new AssertionError("no item " + id);
    }

    private static List<Integer> ids(List<PLView> views) {
        List<Integer> ids = new ArrayList<>();
        for (PLView view : views) ids.add(view.id);
        return ids;
    }

    @Test
    public void viewSchedulesDecideWhichViewIsShown() throws Exception {
        PLResponse response = parseAsSyncJob(HEAD + "\"views\":["
                // main view: its only schedule is disabled, so it is always on
                + "{\"id\":1,\"ismain\":true,\"priority\":1,\"xres\":1920,\"yres\":1080,\"schedules\":[{\"disabled\":true,\"timeFrom\":\"00:00\",\"timeTo\":\"00:01\"}]},"
                // all days but Saturday, 08:00 to 17:59, from 6 to 24 May
                + "{\"id\":2,\"priority\":2,\"xres\":1920,\"yres\":1080,\"schedules\":[{\"dateFrom\":\"2024-05-06 00:00\",\"dateTo\":\"2024-05-24 23:59\","
                + "\"timeFrom\":\"08:00\",\"timeTo\":\"17:59\",\"weekdays\":" + NOT_SATURDAY + "}]},"
                // a non-main view without schedules is never on, whatever its priority
                + "{\"id\":3,\"priority\":9,\"xres\":1920,\"yres\":1080,\"schedules\":[]}]}}");
        PLView main = view(response, 1);
        PLView office = view(response, 2);
        PLView never = view(response, 3);

        assertTrue(main.isScheduledAt(at(11, 3, 0, 0)));
        assertFalse(never.isScheduledAt(at(8, 12, 0, 0)));

        // time range: start inclusive, the end minute is still on, the next minute is not
        assertFalse(office.isScheduledAt(at(6, 7, 59, 59)));
        assertTrue(office.isScheduledAt(at(6, 8, 0, 0)));
        assertTrue(office.isScheduledAt(at(10, 17, 59, 59)));
        assertFalse(office.isScheduledAt(at(10, 18, 0, 0)));
        // week days: Wednesday and Sunday on, Saturday off
        assertTrue(office.isScheduledAt(at(8, 12, 0, 0)));
        assertFalse(office.isScheduledAt(at(11, 12, 0, 0)));
        assertTrue(office.isScheduledAt(at(12, 12, 0, 0)));
        // date range: the Friday before the start and the Monday after the end are off, the last day is on
        assertFalse(office.isScheduledAt(at(3, 12, 0, 0)));
        assertTrue(office.isScheduledAt(at(24, 17, 0, 0)));
        assertFalse(office.isScheduledAt(at(27, 12, 0, 0)));

        // the screen shows the scheduled view with the highest priority
        assertEquals(listOf(2), ids(response.getAvailableItems(at(8, 12, 0, 0))));
        assertEquals(listOf(1), ids(response.getAvailableItems(at(11, 12, 0, 0))));
        assertEquals(listOf(1), ids(response.getAvailableItems(at(10, 18, 0, 0))));
    }

    @Test
    public void itemSchedulesDateEdgesIntervalsAndUsability() throws Exception {
        PLResponse response = parseAsSyncJob(HEAD + "\"views\":[{\"id\":1,\"ismain\":true,\"xres\":1920,\"yres\":1080,"
                + "\"layers\":[{\"id\":10,\"xres\":1920,\"yres\":1080,\"items\":["
                // on from 10:00 to 10:29 (end minute included) on 6 May
                + "{\"id\":101,\"type\":3,\"active\":true,\"length\":10,\"link\":\"http://127.0.0.1:1/a\",\"schedules\":[{\"dateFrom\":\"2024-05-06 10:00\",\"dateTo\":\"2024-05-06 10:29\"}]},"
                // every other 10 minutes between 08:00 and 09:59
                + "{\"id\":102,\"type\":3,\"active\":true,\"length\":10,\"link\":\"http://127.0.0.1:1/b\",\"schedules\":[{\"timeFrom\":\"08:00\",\"timeTo\":\"09:59\",\"interval\":\"10m\"}]},"
                // ends far ahead, but inactive
                + "{\"id\":104,\"type\":3,\"active\":false,\"length\":10,\"link\":\"http://127.0.0.1:1/d\",\"schedules\":[{\"dateTo\":\"2999-01-01 00:00\"}]}"
                + "]}]}]}}");
        PLItemBase window = item(response, 101);
        PLItemBase alternating = item(response, 102);

        assertFalse(window.isScheduledAt(DateComponents.createFromDate(at(6, 9, 59, 59))));
        assertTrue(window.isScheduledAt(DateComponents.createFromDate(at(6, 10, 0, 0))));
        assertTrue(window.isScheduledAt(DateComponents.createFromDate(at(6, 10, 29, 59))));
        assertFalse(window.isScheduledAt(DateComponents.createFromDate(at(6, 10, 30, 0))));

        // on in the odd interval periods counted from timeFrom
        assertFalse(alternating.isScheduledAt(at(7, 8, 5, 0)));
        assertTrue(alternating.isScheduledAt(at(7, 8, 15, 0)));
        assertFalse(alternating.isScheduledAt(at(7, 8, 25, 0)));
        assertTrue(alternating.isScheduledAt(at(7, 9, 55, 0)));
        assertFalse(alternating.isScheduledAt(at(7, 10, 15, 0)));

        // usable from now on: active, with a schedule that has not ended (101 ended in 2024)
        List<Integer> usable = new ArrayList<>();
        for (PLItemBase item : response.getAllUsableItems()) usable.add(item.id);
        assertEquals(listOf(102), usable);
        assertFalse(window.isUsable());
        assertTrue(alternating.isUsable());
    }

    @Test
    public void intervalWithoutTimeFromCountsPeriodsFromDateFrom() throws Exception {
        PLResponse response = parseAsSyncJob(HEAD + "\"views\":[{\"id\":1,\"ismain\":true,\"xres\":1920,\"yres\":1080,"
                + "\"layers\":[{\"id\":10,\"xres\":1920,\"yres\":1080,\"items\":["
                // every other 10 minutes, counted from 6 May 08:00
                + "{\"id\":103,\"type\":3,\"active\":true,\"length\":10,\"link\":\"http://127.0.0.1:1/c\",\"schedules\":[{\"dateFrom\":\"2024-05-06 08:00\",\"interval\":\"10m\"}]}"
                + "]}]}]}}");
        PLItemBase alternating = item(response, 103);

        assertFalse(alternating.isScheduledAt(at(6, 8, 5, 0)));
        assertTrue(alternating.isScheduledAt(at(6, 8, 15, 0)));
        // 30 days later, more milliseconds than an int holds, the phases still follow the interval
        assertTrue(alternating.isScheduledAt(new GregorianCalendar(2024, 5, 5, 8, 15, 0).getTime()));
        assertFalse(alternating.isScheduledAt(new GregorianCalendar(2024, 5, 5, 8, 25, 0).getTime()));
    }

    @Test
    public void dpmsScreenOnRangesStepOverTheWeekend() throws Exception {
        UnitServer.saveSyncAnswer("\"DPMSSchedules\":[{\"timeFrom\":\"08:00\",\"timeTo\":\"17:59\",\"weekdays\":" + MON_TO_FRI + "}],"
                + "\"views\":[{\"id\":1,\"ismain\":true,\"xres\":1920,\"yres\":1080}]");

        // from Friday evening the next on ranges are Monday and Tuesday, 08:00 up to 18:00
        List<DateRange> ranges = PLDpmsService.getInstance().peekNextStates(2, new DateRange(null, at(10, 19, 0, 0)));

        assertEquals(2, ranges.size());
        assertEquals(at(13, 8, 0, 0), ranges.get(0).startDate);
        assertEquals(at(13, 18, 0, 0), ranges.get(0).endDate);
        assertEquals(at(14, 8, 0, 0), ranges.get(1).startDate);
        assertEquals(at(14, 18, 0, 0), ranges.get(1).endDate);
        PLSyncJob.clearLastSavedData();
    }

    private static List<Integer> listOf(Integer... values) {
        return java.util.Arrays.asList(values);
    }
}
