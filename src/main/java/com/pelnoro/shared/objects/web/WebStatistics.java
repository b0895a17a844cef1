/*
 * Keeps process-wide running totals of bytes downloaded and uploaded, which add feeds from the
 * sizes HttpResponse and HttpRequest report.
 */
package com.pelnoro.shared.objects.web;

import com.pelnoro.shared.objects.MapEx;

import java.io.File;
import java.util.Map;

public class WebStatistics {

    public static long downloadedBytes;
    public static long uploadedBytes;

    /**
     * Counts a File by its length on disk and any other non-null value by the length of its string
     * form, for example {"a": 12, "b": "xyz"} gives 2 + 3 = 5.
     */
    public static long getSize(Map<String, Object> params) {
        long length = 0;
        if (!MapEx.isEmpty(params)) {
            for (String key : params.keySet()) {
                Object value = params.get(key);
                if (value != null) {
                    if (value instanceof File) {
                        length += ((File) value).length();
                    } else {
                        length += String.valueOf(value).length();
                    }
                }
            }
        }

        return length;
    }

    public static void add(HttpRequest request, HttpResponse response) {
        downloadedBytes += HttpResponse.getSize(response);
        uploadedBytes += HttpRequest.getSize(request);
    }
}
