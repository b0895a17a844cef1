package com.pelnoro.shared.objects.web;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the body of an HttpResponse, opening it only when the reader first touches the stream.
 */
public class AsyncInputStream extends InputStream {

    private final HttpResponse response;
    private InputStream stream;

    public AsyncInputStream(HttpResponse response) {
        this.response = response;
    }

    private synchronized InputStream getStream() {
        if (stream == null)
            stream = response.getInputStream();
        return stream;
    }

    @Override
    public int read() throws IOException {
        return getStream().read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return getStream().read(b, off, len);
    }

    @Override
    public int available() throws IOException {
        return getStream().available();
    }

    @Override
    public synchronized void close() throws IOException {
        if (stream != null)
            stream.close();
    }
}
