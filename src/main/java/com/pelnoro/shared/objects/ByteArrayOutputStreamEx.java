/*
 * Extends ByteArrayOutputStream to expose its internal buffer and count without copying, and adds
 * factories that fill a stream from a file or a byte array.
 */
package com.pelnoro.shared.objects;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class ByteArrayOutputStreamEx extends ByteArrayOutputStream {

	public ByteArrayOutputStreamEx() {
		super();
	}

	public ByteArrayOutputStreamEx(int size) {
		super(size);
	}

	public int getCount() {
		return count;
	}
	
	/**
	 * The array may be longer than the data, and only the first getCount() bytes are valid.
	 */
	public byte[] getBuf() {
		return buf;
	}
	
	/**
	 * Reads the whole file into memory and returns null on any failure.
	 */
	public static ByteArrayOutputStreamEx createFromFile(File file) {
		try {
			ByteArrayOutputStreamEx ret = new ByteArrayOutputStreamEx();			
			try (InputStream is = new FileInputStream(file)) {
				ret.write(IOUtils.toByteArray(is));
			}
			return ret;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * A null array throws inside write, which the catch turns into null.
	 */
	public static ByteArrayOutputStreamEx createFromBytes(byte[] data) {
		try {
			ByteArrayOutputStreamEx ret = new ByteArrayOutputStreamEx();			
			ret.write(data);
			return ret;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

}
