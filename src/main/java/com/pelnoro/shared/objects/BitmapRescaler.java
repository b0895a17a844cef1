package com.pelnoro.shared.objects;

import android.graphics.Bitmap;

/**
 * Resamples bitmaps with a separable windowed-sinc filter, first horizontally, then vertically.
 */
public class BitmapRescaler {

	/**
	 * Filters taking one parameter; for LANCZOS it is the number of lobes.
	 */
	public enum AlgoParametrized1 {
		LANCZOS;

		double weight(double x, double a) {
			if (x == 0) return 1;
			if (Math.abs(x) >= a) return 0;
			double px = Math.PI * x;
			return a * Math.sin(px) * Math.sin(px / a) / (px * px);
		}
	}

	/**
	 * The filter is plain Java code, so it works on every device.
	 */
	public static boolean isSupported() {
		return true;
	}

	public static Bitmap rescale(Bitmap source, int dstw, int dsth, AlgoParametrized1 algo, double param) {
		int w = source.getWidth();
		int h = source.getHeight();
		int[] pixels = new int[w * h];
		source.getPixels(pixels, 0, w, 0, 0, w, h);
		pixels = resample(pixels, w, h, dstw, true, algo, param);
		pixels = resample(pixels, h, dstw, dsth, false, algo, param);
		return Bitmap.createBitmap(pixels, dstw, dsth, BitmapEx.getDefaultConfig());
	}

	/**
	 * Resamples each of the lines from srcLen to dstLen pixels. Horizontal lines are rows of a
	 * srcLen-wide image; vertical lines are columns of a lines-wide image.
	 */
	private static int[] resample(int[] src, int srcLen, int lines, int dstLen, boolean horizontal, AlgoParametrized1 algo, double a) {
		int[] dst = new int[dstLen * lines];
		double scale = (double) srcLen / dstLen;
		// When shrinking, the kernel is widened so that every source pixel contributes.
		double stretch = Math.max(scale, 1.0);
		double support = a * stretch;
		for (int d = 0; d < dstLen; d++) {
			double center = (d + 0.5) * scale - 0.5;
			int from = Math.max(0, (int) Math.floor(center - support));
			int to = Math.min(srcLen - 1, (int) Math.ceil(center + support));
			double[] weights = new double[to - from + 1];
			double sum = 0;
			for (int s = from; s <= to; s++) sum += weights[s - from] = algo.weight((s - center) / stretch, a);
			for (int line = 0; line < lines; line++) {
				double ca = 0, cr = 0, cg = 0, cb = 0;
				for (int s = from; s <= to; s++) {
					int p = src[horizontal ? line * srcLen + s : s * lines + line];
					double wt = weights[s - from];
					ca += wt * (p >>> 24);
					cr += wt * ((p >> 16) & 0xff);
					cg += wt * ((p >> 8) & 0xff);
					cb += wt * (p & 0xff);
				}
				dst[horizontal ? line * dstLen + d : d * lines + line] =
						clamp(ca / sum) << 24 | clamp(cr / sum) << 16 | clamp(cg / sum) << 8 | clamp(cb / sum);
			}
		}
		return dst;
	}

	private static int clamp(double value) {
		return (int) Math.max(0, Math.min(255, Math.round(value)));
	}
}
