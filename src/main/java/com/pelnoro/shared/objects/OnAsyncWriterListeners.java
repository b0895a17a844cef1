/*
 * HashSet of AsyncWriter listeners that is itself one, forwarding each added file path to every
 * member.
 */
package com.pelnoro.shared.objects;

import java.util.HashSet;

public class OnAsyncWriterListeners extends HashSet<AsyncWriter.OnAsyncWriterListener> implements AsyncWriter.OnAsyncWriterListener{
	@Override
	public void onAdded(String filepath) {
		for(AsyncWriter.OnAsyncWriterListener listener : this)
			listener.onAdded(filepath);
	}
}
