/*
 * A set of OnAnrListener callbacks that is itself one, so calling onAnr fans the same AnrListener
 * argument out to every member in HashSet order.
 */
package com.pelnoro.media_unit.interfaces;

import com.pelnoro.media_unit.objects.AnrListener;

import java.util.HashSet;

public class OnAnrListeners extends HashSet<OnAnrListener> implements OnAnrListener 
{
    @Override
    public void            onAnr                            (AnrListener anrListener) 
    {
        for (OnAnrListener listener : this) 
        {
            listener.onAnr(anrListener);
        }
    }
}
