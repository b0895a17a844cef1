/*
 * Represents an HTTP response whose body lives in a file, with body length, size and stream read
 * from that file on each call. One factory loads headers from a header file and attaches an
 * existing body file; another copies an in-memory response's fields and writes its body to disk.
 * Writing is skipped when the file already holds the same bytes, compared by length and then MD5.
 */
package com.pelnoro.shared.objects.web;

import android.util.Log;

import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.JSONObjectEx;
import com.pelnoro.shared.objects.StreamEx;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class HttpDiskResponse extends HttpResponse {

    private static final String TAG = HttpDiskResponse.class.getSimpleName();
    public File bodyDataFile;

    public static HttpDiskResponse createFrom(File hInfoFile, HttpDiskResponse info) {
        return info;
    }

    @Override
    public boolean hasBody() {
        return FileEx.length(bodyDataFile) > 0;
    }

    @Override
    public long getBodyLength() {
        return FileEx.length(bodyDataFile);
    }

    /**
     * Opens a new FileInputStream that the caller must close; a missing or unopenable file yields
     * an empty stream instead of null.
     */
    @Override
    public InputStream getInputStream() {

        try {

            if (FileEx.exists(bodyDataFile))
                return new FileInputStream(bodyDataFile);

        } catch (Exception e) {
            e.printStackTrace();

        }

        return IOUtils.toInputStream("");
    }

    /**
     * Adds JSONObjectEx.length of the headers to the body file length; on an error the partial sum
     * is returned.
     */
    @Override
    public long getSize() {

        long size = 0;

        try {

            size += JSONObjectEx.length(headers);
            if (bodyDataFile != null)
                size += FileEx.length(bodyDataFile);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return size;
    }

    public static HttpDiskResponse createFrom(File hInfoFile, File bodyDataFile) {

        HttpDiskResponse resource = new HttpDiskResponse();

        resource.loadHeader(hInfoFile);
        resource.bodyDataFile = bodyDataFile;

        return resource;
    }

    public static HttpDiskResponse createFrom(File bodyDataFile, HttpResponse source) {

        HttpDiskResponse response = new HttpDiskResponse();

        // Init base class
        response.url            = source.url;
        response.date           = source.date;
        // The headers map reference is shared with source, so changes through either are seen by
        // both.
        response.headers        = source.headers;
        response.charSet        = source.charSet;
        response.mimeType       = source.mimeType;
        response.encoding       = source.encoding;
        response.statusCode     = source.statusCode;
        response.requestUrl     = source.requestUrl;
        response.contentType    = source.contentType;

        // init
        response.bodyDataFile   = bodyDataFile;
        // bodyDataFile must be set first because save writes to it; bodyStream takes precedence
        // over bodyData.
        response.save(source.bodyStream != null ? source.bodyStream.toByteArray() : source.bodyData);

        Log.d(TAG, "Saving body file " + bodyDataFile + " w size " + bodyDataFile.length());
        return response;
    }

    public void save(byte[] data) {

        // The length and existence checks come first, so the file's MD5 is computed only when a
        // match is still possible.
        if (     FileEx.length(bodyDataFile) == StreamEx.size(data)
            && FileEx.exists(bodyDataFile)
            && StringUtils.equals(FileEx.getMD5(bodyDataFile), StreamEx.getMD5(data)) ) {

            Log.d(TAG, "Ignored unchanged disk response at " + bodyDataFile.getAbsolutePath());
        }
        else {

            Log.d(TAG, "Saving new disk response at " + bodyDataFile.getAbsolutePath());
            FileEx.writeBytes(bodyDataFile, data);

            if (bodyDataFile.length() == 0) {
                Log.d(TAG, "No data");
            }

            Log.d(TAG, "Saving new disk response at " + bodyDataFile.getAbsolutePath() + " of size " + bodyDataFile.length() + " done");
        }
    }
}
