/*
 * Doubles minimum per retry, capped at maximum: 100, 5000, 3 gives 800.
 */
package com.pelnoro.media_unit.objects;

public class BackoffAlgorithm {

    public static int getValue(int mininum, int maximum, int retry) {
        return (int) Math.min(maximum, mininum * Math.pow(2, retry));
    }

}
