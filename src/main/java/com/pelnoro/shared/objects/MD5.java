/*
 * Computes MD5 digests of files, streams, UTF-8 strings and byte ranges as lowercase hex,
 * returning null on null input or on any exception. Each entry point fills a fresh MessageDigest
 * and hands it to asHex for formatting, and the File overload delegates to the InputStream one.
 */
package com.pelnoro.shared.objects;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public final class MD5
{
	public static String get(File file)
	{
		try
		{
			if (FileEx.exists(file) && FileEx.canRead(file))
			{
				// The stream overload reads this stream to the end and closes it.
				return get(new FileInputStream(file));
			}
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return null;
	}

	public static String get(InputStream fis)
	{
		if (fis != null)
		{
			try
			{
				byte[] buffer = new byte[1024];

				MessageDigest digest = MessageDigest.getInstance("MD5");
				while (true)
				{
					int numRead = fis.read(buffer);
					// read returns -1 at end of stream, and a count of 0 also ends the loop.
					if (numRead <= 0)
						break;
					digest.update(buffer, 0, numRead);
				}
				// Because the stream is closed here, the caller hands ownership of it to this
				// method.
				fis.close();

				return asHex(digest);
			} catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}

		return null;
	}

	public static String get(String src)
	{
		if (src != null)
		{
			try
			{
				MessageDigest digest = MessageDigest.getInstance("MD5");
				digest.update(src.getBytes(StandardCharsets.UTF_8));
				return asHex(digest);
			} catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}

		return null;
	}

	public static String get(byte[] bytes, int offset, int length)
	{
		if (bytes != null)
		{
			try
			{
				MessageDigest digest = MessageDigest.getInstance("MD5");
				digest.update(bytes, offset, length);
				return asHex(digest);
			} catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}

		return null;
	}

	public static String asHex(MessageDigest digest)
	{
		StringBuilder sb = new StringBuilder();

		for (byte b : digest.digest())
		{
			// Java bytes are signed, and %02x prints each byte as two lowercase hex digits, so -1
			// becomes "ff" and the 16-byte digest gives 32 characters.
			sb.append(String.format("%02x", b));
		}

		return sb.toString();
	}
}
