/*
 * Wrappers around BitmapFactory that force the ARGB_8888 config from BitmapEx and turn every
 * decode failure, OutOfMemoryError included, into a null result.
 */
package com.pelnoro.shared.objects;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import java.io.File;
import java.io.InputStream;

public class BitmapFactoryEx {

	public static Bitmap decodeStream(InputStream is, Rect outPadding, BitmapFactory.Options opts) {
		Bitmap res = null;
		try {
			// The caller's options are modified in place, and their out fields stay readable
			// afterwards; BitmapMetaData reads outWidth and outHeight this way after a bounds-only
			// decode, which returns null.
			opts.inPurgeable = true;
			opts.inInputShareable = true;
			opts.inPreferredConfig = BitmapEx.getDefaultConfig();
			res = BitmapFactory.decodeStream(is, outPadding, opts);
		} catch (OutOfMemoryError | Exception e) {
		}
		return res;
	}

	public static Bitmap decodeStream(InputStream inputStream, BitmapFactory.Options options) {
		return decodeStream(inputStream, null, options);
	}

	public static Bitmap decodeFile(String file) {
		return decodeFile(new File(file));
	}

	public static Bitmap decodeFile(File file) {
		Bitmap res = null;
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();

			// Keeps the file's pixel dimensions instead of scaling them by screen density.
			opts.inScaled = false;
			opts.inDither = false;

			opts.inPurgeable = true;
			opts.inInputShareable = true;

			opts.inJustDecodeBounds = false;
			opts.inPreferredConfig = BitmapEx.getDefaultConfig();
			res = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
		} catch (OutOfMemoryError | Exception e) {
		}
		return res;
	}

	public static Bitmap decodeFile(String filePath, BitmapFactory.Options opts) {
		Bitmap res = null;
		try {
			opts.inPurgeable = true;
			opts.inInputShareable = true;
			opts.inPreferredConfig = BitmapEx.getDefaultConfig();
			res = BitmapFactory.decodeFile(filePath, opts);
		} catch (OutOfMemoryError | Exception e) {
		}
		return res;
	}

	public static Bitmap decodeFile(File file, BitmapFactory.Options opts) {
		// A null file throws here, outside the guarded decode.
		return decodeFile(file.getAbsolutePath(), opts);
	}

}
