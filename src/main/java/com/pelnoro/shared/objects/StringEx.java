/*
 * String, URL, file-name and hashing helpers built on commons-lang3 StringUtils. Most of them
 * return null or empty input unchanged, or return null or a fixed fallback for it. URL credentials
 * flow from getUrlAuth into the nested UriAuth, which splits name and password and builds an
 * '@'-escaped form that getUrlString puts back into the URI text. The hash methods pass
 * MessageDigest output to toHexString. The occurrence helpers lastnIndexOf, indexOfChar, count and
 * extractColumns all rely on one scan for non-overlapping matches in indexesOfChar.
 */
package com.pelnoro.shared.objects;

import android.net.Uri;
import android.text.Editable;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class StringEx {

	private static final String TAG = StringEx.class.getSimpleName();

	public static final String BINARY_ENCODING = "binary";
	public static final String UTF8_BOM = "\uFEFF";
	public static final String UTF8_ENCODING = "UTF-8";

	/** Get credentials in URI */
	public static UriAuth getUrlAuth(String url) {
		String scheme = "//";
		int idx = url.indexOf(scheme);
		if(idx != -1) {
			idx += scheme.length();
			int idxEnd = url.indexOf("/", idx);
			if(idxEnd != -1) {
				url = url.substring(0, idxEnd);
			}

			int idx2 = url.lastIndexOf("@");
			if(idx2 != -1) {
				String auth = url.substring(idx, idx2);
				UriAuth ret = new UriAuth(auth);
				return ret;
			}
		}

		return null;
	}

	/** URL encode in URI directly results in troubles, use this function instead */
	public static String getUrlString(Uri uri) {
		String uriRawString = uri.toString();
		String uriString = uriRawString; // defaults to raw
		// UriAuth escapes '@' only in the user name and copies the password verbatim;
		// StringUtils.replace swaps every occurrence of the raw credential text, and any exception
		// keeps the raw string.
		try {
			UriAuth auth = getUrlAuth(uriRawString);
			if(auth != null) {
				uriString = StringUtils.replace(uriRawString, auth.raw, auth.encoded); // replace encoded password
			}
		} catch(Exception e) {
			// fine, use raw (not much else we can do)
		}
		return uriString;
	}

	/** URL encode in URI directly results in troubles, use this function instead */
	public static String getUrlString(String uriRawString) {
		String uriString = uriRawString;
		try {
			uriString = getUrlString(Uri.parse(uriRawString));
		} catch(Exception e) {
			// fine, use raw (not much else we can do)
		}
		
		return uriString;
	}
	
	/**
	 * Drops the last occurrence of search and all after it: ("a/b/c", "/") gives "a/b"; with no
	 * match the input is returned unchanged.
	 */
	public static String trimLast(String input, String search) {
		int i = StringUtils.lastIndexOf(input, search);
		if(i != -1) 
			return StringUtils.substring(input, 0, i);
		else
			return input;
	}
	
	/**
	 * Keeps the text before the first occurrence: ("a/b/c", "/") gives "a".
	 */
	public static String getFirst(String input, String search) {
		int i = StringUtils.indexOf(input, search);
		if(i != -1) 
			return StringUtils.substring(input, 0, i);
		else
			return input;
	}
	
	/** Example: https://www.example.com/foo/bar => bar */
	public static String extractLast(String input, String token) {
		// StringUtils.split treats token as a set of separator characters and drops empty pieces,
		// so repeated or trailing separators never produce an empty last part.
		return CollectionsEx.getLast(StringUtils.split(input, token));
	}
	
	public static String extractFirst(String input, String token) {
		return CollectionsEx.getFirst(StringUtils.split(input, token));
	}
	
	public static String trimUTF8BOM(String input) {
		if(StringUtils.startsWith(input, UTF8_BOM)) {
			return StringUtils.substring(input, 1);
		} else {
			return input;
		}
	}
	
	/**
	 * Each key K replaces every literal ${K}, in the map's iteration order, so a value that itself
	 * contains ${other} may or may not be expanded depending on that order; placeholders with no
	 * key stay as written.
	 */
	public static String replaceVariables(String template, Map<String,String> variables) {
		final String delimiter = "$";
		final String delimStart = delimiter + "{";
		final String delimEnd = "}";
		for(String key : variables.keySet()) {
			String repl = variables.get(key);
			String pattern = delimStart + key + delimEnd;
			template = StringUtils.replace(template, pattern, repl);
		}
		return template;
	}

	public static String toLowerCase(String input) {
		if(isEmpty(input))
			return input;
		
		return input.toLowerCase();
	}

	/**
	 * String.valueOf turns a null Editable into the text "null", so a null Editable counts as
	 * non-empty; equals(Editable, Editable) converts the same way.
	 */
	public static boolean isEmpty(Editable input) {
		return isEmpty(String.valueOf(input));
	}

	public static boolean isEmpty(String input) {
		return StringUtils.isEmpty(input);
	}

	public static boolean equalsIgnoreCase(String s1, String s2) {
		return compareIgnoreCase(s1, s2) == 0;
	}

	/**
	 * Cuts the string into consecutive chunkSize-long pieces, with a shorter last piece: ("abcde",
	 * 2) gives [ab, cd, e]; null or empty input gives an empty list.
	 */
	public static List<String> split(String s, int chunkSize) {
		List<String> list = new ArrayList<>();
		if(!isEmpty(s)) {
			for (int i = 0; i < s.length(); i += chunkSize) {
				if (i < s.length()) {
					int iEnd = i + chunkSize;
					if (iEnd > s.length()) {
						list.add(s.substring(i));
					} else {
						list.add(s.substring(i, iEnd));
					}
				}
			}
		}
		return list;
	}

	/**
	 * Removes at most one double quote from each end; null or empty input becomes an empty string
	 * rather than null.
	 */
	public static String deQuote(String text) {
		if(text != null && !text.isEmpty()) {
			text = trimPrefix(text, "\"") ;
			text = trimSuffix(text, "\"");
		} else {
			text = "";
		}
		return text;
	}
	
	public static String quote(String text) {
		return "\""+text+"\"";
	}

	/**
	 * Null or empty input is returned as is rather than becoming just the prefix, and a prefix
	 * already present is not doubled.
	 */
	public static String addPrefix(String input, String prefix) {
		if(StringUtils.isEmpty(input)) {
			return input;
		} else {
			if(!input.startsWith(prefix))
				input = prefix + input;

			return input;
		}
	}

	/**
	 * Takes the last len characters, capped at the string length: ("abc", 5) gives "abc".
	 */
	public static String getSuffix(String input, int len) {
		if(StringUtils.isEmpty(input))
			return input;
		else {
			len = Math.min(len, input.length());
			return input.substring(input.length()-len);
		}
	}

	public static boolean hasPrefix(String input, String prefix) {
		if(StringUtils.isEmpty(input)) {
			return false;
		} else {
			return input.startsWith(prefix);
		}
	}

	public static boolean hasSuffix(String input, String suffix) {
		if(StringUtils.isEmpty(input))
			return false;
		else 
			return input.endsWith(suffix);
	}
	
	public static String trimSuffix(String input, String suffix) {
		if(StringUtils.isEmpty(input)) {
			return input;
		} else if(input.endsWith(suffix)) {
			return input.substring(0, input.length()-suffix.length());
		}  else {
			return input;
		}
	}
	
	public static String addSuffix(String input, String suffix) {
		return input + suffix;
	}

	public static String trimPrefix(String input, String prefix) {
		if(!StringUtils.isEmpty(input) && input.startsWith(prefix))
			return input.substring(prefix.length());
		else
			return input;
	}

	/** Null-safe case-insensitive comparison; null sorts first */
	public static int compareIgnoreCase(String s1, String s2) {
	    if(s1 == null && s2 == null) {
	        return 0;
        }
        if(s1 == null) {
	        return -1;
        }
        if(s2 == null) {
	        return 1;
        }

        return s1.compareToIgnoreCase(s2);
    }

    public static boolean isValidPushKey(String regIdOrToken) {
		return !StringUtils.isEmpty(regIdOrToken);
	}

	public static int getMessageDigestLengthForMD5() {
		return getMessageDigestLength(ChecksumAlgorithm.MD5);
	}

	/**
	 * 32 is the length of an MD5 digest written as hex (16 bytes at two characters each); every
	 * other algorithm gives 0.
	 */
	public static int getMessageDigestLength(ChecksumAlgorithm checksumAlgorithm) {
		switch(checksumAlgorithm) {
			case MD5: return 32;
			default: return 0;
		}
	}

	/**
	 * Only checks that an '@' exists and is neither the first nor the last character, so "a@b"
	 * passes.
	 */
	public static boolean isValidEmail(String email) {
		if(StringUtils.isEmpty(email)) {
			return false;
		} else if(!email.contains("@")) {
			return false;
		} else if(email.startsWith("@")) {
			return false;
		} else if(email.endsWith("@")) {
			return false;
		} else {
			return true;
		}
	}

	public static String formatIp(String ip) {
		if(StringUtils.isEmpty(ip) || "0.0.0.0".equals(ip)) {
			return "-";
		}
		return ip;
	}

	/** Valid when the code contains at least one digit */
	public static boolean isValidPelnoRoActivationCode(String phone) {
		// A null code throws from length(); an empty one returns false.
		for(int i=0; i<phone.length(); ++i) {
			if("0123456789".contains(phone.substring(i,i+1))) {
				return true;
			}
		}
		return false;
	}

	public static boolean isValidPhone(String phone) {
		if(StringUtils.isEmpty(phone)) {
			return false;
		}

		// Every character must be a digit, '+', a space or '-', in any order, so "+12 34-56"
		// passes.
		for(int i=0; i<phone.length(); ++i) {
			if(!"+ -0123456789".contains(phone.substring(i,i+1))) {
				return false;
			}
		}

		return true;
	}

	public static boolean equals(Editable a, Editable b) {
		return equals(String.valueOf(a), String.valueOf(b));
	}

	public static boolean equals(String a, String b) {
		return ObjectEx.equals(a, b);
	}

	public static String getUrlWithParam(String url, String name, String value) {
		String schemePrefix = "//";
		String paramDelimiter = "?";
		String pathDelimiter = "/";

		String pathPart = url.substring(url.indexOf(schemePrefix)+schemePrefix.length());

		boolean hasAnyParams = false;
		boolean hasPath = pathPart.contains(pathDelimiter);
		if(url.contains(paramDelimiter)) {
			hasAnyParams = true;
		}

		String delim = (hasAnyParams) ? "&" : paramDelimiter;
		String pathSep = (hasPath || hasAnyParams) ? "" : pathDelimiter;
		return String.format("%s%s%s%s=%s", url, pathSep, delim, Uri.encode(name), Uri.encode(value));
	}

	public static String insertString(String input, String inputToInsert, String endOf) {
		return insertString(input, inputToInsert, endOf, true);
	}

	public static String insertString(String input, String inputToInsert, int position) {
		// position must lie within 0 to length; -1 or an empty input returns the input unchanged.
		if(!StringUtils.isEmpty(input) && (position != -1)) {
			input = input.substring(0, position) + inputToInsert + input.substring(position);
		}
		return input;
	}

	public static String insertString(String input, String inputToInsert, String endOf, boolean insertBefore) {
		if(!StringUtils.isEmpty(input)) {
			// Inserts at the first match of endOf, either before it or, with insertBefore false,
			// right after it: ("ab.c", "X", ".") gives "abX.c" and with false gives "ab.Xc"; with
			// no match the input is unchanged.
			int pos = input.indexOf(endOf);
			if(pos != -1) {
				if (!insertBefore)
					pos += endOf.length();
				input = input.substring(0, pos) + inputToInsert + input.substring(pos);
			}
		}
		return input;
	}

	/** Get SHA-512 hash string */
	public static String hashSHA512(String input) {
		return hash(input, "SHA-512");
	}

	/** Get hex digest string using the implementation of the specified algorithm */
	public static String hash(String input, String algorithm) {
		// Empty or null input skips hashing and returns "", as do an unknown algorithm and a
		// NullPointerException. Otherwise the UTF-8 bytes are digested and written as lowercase
		// hex, 128 characters for SHA-512.
		try {
			if (!isEmpty(input)) {
				MessageDigest digest = MessageDigest.getInstance(algorithm);
				byte[] hash = digest.digest(input.getBytes(StandardCharsets.UTF_8));
				return toHexString(hash, true);
			}
		} catch(NoSuchAlgorithmException e) {
			Log.e(TAG, "NoSuchAlgorithmException when generating "+algorithm+" hash");
		} catch(NullPointerException e) {
			Log.e(TAG, "An error occured when generating "+algorithm+" hash");
		}

		return "";
	}

	/** Convert to hex characters */
	public static String toHexString(byte[] hashInBytes, boolean asLowercase) {
		// Writes two characters per byte, high nibble first; 48, 65 and 97 are the character codes
		// of '0', 'A' and 'a', so nibbles 10 to 15 become A-F or a-f. Masking with 15 discards the
		// sign extension of negative bytes: 0xAB (-85) gives nibbles 10 and 11, written "ab" in
		// lowercase.
		StringBuilder sb = new StringBuilder();
		int upperCharVal = 65;
		if(asLowercase) {
			upperCharVal = 97;
		}
		final int decimalVal = 10;
		for(byte b : hashInBytes) {
			int v = b;
			v = v >>> 4;
			v = v & 15;
			int nibbleIndex = 0; // 0 = high nibble, 1 = low nibble
			// Runs exactly twice: the first pass writes the high nibble and then loads the low
			// one, and the second pass writes it and breaks.
			while (true) {
				if ((v >= 0) && (v <= 9)) {
					char digit = (char) (v + 48);
					sb.append(digit);
				} else {
					char uppercaseChar = (char) ((v - decimalVal) + upperCharVal);
					sb.append(uppercaseChar);
				}

				v = b;
				v = v & 15;

				if(nibbleIndex >= 1) {
					break;
				}
				nibbleIndex += 1;
			}
		}
		return sb.toString();
	}

	/** Generate a string of random groups of uppercase letter, digit and lowercase letter */
	public static String generateRandomString(int length) {
		// Each iteration appends three characters, an uppercase letter, a digit and a lowercase
		// letter, so the result is three times length long.
		Random rng = new SecureRandom();
		StringBuilder sb = new StringBuilder();
		for(int i=0; i<length; ++i) {
			sb.append((char) (rng.nextInt(25) + 65)); // uppercase
			sb.append((char) (rng.nextInt(9) + 48)); // digit
			sb.append((char) (rng.nextInt(25) + 97)); // lowercase
		}
		return sb.toString();
	}

	public static boolean containsAnyPrefix(Collection<String> collection, final String prefix) {
		// True when some element of the collection starts with prefix; containsAnyPrefixes swaps
		// the roles and asks whether s starts with any of the given prefixes.
		return (CollectionsEx.search(collection, s -> s.startsWith(prefix)) != null);
	}

	public static boolean containsAnyPrefixes(Collection<String> prefixes, final String s) {
		return (CollectionsEx.search(prefixes, s::startsWith) != null);
	}

	/**
	 * Holds credentials split at the first ':', so the password may itself contain ':' or '@'.
	 * encoded escapes '@' as %40 in the name only and keeps the password verbatim. Without ':' the
	 * password stays null and encoded is just the escaped name.
	 */
	public static class UriAuth {
		public String raw;
		public String password;
		public String name;
		public String encoded;

		public UriAuth(String auth) {
			raw = auth;
			int positionOfDelimiter = auth.indexOf(":");
			if(positionOfDelimiter != -1) {
				name = auth.substring(0, positionOfDelimiter);
				password = auth.substring(positionOfDelimiter+1);
			} else {
				name = auth;
			}

			encoded = (password != null) ? String.format("%s:%s", getEncoded(name), password) : getEncoded(name);
		}
		/**
		 * Leaves raw null, and String.format writes a null password as the text "null".
		 */
		public UriAuth(String uriRawName, String uriRawPassword) {
			name = uriRawName;
			password = uriRawPassword;

			encoded = String.format("%s:%s", getEncoded(name), password);
		}

		public String getEncoded(String text) {
			return StringUtils.replace(text, "@", "%40");
		}
	}

	/**
	 * Removes the extension found by getExtension, which starts at the first dot of the last path
	 * segment: /x/a.tar.gz gives /x/a.
	 */
	public static String getAbsolutePathWithoutExtension(String absolutePath) {
		String ext = getExtension(absolutePath);
		if (!StringUtils.isEmpty(ext)) {
			return trimSuffix(absolutePath, "."+ext);
		} else {
			return absolutePath;
		}
	}

	public static String getAbsolutePathWithoutExtension(File file) {
		return getAbsolutePathWithoutExtension(file.getAbsolutePath());
	}

	public static String getExtension(File file) {
		return getExtension(file.getName());
	}

	/**
	 * Returns everything after the first dot in the last '/'-separated segment, so a.tar.gz gives
	 * tar.gz and .bashrc gives bashrc; empty or dotless names give null.
	 */
	public static String getExtension(String fileName) {
		if(isEmpty(fileName)) {
			return null;
		} else {
			int posAfterLastDelim = fileName.lastIndexOf("/") + 1;
			int posDelim = fileName.indexOf(".", posAfterLastDelim);
			if(posDelim > -1) {
				return fileName.substring(posDelim + 1);
			} else {
				return null;
			}
		}
	}

	public static String getLastExtension(File file) {
		return getLastExtension(file.getName());
	}
	/**
	 * Uses the last dot instead, so a.tar.gz gives gz; a dot that lies before the last '/' gives
	 * null, as in a.b/c.
	 */
	public static String getLastExtension(String fileName) {
		if(isEmpty(fileName)) {
			return null;
		} else {
			int posAfterLastDelim = fileName.lastIndexOf("/") + 1;
			int posDelim = fileName.lastIndexOf(".");
			if(posDelim >= posAfterLastDelim) {
				return fileName.substring(posDelim + 1);
			} else {
				return null;
			}
		}
	}

	public static String trimIpToNull(String ipString) {
		return trimIpToString(ipString, null);
	}

	public static String trimIpToString(String ipString, String returnOnInvalidIp) {
		if(isEmpty(ipString) || equals(ipString, "0.0.0.0") || equals(ipString, "-")) {
			return returnOnInvalidIp;
		} else {
			return ipString;
		}
	}

	public static String trimToString(String input, String returnOnInvalid) {
		if(StringUtils.isEmpty(input)) {
			return returnOnInvalid;
		} else {
			return input;
		}
	}

	public static String trimToNull(String input) {
		return trimToString(input, null);
	}

	public static boolean isUrlEquals(String url1, String url2) {
		url1 = StringUtils.removeEnd(StringUtils.removeStart(StringUtils.removeStart(url1, "https://"), "http://"), "/");
		url2 = StringUtils.removeEnd(StringUtils.removeStart(StringUtils.removeStart(url2, "https://"), "http://"), "/");
		return StringUtils.equals(url1, url2);
	}

	/** Check if html string */
	public static boolean isHtml(String text) {
		// The trimmed text must start with '<', contain '<html', and contain a </html>, <html/> or
		// <html /> tag, all checked case-insensitively; any exception gives false.
		try {
			text = StringUtils.trim(text);
			if (!StringUtils.startsWith(text, "<"))
				return false;
			if (!StringUtils.containsIgnoreCase(text, "<html"))
				return false;
			if (StringUtils.containsIgnoreCase(text, "</html>")
				|| StringUtils.containsIgnoreCase(text, "<html/>")
				|| StringUtils.containsIgnoreCase(text, "<html />"))
				return true;

			return false;
		} catch (Exception e) {
			return false;
		}
	}

	/** Check if html */
	public static boolean isHtml(InputStream content) {
		try {
			// IOUtils.toString reads the whole stream. Where mark is supported, marking with
			// Integer.MAX_VALUE lets reset rewind it for the caller; otherwise the stream stays
			// consumed.
			boolean markSupported = content.markSupported();
			if (markSupported)
				content.mark(Integer.MAX_VALUE);
			boolean isHtml = isHtml(IOUtils.toString(content));
			if (markSupported)
				content.reset();
			return isHtml;
		} catch (Exception e) {
			return false;
		}
	}

	public static List<String> splitLines(String text) {
		// Splits on \n or \r\n; String.split drops trailing empty lines.
		return ListsEx.of(text.split("\\r?\\n"));
	}
	
	/** Check if string is valid json */
	public static boolean isValidJson(String json) {
		// Only a JSON object passes; a top-level array fails JSONObject parsing.
		try {
			new JSONObject(json);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	public static String compressGzip(String input) {
		byte[] inputBytes = input.getBytes(StandardCharsets.UTF_8);
		// nowrap true makes Deflater emit raw deflate data without the zlib wrapper, because the
		// gzip header and trailer are written by hand; setLevel then overrides
		// DEFAULT_COMPRESSION.
		Deflater compresser = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
		compresser.setLevel(Deflater.BEST_COMPRESSION);
		compresser.setInput(inputBytes, 0, inputBytes.length);
		compresser.finish();

		byte[] buffer = new byte[1024];
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		// gzip header (RFC 1952): magic, deflate, no flags, no mtime, best compression, unknown OS
		outputStream.write(new byte[] {0x1f, (byte) 0x8b, 8, 0, 0, 0, 0, 0, 2, (byte) 0xff}, 0, 10);
		int compressedDataLength = 0;
		// finish() has already been called, so deflate keeps draining into the 1024-byte buffer
		// until the whole stream is written out.
		while(!compresser.finished()) {
			compressedDataLength = compresser.deflate(buffer);
			outputStream.write(buffer, 0, compressedDataLength);
		}

		compresser.end();
		// gzip trailer: CRC32 and input size, little-endian
		CRC32 crc32 = new CRC32();
		crc32.update(inputBytes, 0, inputBytes.length);
		// The shifts write each value low byte first; the size field is the input length counted
		// in UTF-8 bytes.
		for (long value : new long[] {crc32.getValue(), inputBytes.length})
			for (int i = 0; i < 4; i++)
				outputStream.write((int) (value >>> (8 * i)));
		byte[] compressedBytes = outputStream.toByteArray();
		// ISO-8859-1 maps each byte to one char, so compressed.getBytes(ISO_8859_1) gives the gzip bytes back
		String compressed = new String(compressedBytes, StandardCharsets.ISO_8859_1);
		return compressed;
	}

	/** Get the position of the nth last occurrence of a symbol */
	public static int lastnIndexOf(String input, String symbol, int position) {
		// position counts back from the end, with 1 being the last match. In "a,b,c" with "," the
		// matches are 1 and 3, so position 1 gives 3, 2 gives 1 and 3 gives -1.
		List<Integer> indexes = indexesOfChar(input, symbol);
		if(ListsEx.size(indexes) >= position) {
			return indexes.get(indexes.size()-position);
		} else {
			return -1;
		}
	}

	public static int indexOfChar(String input, String charLabel, int position) {
		try {
			// position is zero-based from the start; an out-of-range position or a null input
			// returns -1 through the catch.
			return indexesOfChar(input, charLabel).get(position);
		} catch (Exception e) {
			return -1;
		}
	}

	public static List<Integer> indexesOfChar(String input, String charLabel) {
		List<Integer> indexes = new ArrayList<>();
		// The search resumes after each match, so matches never overlap: "aaa" with "aa" gives
		// [0].
		int i = input.indexOf(charLabel);
		while (i != -1) {
			indexes.add(i);
			i = input.indexOf(charLabel, i + charLabel.length());
		}
		return indexes;
	}

	/** Get last occurrence in range of indices */
	public static int lastIndexOfInRange(String input, String label, int startPos, int endPos) {
		// Example: "a.b.c.d" with ".", 0 and 4 sees the matches at 1 and 3, stops at 5 and returns
		// 3.
		int idx = input.indexOf(label, startPos);
		int lastIdx = -1;
		// Returns the start of the last match that begins at or after startPos and before endPos, or -1.
		while(idx != -1 && idx < endPos) {
			int nextIdx = input.indexOf(label, idx + label.length());
			lastIdx = idx;
			idx = nextIdx;
		}
		return lastIdx;
	}

	public static boolean isHexColorString(String input) {
		String prefix = "#";
		// One optional leading '#' is dropped, and at least one hex digit must follow, so "#fff"
		// and "abc123" both match.
		if(input.startsWith(prefix)) {
			input = input.substring(prefix.length());
		}
		return input.matches("^[0-9A-Fa-f]+$");
	}

	public static String capToLength(String input, int maxLen) {
		return capToLength(input, maxLen, "...");
	}

	/** Cut a string to maxLen chars, excluding extra, if exceeded */
	public static String capToLength(String input, int maxLen, String append) {
		// Cuts to maxLen and then appends, so the result is longer than maxLen by the length of
		// append: ("abcdef", 4) gives "abcd...". Strings no longer than maxLen come back
		// unchanged.
		if(!StringEx.isEmpty(input) && input.length() > maxLen) {
			if(input.length()+append.length() > maxLen) { //only cut overflowing input string
				input = input.substring(0, maxLen) + append;
			}
		}
		return input;
	}

	public static String replacePrefix(String value, String prefix, String replacement) {
		try {
			// indexOf equal to 0 means value starts with prefix; a null value or prefix ends in
			// the catch and returns value unchanged.
			boolean isPrefix = value.indexOf(prefix) == 0;
			if(isPrefix) {
				value = replacement + value.substring(prefix.length());
			}
			return value;
		} catch(Exception e) {
			return value;
		}
	}

	public static String toCamelCase(String input) {
		// Removes every '-' and lowercases only the first character, so Foo-Bar gives fooBar while
		// foo-bar gives foobar.
		if(!StringUtils.isEmpty(input)) {
			input = input.replace("-", "");
			input = input.substring(0, 1).toLowerCase(Locale.ENGLISH) + input.substring(1);
		}
		return input;
	}

	public static String extractColumns(String line, String delimiter, int numberOfFields) {
		// numberOfFields picks the zero-based delimiter match to cut at: "a,b,c,d" with "," and 2
		// cuts at index 5 and gives "a,b,c". With too few delimiters the whole line is returned.
		int end = StringEx.indexOfChar(line, delimiter, numberOfFields);
		if(end != -1) {
			return line.substring(0, end);
		} else {
			return line;
		}
	}

	public static int count(String line, String delimiter) {
		return ListsEx.size(indexesOfChar(line, delimiter));
	}

	public static int getCrc16(String input) {
		CRC32 crc32 = new CRC32();
		// getBytes() uses the platform default charset. The int cast can make the CRC negative,
		// and Java's remainder keeps that sign, so results range from -65534 to 65534.
		crc32.update(input.getBytes());
		int crc16 = (int) crc32.getValue() % 65535;
		return crc16;
	}

	/** Coalesce: returns the first non-empty string, or null */
	public static String coalesce(String... strings) {
		for(String s : strings) {
			if(!isEmpty(s)) {
				return s;
			}
		}
		return null;
	}

}
