/*
 * Runs a named command by broadcasting it to a system-side handler and waits for a reply broadcast
 * carrying the same id. go1 assigns the id, registers the reply receiver, then sends the request;
 * the receiver stores the returned string and calls onReadyPending.
 */
package com.pelnoro.media_unit.objects;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.pelnoro.media_unit.enums.PLSystemIntentConstants;
import com.pelnoro.media_unit.utils.PLSystemAPI;
import com.pelnoro.shared.objects.ContextEx;
import com.pelnoro.shared.objects.Job;

public class PLExecJob extends Job<PLExecJob> {
    private static final String TAG = "PLExecJob";
    /**
     * Shared by all jobs in the process; ids start at 1 and increase by one per run.
     */
    private static int counter;

    public String command;
    public String returnValue;

    public String name;
    public int id;
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(PLExecJob.TAG, "Received response for command " + intent.getIntExtra("id", 0));
            // Replies for every job share one action, so the id filters out other jobs' replies; a
            // reply with no id reads as 0 and never matches.
            if (intent.getIntExtra("id", 0) == PLExecJob.this.id) {
                // Unregistered only on a matching reply, after which later broadcasts no longer
                // reach this job.
                ContextEx.unregisterReceiver(PLExecJob.this.receiver);
                PLExecJob.this.returnValue = intent.getStringExtra("return_value");
                PLExecJob.this.onReadyPending();
            }
        }
    };

    public PLExecJob(String name, String command) {
        this.name = name;
        this.command = command;
    }

    @Override
    protected void go1() {
        Log.d(TAG, "Executing command " + this.command);
        int i = counter + 1;
        counter = i;
        this.id = i;
        IntentFilter filter = new IntentFilter();
        filter.addAction(PLSystemIntentConstants.EXECUTE_COMMAND_RETURN.getCode());
        // Registered before the request is sent so a fast reply is not missed.
        ContextEx.getInstance().registerReceiver(this.receiver, filter);
        Intent intent = PLSystemAPI.getIntent(PLSystemIntentConstants.EXECUTE_COMMAND);
        intent.addFlags(268435488);
        intent.putExtra("id", this.id);
        intent.putExtra("command", this.command);
        intent.putExtra("return_action", PLSystemIntentConstants.EXECUTE_COMMAND_RETURN.getCode());
        ContextEx.getInstance().sendBroadcast(intent);
    }
}
