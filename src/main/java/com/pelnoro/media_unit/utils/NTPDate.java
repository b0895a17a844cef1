/*
 * Represents points in time as SystemClock.elapsedRealtime values, which do not jump when the wall
 * clock is changed, and converts them to and from wall-clock milliseconds through a shared offset.
 * setReferenceTime captures that offset once; until then, each conversion reads both live clocks
 * at call time. Differences, comparisons and range checks between NTPDate values use elapsed
 * values, so later wall-clock changes do not affect them.
 */
package com.pelnoro.media_unit.utils;

import android.os.SystemClock;
import android.util.Log;

import com.pelnoro.shared.objects.DateEx;

import java.util.Date;

public class NTPDate {
    private static final String TAG = NTPDate.class.getSimpleName();
    /**
     * Volatile, so a reference published by setReferenceTime is seen by other threads; readers
     * copy it to a local before use so that it cannot change mid-expression.
     */
    private static volatile ReferenceTime referenceTime = null;
    private long elapsedTime = 0;

    public long getElapsedTime() {
        return elapsedTime;
    }

    /**
     * Drops and immediately recaptures the offset from the current clocks; NTPInitialJob calls it
     * once the system clock has reached its floor.
     */
    public static void setReferenceTime() {
        referenceTime = null;
        getReference();
    }

    private static ReferenceTime getReference() {
        if (referenceTime == null) {
            final long systemTimeMillis = System.currentTimeMillis();
            // A non-positive wall clock leaves the reference null, so conversions keep using the
            // live clocks.
            if (systemTimeMillis > 0) {
                final ReferenceTime reference = new ReferenceTime();
                reference.elapsedTime = SystemClock.elapsedRealtime();
                reference.timestamp = systemTimeMillis;
                // For example, a wall clock of 1,000,000 ms and an elapsed time of 40,000 ms give
                // diff 960,000, and a later elapsed value of 50,000 then maps to 1,010,000.
                reference.diff = reference.timestamp - reference.elapsedTime;
                referenceTime = reference;
                Log.d(TAG, "Time millis reference time = " + systemTimeMillis);
            }
            Log.d(TAG, "Time millis = " + systemTimeMillis);
        }
        return referenceTime;
    }

    /**
     * In milliseconds, and positive when end is later.
     */
    public static long diff(NTPDate start, NTPDate end) {
        return end.elapsedTime - start.elapsedTime;
    }

    public static NTPDate now() {
        return NTPDate.createFromElapsedTime(SystemClock.elapsedRealtime());
    }

    public static NTPDate createFromElapsedTime(long time) {
        NTPDate ntpDate = new NTPDate();
        ntpDate.elapsedTime = time;
        return ntpDate;
    }

    public static NTPDate createFromFuture(int timeout) { return createFromFuture(timeout, now()); }
    public static NTPDate createFromFuture(long timeout) { return createFromFuture(timeout, now()); }

    /**
     * The timeout is in milliseconds and added to the given base; a negative timeout gives a point
     * in the past.
     */
    public static NTPDate createFromFuture(int timeout, NTPDate now) { return createFromElapsedTime(now.elapsedTime + timeout); }
    public static NTPDate createFromFuture(long timeout, NTPDate now) {
        return createFromElapsedTime(now.elapsedTime + timeout);
    }

    public static NTPDate create(Date date) {
        return date != null ? new NTPDate(date.getTime()) : null;
    }

    public Date toDate() {
        final ReferenceTime reference = referenceTime;
        return reference != null
                ? new Date(elapsedTime + reference.diff)
                : new Date(elapsedTime + System.currentTimeMillis() - SystemClock.elapsedRealtime());
    }

    public NTPDate() {
        elapsedTime = SystemClock.elapsedRealtime();
    }

    /**
     * Subtracts the offset to turn wall-clock millis into elapsed time. Without a reference, the
     * offset is read from both clocks now, so two conversions of the same input can differ by a
     * few milliseconds.
     */
    public NTPDate(long timeMillis) {
        final ReferenceTime reference = referenceTime;
        if (reference != null) {
            elapsedTime = timeMillis - reference.diff;
        } else {
            elapsedTime = timeMillis - System.currentTimeMillis() + SystemClock.elapsedRealtime();
        }
    }

    public NTPDate(NTPDate ntpDate) {
        elapsedTime = ntpDate.getElapsedTime();
    }

    public NTPDate(Date date) {
        this(date.getTime());
    }

    public long getTime() {
        final ReferenceTime reference = referenceTime;
        if (reference != null) {
            return elapsedTime + reference.diff;
        }

        return toDate().getTime();
    }

    private static class ReferenceTime {
        public long elapsedTime;
        public long timestamp;
        public long diff;
    }

    /**
     * A null argument counts as elapsed time 0.
     */
    public static int compare(NTPDate ntpDate1, NTPDate ntpDate2) { return NumberUtils.compare(ntpDate1 == null ? 0 : ntpDate1.getElapsedTime(), ntpDate2 == null ? 0 : ntpDate2.getElapsedTime()); }

    public static boolean inRange(Date date, NTPDate start, NTPDate end) {
        return DateEx.inRange(date, start == null ? null : start.toDate(), end == null ? null : end.toDate());
    }

    public static boolean inRange(NTPDate ntpDate, NTPDate start, NTPDate end) {
        // ntpDate must be non-null, while a null start or end is passed on as 0.
        return NumberUtils.inRange(ntpDate.getElapsedTime(), start == null ? 0 : start.getElapsedTime(), end == null ? 0 : end.getElapsedTime());
    }

    public static NTPDate convertFromUTCString(String string) {
        return create(DateEx.convertFromUTCString(string));
    }
}
