/*
 * Brings ActivityMain to the front when the START_MEDIA_UNIT action arrives, except in the store
 * build. killProcess ends processes whose name matches the media unit code.
 */
package com.pelnoro.media_unit.receivers;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.util.Log;

import com.pelnoro.media_unit.ActivityMain;
import com.pelnoro.media_unit.enums.PLAppConstants;
import com.pelnoro.media_unit.utils.ApplicationEx;
import com.pelnoro.media_unit.utils.PackageManagerEx;

import java.util.List;

public class StartReceiver extends BroadcastReceiver {

    private static final String TAG = "StartReceiver";
    private static final String ACTION_START_MEDIA_UNIT = "pelnoro.intent.action.START_MEDIA_UNIT";

    public StartReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // In the store version every broadcast is ignored, before the action is even checked.
        if (PackageManagerEx.isStoreVersion())
            return;

        Log.d(TAG, "Start ping command received");

        if (ACTION_START_MEDIA_UNIT.equals(intent.getAction())) {

            Log.d(TAG, "Start ping command received!");

            Intent newIntent = new Intent(context, ActivityMain.class);
            // NEW_TASK is needed to launch from a receiver context; REORDER_TO_FRONT moves an
            // existing ActivityMain to the top of its task instead of stacking another, and
            // NO_ANIMATION skips the transition.
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            context.startActivity(newIntent);
        }
    }

    /**
     * Kills each running process whose name equals the media unit code, ignoring case; Android
     * only lets this succeed for processes the caller may kill, such as those under its own uid.
     */
    public void killProcess() {

        String packageName = PLAppConstants.MEDIA_UNIT.getCode();

        ActivityManager actvityManager = (ActivityManager) ApplicationEx.getInstance().getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);

        if (actvityManager != null) {

            List<ActivityManager.RunningAppProcessInfo> procInfos = actvityManager.getRunningAppProcesses();

            for (int i = 0; i < procInfos.size(); i++) {

                ActivityManager.RunningAppProcessInfo activityInfo = procInfos.get(i);

                Log.d(TAG, "Process found : " + activityInfo.processName);

                if (packageName.equalsIgnoreCase(activityInfo.processName)) {

                    Process.killProcess(activityInfo.pid);
                }
            }
        }
    }
}
