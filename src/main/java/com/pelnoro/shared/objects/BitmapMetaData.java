/*
 * Reads and caches image size and rotation per file, and offers static checks on decoded bitmaps:
 * colour count, transparency and single colour. create serves entries from a 30-entry LRU cache
 * keyed by File, and the constructor computes size and rotation eagerly by reading only the image
 * bounds. Size queries by file, path or byte buffer and MIME detection decode bounds only, while
 * the transparency and mono checks decode full bitmaps through BitmapFactoryEx. Per-file
 * transparency results are kept in a separate map that is never cleared.
 */
package com.pelnoro.shared.objects;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

public class BitmapMetaData {

	/**
	 * JPG and JPEG map to JPEG, BMP and PNG map to PNG; any other constant gives null, and a null
	 * argument throws in the switch.
	 */
	public static Bitmap.CompressFormat getCompressFormat(MimeTypeConstants mimeTypeConstants) {
		switch (mimeTypeConstants) {
			case JPG:
			case JPEG:
				return Bitmap.CompressFormat.JPEG;
			case BMP:
			case PNG:
				return Bitmap.CompressFormat.PNG;
		}
		return null;
	}

	/**
	 * Each entry counts as one toward the limit of 30; a file that changes keeps its cached size
	 * until the entry is evicted.
	 */
	private static final LruCache<File, BitmapMetaData> cache = new LruCache<>(30);

	private static final Executor backgroundExecutor = ExecutorsEx.newSingleThreadExecutor();
	/**
	 * Results are stored only when the file decodes, so unreadable files are decoded again on each
	 * call.
	 */
	private static final Map<File, Boolean> cacheIsTransparent = new HashMap<>();
	private Integer rotation;
	private SizeEx size;
	public File file;

	public BitmapMetaData(File file) {
		this.file = file;
		// getSize already calls getRotation, so the second call just returns the stored value.
		getSize();
		getRotation();
	}

	public static BitmapMetaData create(File file) {
		if (file == null)
			return null;
		BitmapMetaData res = BitmapMetaData.cache.get(file);
		// A cached entry is returned even if its file has since been deleted; only a cache miss
		// checks existence.
		if (res == null && !file.exists())
			return null;
		if (res == null) {
			BitmapMetaData created = new BitmapMetaData(file);
			// put returns the previously cached value, if any
			res = BitmapMetaData.cache.put(file, created);
			// If another caller stored an entry between get and put, that earlier object is
			// returned, while the cache now holds the new one.
			if (res == null) {
				res = created;
			}
		}
		return res;
	}

	public boolean isValid() {
		return file.exists();
	}

	public int getOriginalRotation() {
		// Always 0 here, so getSize never swaps dimensions unless a subclass overrides this.
		return 0;
	}

	public int getRotation() {
		if (!isValid()) return 0;
		// A null Integer marks the rotation as not yet computed.
		if (rotation == null) {
			rotation = getOriginalRotation();
		}
		return rotation;
	}

	public SizeEx getOriginalSize() {
		SizeEx res = null;
		InputStream in = null, fis = null;
		try {
			final BitmapFactory.Options opts = new BitmapFactory.Options();
			// Bounds-only decoding fills outWidth and outHeight without allocating pixels; they
			// stay -1 when the data is not a decodable image.
			opts.inJustDecodeBounds = true;
			fis = new FileInputStream(file);
			in = new BufferedInputStream(fis, 32 * 1024);
			BitmapFactoryEx.decodeStream(in, null, opts);
			if (opts.outWidth != -1 && opts.outHeight != -1) {
				res = new SizeEx(opts.outWidth, opts.outHeight);
			}
		} catch (OutOfMemoryError | Exception ignored) {
		} finally {
			try {
				StreamEx.close(in);
				StreamEx.close(fis);
			} catch (Exception e) {
				e.printStackTrace();
				// A failure while closing discards the size, even one that was read.
				res = null;
			}
		}
		return res;
	}

	public SizeEx getSize() {
		if (!isValid()) return null;
		// A null result is not stored, so an unreadable file is read again on every call.
		if (size == null) {
			size = getOriginalSize();
			if (size != null) {
				int rotation = getRotation();
				// Rotations of 90 or 270 store the size rotated by 90; 0 and 180 keep it.
				size = rotation == 90 || rotation == 270 ? size.getRotated(90) : size;
			}
		}
		return size;
	}

	/**
	 * Counts distinct ARGB values by calling getPixel on every pixel and boxing each into the set,
	 * so cost grows with width times height; a zero size or any failure returns 0.
	 */
	public static int getColorCount(Bitmap source) {
		try {
			int w = source.getWidth();
			int h = source.getHeight();
			if (w > 0 && h > 0) {
				Set<Integer> res = new HashSet<>();
				for (int i = 0; i < w; i++) {
					for (int j = 0; j < h; j++) {
						res.add(source.getPixel(i, j));
					}
				}
				return res.size();
			}
		} catch (OutOfMemoryError | Exception ignored) {
		}
		return 0;
	}

