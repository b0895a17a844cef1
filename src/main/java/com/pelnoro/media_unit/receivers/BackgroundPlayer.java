/*
 * Broadcast receiver that maps background-player intent actions onto ActivityItem: it hides or
 * shows ActivityItem, or launches it with the incoming extras.
 */
package com.pelnoro.media_unit.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelnoro.media_unit.activities.ActivityItem;
import com.pelnoro.media_unit.enums.PLIntentActionConstants;

import org.apache.commons.lang3.StringUtils;

public class BackgroundPlayer extends BroadcastReceiver {

    private static final String TAG = BackgroundPlayer.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        final String action = intent.getAction();

        // A null or empty action is ignored.
        if (StringUtils.isEmpty(action))
            return;

        Log.d(TAG, "Received action : " + action);

        // HIDE_BACKGROUND_PLAYERS is matched exactly, ignoring case; the other actions match by
        // case-sensitive prefix, so suffixed action names still route here.
        if (action.equalsIgnoreCase(PLIntentActionConstants.HIDE_BACKGROUND_PLAYERS)) {

            Log.d(TAG, "Received action ! " + action);

            ActivityItem.onHide();

        } else if (action.startsWith(PLIntentActionConstants.LOAD_BACKGROUND_PLAYER)) {

            Intent i = new Intent(context, ActivityItem.class);
            // A receiver's context is not an activity, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // All extras of the broadcast are passed through to ActivityItem.
            i.putExtras(intent);
            context.startActivity(i);

        } else if (action.startsWith(PLIntentActionConstants.SHOW_BACKGROUND_PLAYER)) {

            Log.d(TAG, "Received action ! " + action);

            ActivityItem.onShow();

        } else if (action.startsWith(PLIntentActionConstants.HIDE_BACKGROUND_PLAYER)) {

            Log.d(TAG, "Received action ! " + action);

            ActivityItem.onHide();
        }
    }
}
