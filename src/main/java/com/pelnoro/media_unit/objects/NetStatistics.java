/*
 * Holds one sample of total transmitted and received byte counters with its timestamp, plus values
 * derived against an earlier sample. create fills in deltas and bytes-per-second speeds on the
 * current sample. sum merges the samples of two interfaces into one.
 */
package com.pelnoro.media_unit.objects;

import java.util.Date;

public class NetStatistics {

    public Date date;
    public long transmittedBytes;
    public long receivedBytes;

    public long timeDelta;
    public long transmittedDelta;
    public long receivedDelta;

    public long transmittedSpeed;
    public long receivedSpeed;

    public long transmittedSpeedDelta;
    public long receivedSpeedDelta;

    public NetStatistics() {
        date = new Date();
    }

    public static NetStatistics create(NetStatistics current, NetStatistics previous) {
        // When there is no previous sample, or either counter is zero or negative, the deltas are
        // set to the totals and the time and speed fields are not filled in.
        if (previous == null || current.receivedBytes <= 0 || current.transmittedBytes <= 0) {

            current.transmittedDelta = current.transmittedBytes;
            current.receivedDelta = current.receivedBytes;
        } else {
            long time = current.date.getTime() - previous.date.getTime();
            long transmittedDiff = current.transmittedBytes - previous.transmittedBytes;
            long receivedDiff = current.receivedBytes - previous.receivedBytes;
            // A non-positive interval or counter change leaves the derived fields untouched, but
            // the sample is still returned.
            if (time > 0 && transmittedDiff > 0 && receivedDiff > 0) {
                current.timeDelta = time;
                current.transmittedDelta = transmittedDiff;
                current.receivedDelta = receivedDiff;
                // Bytes per second: 3,000,000 bytes over 30,000 ms gives 3,000,000 / 30.0 =
                // 100,000.
                current.transmittedSpeed = (long) (transmittedDiff / (time / (double) 1000));
                current.receivedSpeed = (long) (receivedDiff / (time / (double) 1000));
                current.transmittedSpeedDelta = current.transmittedSpeed - previous.transmittedSpeed;
                current.receivedSpeedDelta = current.receivedSpeed - previous.receivedSpeed;

            }
        }

        return current;
    }

    public static NetStatistics sum(NetStatistics statistics1, NetStatistics statistics2) {
        if (statistics1 == null && statistics2 == null)
            return null;

        NetStatistics statistics = new NetStatistics();

        statistics.transmittedBytes = (statistics1 != null ? statistics1.transmittedBytes : 0) + (statistics2 != null ? statistics2.transmittedBytes : 0);
        statistics.transmittedSpeed = (statistics1 != null ? statistics1.transmittedSpeed : 0) + (statistics2 != null ? statistics2.transmittedSpeed : 0);
        statistics.receivedBytes = (statistics1 != null ? statistics1.receivedBytes : 0) + (statistics2 != null ? statistics2.receivedBytes : 0);
        statistics.receivedSpeed = (statistics1 != null ? statistics1.receivedSpeed : 0) + (statistics2 != null ? statistics2.receivedSpeed : 0);

        // Deltas take the larger of the two values rather than their sum, so 10 and 20 give 20.
        // Time delta and speed deltas are not carried over, and date is the moment of summing.
        statistics.transmittedDelta = Math.max(statistics1 != null ? statistics1.transmittedDelta : 0, statistics2 != null ? statistics2.transmittedDelta : 0);
        statistics.receivedDelta = Math.max(statistics1 != null ? statistics1.receivedDelta : 0, statistics2 != null ? statistics2.receivedDelta : 0);


        return statistics;
    }
}
