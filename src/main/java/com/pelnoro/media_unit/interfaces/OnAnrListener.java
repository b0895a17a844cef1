/*
 * Single-method callback that receives an AnrListener object each time it is notified; usable as a
 * lambda.
 */
package com.pelnoro.media_unit.interfaces;

import com.pelnoro.media_unit.objects.AnrListener;

@FunctionalInterface
public interface OnAnrListener
{
    public void                         onAnr               (AnrListener anrListener);
}
