/*
 * Enum of common MIME types with a reverse lookup from type string to constant. The static block
 * builds the lookup from each constant's single value or its list of aliases. get strips
 * parameters before the lookup, and the isX helpers and getDefaultEncoding build on get.
 * parseExtension maps a few file extensions through a table it fills on first use.
 */
package com.pelnoro.shared.objects;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum MimeTypeConstants
{
	HTML("text/html"),
	CSS("text/css"),
	/**
	 * Several strings map to JS; value holds the first, text/javascript, which toString returns.
	 */
	JS(ListsEx.of(
					"text/javascript",
					"application/x-javascript",
					"text/x-javascript",
					"application/javascript")),
	GIF("image/gif"),
	JPEG("image/jpeg"),
	JPG("image/jpg"),
	BMP(ListsEx.of("image/bmp","image/x-ms-bmp")),
	PNG("image/png"),
	JSON("application/json"),
	ICO("image/x-icon"),
	PDF("application/pdf"),
	WOFF("font/woff"),
	WOFF2("font/woff2"),
	TXT("text/plain"),
	MP4("video/mp4"),
	TTF("font/ttf"),
	/**
	 * LOG shares text/plain with TXT; enum constants are visited in declaration order, so LOG's
	 * entry overwrites TXT's and get("text/plain") returns LOG.
	 */
	LOG("text/plain"),
	CERT("application/x-x509-ca-cert"),
	OCTET_STREAM("application/octet-stream");
	private static final Map<String, MimeTypeConstants> lookup = new HashMap<String, MimeTypeConstants>();

	static
	{
		for (MimeTypeConstants s : EnumSet.allOf(MimeTypeConstants.class))
		{
			if (s.values != null)
			{
				for (String vl : s.values)
					lookup.put(vl, s);
			} else
			{
				lookup.put(s.value, s);
			}
		}
	}

	public static boolean isCss(String mimeType)
	{
		return isCss(get(mimeType));
	}

	public static boolean isJs(String mimeType)
	{
		return isJs(get(mimeType));
	}

	public static boolean isCss(MimeTypeConstants mimeType)
	{
		boolean isCss = mimeType == MimeTypeConstants.CSS;
		return isCss;
	}

	public static boolean isJs(MimeTypeConstants mimeType)
	{
		boolean isJs = mimeType == MimeTypeConstants.JS;
		return isJs;
	}

	public static boolean isHtml(String mimeType)
	{
		return isHtml(get(mimeType));
	}

	public static boolean isHtml(MimeTypeConstants mimeType)
	{
		boolean isHtml = mimeType == MimeTypeConstants.HTML;
		return isHtml;
	}

	public static boolean isImage(MimeTypeConstants mimeType)
	{
		if (mimeType != null)
		{
			switch (mimeType)
			{
				case JPEG:
				case JPG:
				case GIF:
				case PNG:
				case ICO:
				case BMP:
					return true;
				default:
					break;
			}
		}

		return false;
	}

	public static boolean isImage(String mimeType)
	{
		return isImage(MimeTypeConstants.get(mimeType));
	}

	public static MimeTypeConstants get(String mimeType)
	{
		try
		{

			String lookupKey = mimeType;
			// Only the part before the first ';' is used, so "text/css; charset=utf-8" finds CSS.
			// Case and spaces are not normalised, and a null argument throws inside the try and
			// returns null.
			if (mimeType.contains(";"))// strip parameters such as charset
				lookupKey = mimeType.substring(0, mimeType.indexOf(";"));

			return lookup.get(lookupKey);
		} catch (Exception e)
		{
			return null;
		}
	}

	public final String value;
	public List<String> values;

	private MimeTypeConstants(String value)
	{
		this.value = value;
	}

	private MimeTypeConstants(List<String> values)
	{
		value = ListsEx.getFirst(values);
		this.values = values;
	}

	public static String toString(MimeTypeConstants mimeType)
	{
		if (mimeType != null)
			return mimeType.value;

		return null;
	}

	public static String getDefaultEncoding(String mimeType)
	{
		// JS and CSS get UTF-8; every other type, including HTML and unknown types, gets "binary".
		if (isJs(mimeType))
			return "UTF-8";
		if (isCss(mimeType))
			return "UTF-8";
		return "binary";
	}

	public static MimeTypeConstants parseExtension(String str)
	{
		// Filled on the first call; keys are lowercase and matched exactly, so "PNG" or ".png"
		// returns null.
		if(extensions == null)
		{
			extensions = new HashMap<>();
			extensions.put("gif",GIF);
			extensions.put("png",PNG);
			extensions.put("jpg",JPG);
			extensions.put("mp4",MP4);
			extensions.put("json",JSON);
			extensions.put("html",HTML);
			extensions.put("js",JS);
			extensions.put("css",CSS);
			extensions.put("ttf",TTF);
			extensions.put("log",LOG);
		}

		if(extensions.containsKey(str)) return extensions.get(str);

		return null;
	}

	public static Map<String, MimeTypeConstants> extensions;

	public static MimeTypeConstants trimToValue(MimeTypeConstants cookieMimeType, MimeTypeConstants custMimeType)
	{
		// Returns the first argument unless it is null, and otherwise the second.
		if(cookieMimeType == null) return custMimeType;
		return cookieMimeType;
	}
}
