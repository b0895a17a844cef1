/*
 * Service variant of BackgroundPlayer's dispatch: each start command's action hides or shows
 * ActivityItem or launches it with the command's extras. Every path returns START_NOT_STICKY.
 */
package com.pelnoro.media_unit.receivers;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.pelnoro.media_unit.activities.ActivityItem;
import com.pelnoro.media_unit.enums.PLIntentActionConstants;

import org.apache.commons.lang3.StringUtils;

public class BackgroundPlayerA extends Service {

    private final static String TAG = BackgroundPlayerA.class.getSimpleName();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        final String action = intent.getAction();

        // START_NOT_STICKY means the system does not recreate the service after killing it.
        if (StringUtils.isEmpty(action))
            return Service.START_NOT_STICKY;

        Log.d(TAG, "Received action : " + action);

        if (action.equalsIgnoreCase(PLIntentActionConstants.HIDE_BACKGROUND_PLAYERS)) {

            Log.d(TAG, "Received action ! " + action);

            ActivityItem.onHide();

        } else if (action.startsWith(PLIntentActionConstants.LOAD_BACKGROUND_PLAYER)) {

            // The application context is used here, which requires FLAG_ACTIVITY_NEW_TASK for the
            // launch.
            Intent i = new Intent(getApplicationContext(), ActivityItem.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            i.putExtras(intent);
            getApplicationContext().startActivity(i);

        } else if (action.startsWith(PLIntentActionConstants.SHOW_BACKGROUND_PLAYER)) {

            Log.d(TAG, "Received action ! " + action);

            ActivityItem.onShow();

        } else if (action.startsWith(PLIntentActionConstants.HIDE_BACKGROUND_PLAYER)) {

            Log.d(TAG, "Received action ! " + action);

            ActivityItem.onHide();
        }

        return START_NOT_STICKY;
    }

    /**
     * Returning null refuses binding; the service is only driven through start commands.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
