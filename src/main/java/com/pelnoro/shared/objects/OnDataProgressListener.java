/*
 * Callback reporting the bytes available so far against a total.
 */
package com.pelnoro.shared.objects;

public interface OnDataProgressListener{
	void onProgress(long availableBytes, long totalBytes);
}
