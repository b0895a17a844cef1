package com.pelnoro.shared.objects;

import android.os.Build;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public class RandomEx {
    private static Random random = new Random();

    public static int nextInt(int a, int b) {
        // Above Lollipop the per-thread generator is used, and older levels share the static
        // Random. On both paths a must not exceed b, and b is included in the range.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
            return ThreadLocalRandom.current().nextInt(a, b + 1);

        return random.nextInt(b - a + 1) + a;
    }

    public static int nextInt() {
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
            return ThreadLocalRandom.current().nextInt();

        return random.nextInt();
    }

    public static long nextLong() {
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
            return ThreadLocalRandom.current().nextLong();

        return random.nextLong();
    }
}
