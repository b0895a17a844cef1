/*
 * Callback that DateTimeChangeListeners calls after a clock or time-zone change.
 */
package com.pelnoro.shared.objects;

public interface DateTimeChangeListener {

    void onDateTimeChanged();

}
