/*
 * A callback through which a queue reports its running totals of items, bytes and time, and then
 * its completion.
 */
package com.pelnoro.shared.objects;

public interface QueueProgressListener {
    void onProgress(int totalItemsDone, int totalItemsExpected, long totalBytesDone, long totalBytesExpected, long timeRateTotal, long timeRemainingTotal);
    void onDone();
}
