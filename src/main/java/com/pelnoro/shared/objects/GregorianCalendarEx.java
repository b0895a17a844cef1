/*
 * Pools GregorianCalendar objects in one shared stack: getInstance reuses a freed calendar or
 * makes a new one, and freeInstance hands one back for reuse.
 */
package com.pelnoro.shared.objects;

import java.util.GregorianCalendar;

public class GregorianCalendarEx {
    private static final ConcurrentStack<GregorianCalendar> queue = new ConcurrentStack<>();

    public static GregorianCalendar getInstance() {
        GregorianCalendar value = queue.pop();
        // A reused calendar keeps whatever time and fields it had when it was freed.
        if (value==null) value = new GregorianCalendar();
        return value;
    }

    public static void freeInstance(GregorianCalendar value) {
        queue.push(value);
    }
}
