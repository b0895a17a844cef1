/*
 * Returns the system AlarmManager, looked up on every call through the shared context from
 * ContextEx.
 */
package com.pelnoro.media_unit.objects;

import android.app.AlarmManager;
import android.content.Context;

import com.pelnoro.shared.objects.ContextEx;

public class AlarmManagerUtils {

    public static AlarmManager getInstance() {
        return (AlarmManager) ContextEx.getInstance().getSystemService(Context.ALARM_SERVICE);
    }

}