	public static boolean isTransparent(File file) {
		if (BitmapMetaData.cacheIsTransparent.containsKey(file)) {
			// A cached answer is returned without checking that the file still exists.
			return Boolean.TRUE.equals(BitmapMetaData.cacheIsTransparent.get(file));
		}
		if (FileEx.exists(file)) {
			Bitmap bitmap = BitmapFactoryEx.decodeFile(file);
			if (bitmap != null) {
				boolean isTransparent = isTransparent(bitmap);
				BitmapMetaData.cacheIsTransparent.put(file, isTransparent);
				return isTransparent;
			}
		}
		return false;
	}

	public static boolean isTransparent(Bitmap source) {
		// hasAlpha is checked first, so opaque bitmaps skip the pixel scan in BitmapUtils.
		return source != null && source.hasAlpha() && BitmapUtils.isAnyTransparent(source);

	}

	public static boolean isMono(File file) {
		return isMono(BitmapFactoryEx.decodeFile(file));
	}

	public static boolean isMono(Bitmap source) {
		try {
			int w = source.getWidth();
			int h = source.getHeight();
			// An empty bitmap skips the loop and counts as mono; a null source throws into the
			// catch and counts as not mono.
			if (w * h > 0) {
				int[] pixels = new int[w * h];
				source.getPixels(pixels, 0, source.getWidth(), 0, 0, w, h);
				int firstColor = 0;
				boolean firstInitialized = false;
				// compare the RGB part of all pixels that are not fully transparent
				for (int p : pixels) {
					// Pixels with alpha 0 are skipped, and alpha is ignored for the rest:
					// 0x80FF0000 and 0xFFFF0000 both give FF0000 and match. A bitmap whose pixels
					// are all fully transparent also returns true.
					if ((p & 0xFF000000) != 0) {
						int c = p & 0xFFFFFF;
						if (!firstInitialized) {
							firstColor = c;
							firstInitialized = true;
						} else if (firstColor != c) {
							return false;
						}
					}
				}
			}
		} catch (OutOfMemoryError | Exception e) {
			return false;
		}
		return true;
	}

	public static SizeEx getBitmapSize(ByteArrayOutputStreamEx baos) {
		// Reads bounds from the stream's buffer, limited to its count of written bytes.
		return getBitmapSize(baos.getBuf(), 0, baos.getCount());
	}

	public static SizeEx getBitmapSize(byte[] imageBytes, int offset, int length) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(imageBytes, offset, length, options);
		if (options.outWidth != -1 && options.outHeight != -1) {
			return new SizeEx(options.outWidth, options.outHeight);
		}
		return null;
	}

	public static SizeEx getBitmapSize(File imageFile) {
		BitmapMetaData metaData = BitmapMetaData.create(imageFile);
		if (metaData == null) return null;
		return metaData.getSize();
	}

	public static SizeEx getBitmapSize(String imageFilePath) {
		return getBitmapSize(new File(imageFilePath));
	}

	public static SizeEx getBitmapSize(Bitmap source) {
		return source == null ? null : new SizeEx(source.getWidth(), source.getHeight());
	}

	public static int getBitmapRotation(File file) {
		BitmapMetaData metaData = BitmapMetaData.create(file);
		if (metaData == null) return 0;
		return metaData.getRotation();
	}

	public static String getMimeType(String path) {
		return getMimeType(new File(path));
	}

	public static String getMimeType(File file) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getAbsolutePath(), options);
			// A MIME type is returned only when the bounds decode to a positive size and
			// BitmapUtils also accepts the file; otherwise, or on any failure, the result is null.
			if (!StringEx.isEmpty(options.outMimeType) && options.outWidth > 0 && options.outHeight > 0
					&& BitmapUtils.isValidBitmap(file))
				return options.outMimeType;
		} catch (OutOfMemoryError | Exception ignored) {
		}
		return null;
	}

	public static Bitmap.CompressFormat getCompressFormat(String path) {
		return getCompressFormat(new File(path));
	}

	public static String getCompressExtension(Bitmap.CompressFormat compressFormat) {
		// Any format other than these three gives null.
		switch (compressFormat) {
			case PNG: return "png";
			case JPEG: return "jpg";
			case WEBP: return "webp";
		}
		return null;
	}

	public static Bitmap.CompressFormat getCompressFormat(File file) {
		String mimeType = getMimeType(file);
		// Anything else, including null when the MIME type cannot be read, maps to PNG.
		if ("image/jpg".equals(mimeType) || "image/jpeg".equals(mimeType))
			return Bitmap.CompressFormat.JPEG;
		return Bitmap.CompressFormat.PNG;
	}

}
