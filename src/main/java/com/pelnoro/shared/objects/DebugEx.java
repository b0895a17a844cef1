/*
 * Pushes a timestamp onto a shared stack in start and pops one in end, so calls pair as nested
 * start and end brackets.
 */
package com.pelnoro.shared.objects;

import java.util.Date;

public class DebugEx {

    private static ConcurrentStack<Date> items = new ConcurrentStack<Date>();

    public static boolean isDebug() {
        return BuildConfigEx.isDebug();
    }

    public static void start() {
        items.push(new Date());
    }

    public static void end(String point) {
        Date previous = items.pop();
    }
}
