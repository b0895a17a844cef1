/*
 * Holds shared OkHttp media type constants for URL-encoded forms, multipart, JSON and plain-text
 * bodies. It maps short aliases onto those constants and compares media types by their string
 * form.
 */
package com.pelnoro.media_unit.utils;

import okhttp3.MediaType;

import org.apache.commons.lang3.StringUtils;

public class MediaTypeUtils {
    public static MediaType WWW_URL_ENCODED = MediaType.parse("application/x-www-form-urlencoded");
    public static MediaType MULTIPART_FORM_DATA = MediaType.parse("multipart/form-data");
    public static MediaType JSON_ENCODED = MediaType.parse("application/json");
    public static MediaType PLAIN_TEXT_ENCODED = MediaType.parse("text/plain");

    /**
     * Compares by toString, so two nulls are equal and a null never equals a non-null type;
     * parameters such as a charset are part of the string and so take part in the comparison.
     */
    public static boolean equals(MediaType mediaType1, MediaType mediaType2) {
        return StringUtils.equals(mediaType1 != null ? mediaType1.toString() : null, mediaType2 != null ? mediaType2.toString() : null);
    }

    /**
     * Returns null for a null or empty name. Alias matching is case-sensitive, so "JSON" is not an
     * alias and falls through to MediaType.parse, which returns null for a name it cannot parse. A
     * full name such as "image/png" is parsed into a new type rather than one of the constants.
     */
    public static MediaType get(String mediaTypeName) {
        if (!StringUtils.isEmpty(mediaTypeName)) {
            switch (mediaTypeName) {
                case "www":
                case "url-encoded":
                    return WWW_URL_ENCODED;
                case "multi-part":
                case "multipart":
                case "form-data":
                    return MULTIPART_FORM_DATA;
                case "json-encoded":
                case "json":
                    return JSON_ENCODED;
                case "text":
                case "plaintext":
                    return PLAIN_TEXT_ENCODED;
                default:
                    return MediaType.parse(mediaTypeName);

            }
        }

        return null;
    }
}
