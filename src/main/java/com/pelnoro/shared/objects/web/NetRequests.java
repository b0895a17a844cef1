/*
 * Collects download requests into a JobQueue and turns each request's progress into progress
 * across the whole queue. addOnce skips duplicate targets, and existing files unless replace is
 * set. All requests should be added before go, which computes each request's byte offset and
 * totalBytes from the sizes that the progress listeners read. Response listeners set flags when
 * the server answers 420 or any status outside 200 to 399.
 */
package com.pelnoro.shared.objects.web;

import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.Job;
import com.pelnoro.shared.objects.JobQueue;
import com.pelnoro.shared.objects.ListsEx;
import com.pelnoro.shared.objects.OnBusyListeners;
import com.pelnoro.shared.objects.OnDataProgressListener;
import com.pelnoro.shared.objects.OnDataQueueProgressListeners;
import com.pelnoro.shared.objects.OnReadyListener;

import java.util.ArrayList;
import java.util.List;

public class NetRequests {
	/**
	 * Keeps the order of addition, so position i matches requestsOffset at i.
	 */
	private final List<NetRequest<?>> requests = new ArrayList<>();
 	private final JobQueue<NetRequest<?>> items = new JobQueue<>();
	public OnBusyListeners<NetRequests> OnBusyListeners = new OnBusyListeners<>();
	public OnDataQueueProgressListeners OnDataQueueProgressListeners = new OnDataQueueProgressListeners(false);
	public OnDataQueueProgressListeners OnDataQueueProgressListenersOnUI = new OnDataQueueProgressListeners(true);

	public long totalBytes;
	public long availableBytes;
	private int count;
	public int downloaded;
	/**
	 * Stays null until go; progress that arrives earlier catches the failed lookup and uses offset
	 * 0.
	 */
	private List<Long> requestsOffset;
	public boolean isWaitingForServer = false;
	public boolean isWaitingForServerAvail = false;

    public NetRequests() {
		// Forwards the queue's ready event with this object as the sender.
		items.OnBusyListeners.add(new OnReadyListener<JobQueue<NetRequest<?>>>() {
			@Override
			public void onReady(JobQueue<NetRequest<?>> sender) {
				OnBusyListeners.onReady(NetRequests.this);
			}
		});
	}


	public void addOnce(List<NetRequest<?>> requests) {
		for (NetRequest<?> request : requests) {
			addOnce(request);
		}
	}

	public void addOnce(final NetRequest<?> request) {
		if (request == null)
			return;

		if (request.target == null)
			return;

		// contains relies on NetRequest.equals, so a request is rejected when an accepted request
		// has the same target.
		if (requests.contains(request))
			return;

		if (request.target != null && FileEx.exists(request.target) && !request.replace)
			return;

		requests.add(request);

		// Counts accepted requests, not finished ones.
		downloaded++;

        // 1-based position of this request, while count keeps growing as total, so later events
        // report the final count.
        final int index = ++count;

		request.OnResponseListeners.add((OnResponseListener) (sender, response) -> {
			if (response != null) {
				if (response.statusCode == 420)
					isWaitingForServer = true;

				if (response.statusCode < 200 || response.statusCode >= 400) {
					isWaitingForServerAvail = true;
				}
			}
		});

		request.OnDataProgressListeners.add((OnDataProgressListener) (done, size) -> {
			long offset = 0;
			try {
				// With sizes 100 and 250, the offsets are 0 and 100 and totalBytes is 350, so the
				// second request at done=40 reports 140 of 350.
				offset = requestsOffset.get(index - 1);
			} catch (Exception e) {}
			try {
				OnDataQueueProgressListeners.onProgress(count, index, done, size, offset + done, totalBytes);
			} catch (Exception e) {
			}
		});

		request.OnDataProgressListenersOnUI.add((OnDataProgressListener) (done, size) -> {
			long offset = 0;
			try {
				offset = requestsOffset.get(index - 1);
			} catch (Exception e) {}
			try {
				OnDataQueueProgressListenersOnUI.onProgress(count, index, done, size, offset + done, totalBytes);
			} catch (Exception e) {
			}
		});



		items.addOnce((Job<NetRequest<?>>) request);
	}


	/**
	 * Recomputes totals on every call, so sizes changed after addOnce are picked up at the next
	 * go.
	 */
	public void go() {
		totalBytes = 0;
		requestsOffset = new ArrayList<>();

		// offset of each request within the total byte count, in queue order
		if (!ListsEx.isEmpty(requests))
			for (NetRequest<?> request : requests) {
				requestsOffset.add(totalBytes);
				totalBytes += request.size;
			}

		items.go();
	}
}
