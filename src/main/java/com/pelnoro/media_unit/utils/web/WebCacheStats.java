/*
 * Pairs the memory-tier and disk-tier statistics, with helpers to merge them and compare two
 * snapshots null-safely.
 */
package com.pelnoro.media_unit.utils.web;

public class WebCacheStats {
    public WebCacheSourceStats disk;
    public WebCacheSourceStats mem;

    public static WebCacheSourceStats sum(WebCacheStats stats) {
        WebCacheSourceStats result = new WebCacheSourceStats();
        result.hitCount = stats.mem.hitCount + stats.disk.hitCount;
        result.missCount = stats.mem.missCount + stats.disk.missCount;
        result.totalCount = stats.mem.totalCount + stats.disk.totalCount;
        // Example: 30 hits out of 40 total gives 75. A zero total makes the float division NaN,
        // which the int cast turns into 0.
        result.hitRate = (int) (((float) result.hitCount) / ((float) result.totalCount) * 100.0f);
        return result;
    }

    public static boolean equals(WebCacheStats a, WebCacheStats b) {
        if (a == b) {
            return true;
        }
        return (a == null || b == null || !WebCacheSourceStats.equals(a.mem, b.mem) || !WebCacheSourceStats.equals(a.disk, b.disk)) ? false : true;
    }
}
