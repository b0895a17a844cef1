/*
 * Measures frame rate by re-posting a Choreographer frame callback on every frame, then fans each
 * reading out to other instances. Only the shared instance from getInstance registers with
 * Choreographer. Calling start on any other instance just adds a weak reference to it in a static
 * set. The shared instance's onValue forwards each reading to those children, and each child
 * clamps the value and notifies its UI listeners when it moved by at least threshold.
 */
package com.pelnoro.media_unit.objects;

import android.view.Choreographer;

import com.pelnoro.media_unit.interfaces.OnStatListener;
import com.pelnoro.shared.objects.OnChangedListeners;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class FpsListener implements Choreographer.FrameCallback, OnStatListener {
	private static final int INTERVAL = 1000; // ms
	private static final int MAX_VALUE = 60;

	private long frameStartTime = 0;
	private int framesRendered = 0;
	/**
	 * Starts at -1, so with threshold 1 the first reading of 0 or more always differs enough to
	 * notify.
	 */
	private int fps = -1;

	public int getFps()
	{
		return fps;
	}

	private Choreographer choreographer;

	private static FpsListener instance;

	public static FpsListener getInstance()
	{
		if(instance == null)
		{
			// The first call both creates and starts the shared instance, so its choreographer is
			// set before anyone can call stop on it.
			instance = new FpsListener();
			instance.start();
		}
		return instance;
	}

	/**
	 * Weak references let children be garbage-collected without calling stop. Cleared references
	 * stay in the set and are skipped in onValue.
	 */
	private static final Set<WeakReference<FpsListener>> children = new HashSet<WeakReference<FpsListener>>();
	private final WeakReference<FpsListener> weak = new WeakReference<FpsListener>(this);

	@Override
	public void start() {
		if (this != instance) {
			children.add(weak);
			return;
		}
		if (choreographer == null)
			choreographer = Choreographer.getInstance();
		choreographer.postFrameCallback(this);
	}

	@Override
	public void stop() {
		if (this != instance) {
			children.remove(weak);
		} else {
			frameStartTime = 0;
			framesRendered = 0;
			choreographer.removeFrameCallback(this);
		}
	}

	@Override
	public void doFrame(long frameTimeNanos) {
		//Choreographer's frame time is in nanoseconds in relation to System.nanoTime()
		long frameTimeMillis = TimeUnit.NANOSECONDS.toMillis(frameTimeNanos);
		// The first frame after a start or stop only records a start time. Later frames count up
		// until more than 1000 ms has passed. Example: 61 frames over 1016 ms gives 61*1000/1016 ≈
		// 60.03, which is truncated to 60.
		if (frameStartTime > 0) {
			long timeSpan = frameTimeMillis - frameStartTime;
			framesRendered++;
			if (timeSpan > INTERVAL) {
				double fps = (double) framesRendered * 1000 / timeSpan;
				frameStartTime = frameTimeMillis;
				framesRendered = 0;
				onValue((int) fps);
			}
		} else {
			frameStartTime = frameTimeMillis;
		}
		// A posted frame callback runs once, so it is re-posted every frame until stop removes it.
		choreographer.postFrameCallback(this);
	}

	protected void onValue(int fps) {
		if (this == instance) {
			for (WeakReference<FpsListener> weak : children) {
				FpsListener child = weak.get();
				if (child != null)
					child.onValue(fps);
			}
		} else {
			// Readings above 60 are capped at 60, so a 90 fps measurement is reported as 60.
			if (fps > MAX_VALUE)
				fps = MAX_VALUE;

			if(Math.abs(fps - this.fps) >= threshold) {
				this.fps = fps;
				OnChangedListenersOnUI.onChanged(this);
			}
		}
	}

	public int threshold = 1;

	public OnChangedListeners<FpsListener> OnChangedListeners = new OnChangedListeners<FpsListener>();
	public OnChangedListeners<FpsListener> OnChangedListenersOnUI = new OnChangedListeners<FpsListener>(true);
}
