/*
 * Base for queued jobs that download to a target file. It carries background and UI progress
 * listeners, response listeners, the expected size and the bytes downloaded so far.
 */
package com.pelnoro.shared.objects.web;

import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.Job;
import com.pelnoro.shared.objects.ObjectEx;
import com.pelnoro.shared.objects.OnDataProgressListeners;

import java.io.File;

public abstract class NetRequest<S> extends Job<S> {
	public OnDataProgressListeners OnDataProgressListeners = new OnDataProgressListeners(false);
	public OnDataProgressListeners OnDataProgressListenersOnUI = new OnDataProgressListeners(true);

	public OnResponseListeners OnResponseListeners = new OnResponseListeners();
	public long size;
	public File target;
	public boolean replace;
	public long downloadedBytes;

	@Override
	public boolean equals(Object other) {
		// Equality and hashCode both rest only on target, so two requests for the same file are
		// equal whatever their other fields hold.
		return other instanceof NetRequest && equals((NetRequest) other);
	}

	private boolean equals(NetRequest other) {
		return FileEx.equals(target, other.target);
	}

	@Override
	public int hashCode() {
		return ObjectEx.hashCode(target);
	}

}
