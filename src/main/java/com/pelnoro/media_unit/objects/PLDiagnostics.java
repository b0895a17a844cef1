/*
 * Runs a fixed network diagnostic as a Job: go1 queues a ping and a traceroute to one host, then
 * starts a chain that runs the queued exec jobs one at a time. Each job's busy listener calls
 * onExecReturn, which logs that job's formatted output and starts the next one. When the queue is
 * empty it calls onReadyPending, and onReady logs completion before delegating to Job.
 */
package com.pelnoro.media_unit.objects;

import android.util.Log;

import com.pelnoro.media_unit.R;
import com.pelnoro.media_unit.utils.logs.PLLog;
import com.pelnoro.shared.objects.Job;
import com.pelnoro.shared.objects.OnReadyListener;
import com.pelnoro.shared.objects.ResourcesEx;
import com.pelnoro.shared.objects.StringEx;

import java.util.LinkedList;
import java.util.Queue;

import org.apache.commons.lang3.StringUtils;

public class PLDiagnostics extends Job<PLDiagnostics> {

    private static final String TAG = PLDiagnostics.class.getSimpleName();
    /**
     * A plain LinkedList, filled in go1 and drained from the listener callbacks.
     */
    private final Queue<PLExecJob> queue = new LinkedList<PLExecJob>();
    private static final int NUMBER_OF_PACKETS = 3;

    @Override
    protected void go1() {
        PLLog.d(ResourcesEx.getString(R.string.DiagnosticsStarted));
        // Enqueue order is run order, so the ping finishes before the traceroute starts.
        ping("8.8.8.8");
        traceroute("8.8.8.8");
        // Passing null starts the first queued job without logging a finished item.
        onExecReturn(null);
    }

    // Collapses blank lines and strips trailing newlines and spaces
    private String formatReturnValue(String input) {
        // Example: "a\n\n\nb \n" collapses to "a\nb \n". The trailing loop then trims "\n" and " "
        // in turn, giving "a\nb".
        String result = input;
        while (result.contains("\n\n")) result = StringUtils.replace(result, "\n\n", "\n");
        while (StringEx.hasSuffix(result, "\n") || StringEx.hasSuffix(result, " ")) {
            result = StringEx.trimSuffix(result, "\n");
            result = StringEx.trimSuffix(result, " ");
        }

        return result;
    }

    // Logs the finished job and starts the next queued one, or finishes when the queue is empty
    private void onExecReturn(final PLExecJob job) {
        if (job != null) {
            Log.d(TAG, ResourcesEx.getInstance().getString(R.string.DiagnosticsItemFinished, job.name, formatReturnValue(job.returnValue)));
            PLLog.d(ResourcesEx.getInstance().getString(R.string.DiagnosticsItemFinished, job.name, formatReturnValue(job.returnValue)));
        }
        if (!queue.isEmpty()) {
            PLExecJob nextJob;
            (nextJob = queue.poll()).OnBusyListenersOnUI.add(new OnReadyListener<PLExecJob>() {
                @Override
                public void onReady(PLExecJob value) {
                    PLDiagnostics.this.onExecReturn(value);
                }
            });
            nextJob.go();
            PLLog.d(ResourcesEx.getInstance().getString(R.string.DiagnosticsItemStarted, nextJob.name));
        } else {
            onReadyPending();
        }
    }

    private void traceroute(String host) {
        enqueue(new PLTracerouteJob(host));
    }

    private void ping(String host) {
        // With NUMBER_OF_PACKETS at 3 this builds "-c 3", so the ping sends three packets.
        String command = String.format("/system/bin/ping -c %s %s", NUMBER_OF_PACKETS, host);
        enqueue(new PLExecJob("Ping " + host, command));
    }

    private void enqueue(PLExecJob job) {
        queue.add(job);
    }

    @Override
    protected void onReady() {
        PLLog.d(ResourcesEx.getString(R.string.DiagnosticsFinished));
        super.onReady();
    }
}
