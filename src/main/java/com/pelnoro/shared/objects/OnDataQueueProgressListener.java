/*
 * Progress callback taking count and number plus per-item and summed available and total bytes.
 */
package com.pelnoro.shared.objects;

public interface OnDataQueueProgressListener{
	void onProgress(int count, int number, long availableBytes, long totalBytes, long sumAvailableBytes, long sumTotalBytes);
}
