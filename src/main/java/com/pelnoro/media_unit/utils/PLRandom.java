/*
 * Seeded pseudo-random generator built from two multiply-with-carry streams and addressed by
 * index, so the same seed and index always give the same value. get(index) replays the sequence
 * from reset(), so each lookup costs index steps.
 */
package com.pelnoro.media_unit.utils;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class PLRandom {

    private static final String TAG = PLRandom.class.getName();

    private final long seed;
    /**
     * Keeps all arithmetic to the low 32 bits.
     */
    private final long mask = 0xFFFFFFFFL;

    private long stateZ = 987654321;
    private long stateW;
    private long index;
    private double value;

    public PLRandom(long seed) {
        this.seed = seed;
        reset();
    }

    public static void test(int seed){
        List<Integer> ret = new ArrayList<>();
        PLRandom r = new PLRandom(seed);
        for (int i = 0; i < 10; i++){
            ret.add(r.get(i, 0, 10));
        }

        Log.d(TAG, StringUtils.join(ret, ","));
    }


    public void reset() {
        stateZ = 987654321;
        // Only the low 32 bits of the seed are used, and the int cast sign-extends them when bit
        // 31 is set.
        stateW = (int)(seed & mask);
        index = 0;
        value = 0;
    }


    /**
     * Index 0 gives 0 because no step runs; index 3 resets and then calls next() three times.
     */
    public double get(int index) {
        reset();
        while (this.index < index){
            next();
        }

        return value;
    }

    /**
     * Scales into min..max inclusive: value 0.55 with range 0..10 gives floor(6.05) = 6, and index
     * 0 always returns min.
     */
    public int get(int index, int min, int max) {
        double value = get(index);
        return (int)(Math.floor((value)*(max-min+1)+min)) ;
    }

    // multiply-with-carry generator, value in [0, 1)
    public double next() {
        // + binds tighter than &, so the mask applies to the high half plus the low half times the
        // multiplier.
        stateZ = mask & (stateZ >> 16) + (stateZ & 65535) * 36969;
        stateW = mask & (stateW >> 16) + (stateW & 65535) * 18000;
        // Dividing by 2^32 keeps the result below 1.
        value = (mask & ((stateZ << 16) + stateW)) / ((double)mask+1);
        index++;
        return value;
    }
}
