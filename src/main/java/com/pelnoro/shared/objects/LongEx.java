/*
 * Null-tolerant long helpers: parsing returns 0 instead of throwing, and comparison, equality and
 * hashing follow the same rules as java.lang.Long.
 */
package com.pelnoro.shared.objects;

import org.apache.commons.lang3.StringUtils;

public class LongEx
{
	public static long valueOf(Long longVal)
	{
		try
		{
			if (longVal == null)
				return 0;
			return longVal;
		} catch (Exception ex)
		{

			return 0;
		}
	}

	public static Long valueOf(String longVal)
	{
		try
		{
			if (longVal == null)
				return 0L;
			// Whitespace around the text is trimmed first, so " 42 " gives 42, while unparseable
			// text such as "4x" gives 0L, the same as a real zero.
			return Long.parseLong(StringUtils.trim(longVal));
		} catch (Exception ex)
		{

			return 0L;
		}
	}

	public static Long valueOfUnsigned(String longVal)
	{
		try
		{
			if (longVal == null)
				return 0L;
			// Accepts values above Long.MAX_VALUE, so "18446744073709551615" gives -1L, the same
			// 64-bit pattern, while a leading minus sign fails and gives 0L.
			return Long.parseUnsignedLong(StringUtils.trim(longVal));
		} catch (Exception ex)
		{

			return 0L;
		}
	}

	public static int compare(Long x, Long y)
	{
		// Null counts as 0, so compare(null, 0L) is 0 and compare(null, -1L) is 1.
		return compare(x != null ? x : 0, y != null ? y : 0);
	}

	public static int compare(long x, long y)
	{
		return (x < y) ? -1 : (x == y) ? 0 : 1;
	}

	public static boolean equals(long a, long b)
	{
		return a == b;
	}

	public static int hashCode(long b)
	{
		// XORs the high 32 bits into the low 32 bits, so 1L<<32 hashes to 1.
		return (int) (b ^ (b >>> 32));
	}

	public static long valueOf(float value)
	{
		// The cast truncates toward zero, so 2.9f gives 2 and -2.9f gives -2.
		return (long) value;
	}
}
