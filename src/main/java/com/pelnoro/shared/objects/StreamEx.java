/*
 * Null-tolerant stream and byte helpers. The getMD5 overloads turn a ByteArrayOutputStreamEx or a
 * byte array into an InputStream and pass it to MD5.get, returning null for null input. The other
 * methods report sizes, close streams quietly and inspect byte ranges.
 */
package com.pelnoro.shared.objects;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamEx {

	public static String getMD5(ByteArrayOutputStreamEx byteArrayOutputStream) {
		if (byteArrayOutputStream != null)
			return getMD5(byteArrayOutputStream.getBuf());
		else
			return null;
	}

	public static String getMD5(byte[] bytes) {
		if (bytes != null)
			return getMD5(new ByteArrayInputStream(bytes));
		else
			return null;
	}

	public static String getMD5(InputStream stream) {
		return MD5.get(stream);
	}

	public static long size(byte[] bytes) {
		return bytes != null ? bytes.length : 0;
	}

	public static long size(ByteArrayOutputStreamEx outputStream) {
		return outputStream != null ? outputStream.getCount() : 0;
	}

	/**
	 * Any exception from close is swallowed here and in the other two close overloads, so callers
	 * never learn that closing failed.
	 */
	public static void close(FileInputStream finStream) {
		if (finStream != null)
			try {
				finStream.close();
			} catch (Exception e) {
			}
	}

	public static void close(InputStream stream) {
		if (stream != null)
			try {
				stream.close();
			} catch (Exception e) {
			}
	}

	public static void close(BufferedInputStream bufStream) {
		if (bufStream != null)
			try {
				bufStream.close();
			} catch (Exception e) {
			}
	}
	
	public static boolean isDisk(OutputStream outputStream) {
		if(outputStream instanceof FileOutputStream) 
			return true;
		else
			return false;
	}
	
	/**
	 * True when every byte in arr from offset up to offset+size is zero, so size 0 gives true; for
	 * {1,0,0} with offset 1 and size 2 the result is true.
	 */
	public static boolean isNullData(byte[] arr, int offset, int size) {
		for(int i=0;i<size;++i) {
			if(arr[offset + i] != 0) return false;
		}
		return true;
	}
}
