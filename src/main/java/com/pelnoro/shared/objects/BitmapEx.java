/*
 * Static helpers that copy, scale, crop, round off and save Android bitmaps, mostly swallowing
 * failures (OutOfMemoryError included) and returning null instead. getOptimalResizedBitmap picks
 * one of three results: the source itself, a Lanczos rescale through BitmapRescaler, or the matrix
 * scale in getResizedBitmap. It makes that choice using BitmapMetaData's mono and transparency
 * checks. getBitmapSizeByMaxSize fits a size into a bounding box, and its file variants read
 * dimensions through BitmapMetaData's cache. Saving compresses into a part file from FileEx and
 * then moves it to the destination, and the async variants queue that same work on FileEx's write
 * executor.
 */
package com.pelnoro.shared.objects;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class BitmapEx {

	/**
	 * Used when a caller gives no quality; PNG ignores the value, so only lossy formats such as
	 * JPEG are affected.
	 */
	public static final int DEFAULT_JPG_QUALITY = 85;

	/**
	 * Shared by decoding in BitmapFactoryEx and by clone(Picture), giving 4 bytes per pixel with
	 * full alpha.
	 */
	public static Bitmap.Config getDefaultConfig() {
		return Bitmap.Config.ARGB_8888;
	}

	public static void compress(Bitmap source, Bitmap.CompressFormat format, int quality, OutputStream stream) {
		source.compress(format, quality, stream);
	}

	/**
	 * Rasterizes the picture at its intrinsic size; any failure, such as a zero size making
	 * createBitmap throw, yields null.
	 */
	public static Bitmap clone(Picture source) {
		try {
			PictureDrawable drawable = new PictureDrawable(source);
			Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
					getDefaultConfig());
			new Canvas(bitmap).drawPicture(drawable.getPicture());
			return bitmap;
		} catch (Exception e) {
			return null;
		}
	}

	public static Bitmap clone(Bitmap source) {
		try {
			// Zero-sized or recycled sources are rejected first, since createBitmap and drawBitmap
			// would throw on them.
			if (source == null || source.getWidth() == 0 || source.getHeight() == 0 || source.isRecycled())
				return null;
			Bitmap bitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), source.getConfig());
			Canvas canvas = new Canvas(bitmap);
			canvas.drawBitmap(source, 0, 0, null);
			return bitmap;
		} catch (OutOfMemoryError | Exception e) {
		}
		return null;
	}

	public static Bitmap getOptimalResizedBitmap(Bitmap source, int dstw, int dsth) {
		Bitmap res = source;
		// Single-colour or partly transparent images skip the Lanczos path.
		if (BitmapMetaData.isMono(source) || BitmapMetaData.isTransparent(source)) {
			Log.d("BitmapEx", "Source image is mono!");
			Drawable drawable = new BitmapDrawable(ContextEx.getInstance().getResources(), source);
			drawable.setBounds(0, 0, dstw, dsth);
			// getBitmap returns the wrapped source, which setBounds does not change, so this
			// compares the source's own size with the target and hands back the source when they
			// already match.
			Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
			if (bitmap.getWidth() != dstw || bitmap.getHeight() != dsth) {
				res = getResizedBitmap(source, dstw, dsth);
			} else {
				res = bitmap;
			}
		} else {
			if (BitmapRescaler.isSupported()) {
				Log.d("BitmapEx", "Rescaling image!");
				try {
					// An exception falls back to the matrix scale, but an Error is not caught
					// here.
					res = BitmapRescaler.rescale(source, dstw, dsth, BitmapRescaler.AlgoParametrized1.LANCZOS,
							3.0);
				} catch (Exception erescale) {
					res = getResizedBitmap(source, dstw, dsth);
				}
			} else {
				res = getResizedBitmap(source, dstw, dsth);
			}
		}
		return res;
	}

	/**
	 * Scales each axis independently, so aspect ratio is not kept: 200x100 to 50x50 uses factors
	 * 0.25 and 0.5. Filtering is off, and any failure, including a null source, returns null.
	 */
	public static Bitmap getResizedBitmap(Bitmap source, int w, int h) {
		Bitmap res = null;
		try {
			int width = source.getWidth();
			int height = source.getHeight();

			// CREATE A MATRIX FOR THE MANIPULATION
			Matrix matrix = new Matrix();
			// RESIZE THE BIT MAP
			matrix.postScale((float) w / (float) width, (float) h / (float) height);

			// "RECREATE" THE NEW BITMAP
			res = Bitmap.createBitmap(source, 0, 0, width, height, matrix, false);
		} catch (OutOfMemoryError | Exception e) {
		}
		return res;
	}

	public static SizeEx getBitmapSizeByMaxSize(SizeEx realSize, int maxWidth, int maxHeight) {
		if (maxWidth <= 0 || maxHeight <= 0 || realSize == null || realSize.w == 0 || realSize.h == 0)
			return null;
		// Only a size strictly smaller than both limits is copied as is; a side equal to its limit
		// falls through and scales with k of 1.
		if (maxWidth > realSize.w && maxHeight > realSize.h)
			return new SizeEx(realSize);
		// The tighter ratio bounds both sides: 400x300 into 200x200 gives k = min(0.5, 0.667) =
		// 0.5, hence 200x150; the int cast truncates fractions.
		float k = Math.min((float) maxWidth / realSize.w, (float) maxHeight / realSize.h);
		return SizeEx.valueOf((int) (realSize.w * k), (int) (realSize.h * k));
	}

	public static SizeEx getBitmapSizeByMaxSize(File f, int maxWidth, int maxHeight) {
		return getBitmapSizeByMaxSize(BitmapMetaData.getBitmapSize(f), maxWidth, maxHeight);
	}

	public static SizeEx getBitmapSizeByMaxSize(String path, int maxWidth, int maxHeight) {
		return getBitmapSizeByMaxSize(new File(path), maxWidth, maxHeight);
	}

	public static void writeToFile(Bitmap source, File dstFile, Bitmap.CompressFormat compressFormat) {
		writeToFile(source, dstFile, compressFormat, DEFAULT_JPG_QUALITY);
	}

	public static void writeToFile(Bitmap source, File dstFile, Bitmap.CompressFormat compressFormat, int quality) {
		// Null or empty bitmaps write nothing and leave any existing file untouched.
		if (source == null || source.getWidth() == 0 || source.getHeight() == 0)
			return;

		// write into a temporary part file first, then move it to the destination
		File partFile = null;
		try {
			// The destination is touched only by movePartFile, after compress and flush have
			// returned.
			partFile = FileEx.getPartFile(dstFile);
			FileEx.mkdirs(partFile.getParentFile());
			try (FileOutputStream out = new FileOutputStream(partFile)) {
				source.compress(compressFormat, quality, out);
				FileEx.flush(partFile, out);
				out.close();
			}
			FileEx.movePartFile(partFile, dstFile);
		} catch (Exception e) {
		} finally {
			// Exceptions are swallowed; the part file is then deleted unless FileEx reports it to
			// be the destination, so a failed write leaves no part file behind.
			if (!FileEx.equals(partFile, dstFile)) {
				FileEx.deleteFile(partFile);
			}
		}

	}

	public static void writeAsyncToFile(Bitmap source, File dstFile, Bitmap.CompressFormat compressFormat) {
		// Returns at once; source is read later on the executor, so it must not be recycled or
		// changed until the task runs.
		FileEx.getWriteExecutor().execute(() -> writeToFile(source, dstFile, compressFormat));
	}

	public static void writeAsyncToFile(Bitmap source, File dstFile, Bitmap.CompressFormat compressFormat, int quality) {
		FileEx.getWriteExecutor().execute(() -> writeToFile(source, dstFile, compressFormat, quality));
	}

	/**
	 * Paints an opaque rounded rectangle as a mask, then draws the source with SRC_IN so only
	 * pixels inside the mask survive and the corners become transparent; pixels is the corner
	 * radius.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
		Bitmap res = null;
		try {
			res = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(res);

			// Only this colour's full alpha matters under SRC_IN; its RGB never reaches the
			// result.
			final int color = 0xff424242;
			final Paint paint = new Paint();
			final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			final RectF rectF = new RectF(rect);
			final float roundPx = pixels;

			paint.setAntiAlias(true);
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(color);
			canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(bitmap, rect, rect, paint);

		} catch (OutOfMemoryError | Exception e) {
		}
		return res;
	}

	public static Bitmap cropImage(Bitmap src, int x, int y, int width, int height) {
		Bitmap res = null;
		try {
			// Negative origins are clamped to 0 and oversized width or height is capped: for a
			// 100-pixel-wide source, x -5 and width 150 become 0 and 100. If x plus width still
			// passes the edge, createBitmap throws and null is returned.
			res = Bitmap.createBitmap(src, x < 0 ? 0 : x, y < 0 ? 0 : y, width > src.getWidth() ? src.getWidth() : width,
					height > src.getHeight() ? src.getHeight() : height);
		} catch (OutOfMemoryError | Exception e) {
		}
		return res;
	}

	public static void recycle(Bitmap bitmap) {
		try {
			// Exceptions, such as from a null bitmap, are ignored.
			bitmap.recycle();
		} catch (Exception ignored) {
		}
	}

}
