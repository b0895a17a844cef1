/*
 * Applies the time zone from the app data to the system, then checks that the web view's
 * JavaScript clock agrees with Java's clock to the hour. go1 sets the zone and, on the UI thread,
 * evaluates a date script in whichever web view class is the default. It reports onReady as soon
 * as the script has been launched, before the comparison result arrives. The callback compares the
 * two times and reruns go1 on the job's executor after 10 s until they match.
 */
package com.pelnoro.media_unit.utils;

import android.util.Log;
import android.webkit.ValueCallback;

import com.pelnoro.media_unit.objects.PLResponse;
import com.pelnoro.media_unit.views.PLItemViewWeb;
import com.pelnoro.media_unit.views.PLWebViewXWalk;
import com.pelnoro.shared.objects.CrossWalkEx;
import com.pelnoro.shared.objects.JSONObjectEx;
import com.pelnoro.shared.objects.Job;
import com.pelnoro.shared.objects.SimpleDateFormatEx;
import com.pelnoro.shared.objects.StringEx;
import com.pelnoro.shared.objects.ThreadEx;
import com.pelnoro.shared.objects.WebViewEx;

import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

public class TimeZoneJob extends Job<TimeZoneJob> {
    private static final int INTERVAL = 10000;

    @Override
    protected void go1() {
        // Every retry goes through go1, so aborting the job also ends the retry loop.
        if (isAborted)
            return;

        TimeZone timeZone = PLResponse.getTimeZone(ApplicationEx.getInstance().getData());
        // A null time zone skips only the system change; the clock comparison still runs.
        if(timeZone != null)
            PLSystemAPI.setSystemTimezoneWithWorkaround(timeZone);


        ThreadEx.runOnUIThread(() -> {
            try
            {
                // The script builds the browser's local time as yyyy-MM-dd HH:mm:ss with zero
                // padding, the same layout SimpleDateFormatEx produces on the Java side.
                if (PLItemViewWeb.getDefaultWebViewClass() == PLWebViewXWalk.class)
                    CrossWalkEx.evaluateJavascript("(function() { return { date : new Date().getFullYear() + \"-\" + ((new Date().getMonth() + 1) < 10 ? \"0\" : \"\") + (new Date().getMonth() + 1) + \"-\" + (new Date().getDate() < 10 ? \"0\" : \"\") + new Date().getDate() + \" \" + (new Date().getHours() < 10 ? \"0\" : \"\") + new Date().getHours() + \":\" + (new Date().getMinutes() < 10 ? \"0\" : \"\") + new Date().getMinutes() + \":\" + (new Date().getSeconds() < 10 ? \"0\" : \"\") +  new Date().getSeconds() } })();", onValueCallback);
                else
                    WebViewEx.evaluateJavascript("(function() { return { date : new Date().getFullYear() + \"-\" + ((new Date().getMonth() + 1) < 10 ? \"0\" : \"\") + (new Date().getMonth() + 1) + \"-\" + (new Date().getDate() < 10 ? \"0\" : \"\") + new Date().getDate() + \" \" + (new Date().getHours() < 10 ? \"0\" : \"\") + new Date().getHours() + \":\" + (new Date().getMinutes() < 10 ? \"0\" : \"\") + new Date().getMinutes() + \":\" + (new Date().getSeconds() < 10 ? \"0\" : \"\") +  new Date().getSeconds() } })();", onValueCallback);

                onReady();
            }
            catch (Exception ex) {
                // If evaluation throws, onReady is not reached and go1 is retried after INTERVAL.
                ThreadEx.runOnExecutor(getExecutor(), this::go1, INTERVAL);
            }
        });
    }

    private ValueCallback<String> onValueCallback = new ValueCallback<String>() {

        @Override
        public void onReceiveValue(String value) {
            String dateSrc = SimpleDateFormatEx.format("yyyy-MM-dd HH:mm:ss", new Date());

            /** String comparison up to the hour, without minutes and seconds */
            dateSrc = StringEx.getFirst(dateSrc, ":");
            // Both strings are cut at their first ':', so a value shaped "yyyy-MM-dd HH:mm:ss"
            // becomes "yyyy-MM-dd HH". A lag of a few minutes therefore passes unless it crosses
            // an hour boundary.
            String dateResult = StringEx.getFirst(JSONObjectEx.getDataString(value, "date"), ":");

            Log.d("TimeZoneJob", "Src : " + dateSrc + " , result : " + dateResult);

            if (!StringUtils.equalsIgnoreCase(dateSrc, dateResult)) {
                ThreadEx.runOnBackgroundThread(() -> getExecutor().execute(TimeZoneJob.this::go1), INTERVAL);
            }
        }
    };
}
