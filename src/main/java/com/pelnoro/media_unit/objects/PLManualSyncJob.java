/*
 * Runs one manual sync round as a job queue holding NTP service sync, sync, update, report,
 * command and NTP jobs, added in that order. An experimental option can let the update job allow
 * an unsafe downgrade; if reading the option fails, the update keeps its default. When the queue
 * reports ready, this job notifies both of its listener sets, so it completes only after the whole
 * queue.
 */
package com.pelnoro.media_unit.objects;

import com.pelnoro.media_unit.utils.NTPJob;
import com.pelnoro.media_unit.utils.NtpServiceJob;
import com.pelnoro.shared.objects.Job;
import com.pelnoro.shared.objects.JobQueue;
import com.pelnoro.shared.objects.OnReadyListener;

public class PLManualSyncJob extends Job<PLManualSyncJob> {

    @Override
    protected void go1() {
        JobQueue queue = new JobQueue<>();
        queue.addOnce(new NtpServiceJob());
        queue.addOnce(new PLSyncJob());
        PLUpdateJob updateJob = new PLUpdateJob();
        try{
            if (PLResponse.getInstance().getExperimentalOptions().getBool("allowUnsafeDowngrade")) {
                updateJob.setAllowUnsafeDowngrade(true);
            }
        }catch (Exception e) {
            // do nothing
        }
        queue.addOnce(updateJob);
        queue.addOnce(new PLReportJob());
        queue.addOnce(new PLCommandJob());
        queue.addOnce(new NTPJob());
        queue.OnBusyListenersOnUI.add(new OnReadyListener<JobQueue<Job>>() {
            @Override
            public void onReady(JobQueue<Job> obj) {
                OnBusyListeners.onReady(PLManualSyncJob.this);
                OnBusyListenersOnUI.onReady(PLManualSyncJob.this);
            }
        });
        queue.go();
    }
}
