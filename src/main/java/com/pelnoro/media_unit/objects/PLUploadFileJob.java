/*
 * Uploads an existing file to a given URL with an empty extension parameter. go1 goes straight to
 * the shared upload step go2, without the zero-length check in onFile.
 */
package com.pelnoro.media_unit.objects;

import java.io.File;

public class PLUploadFileJob extends PLUploadJob<PLUploadFileJob> {

    public PLUploadFileJob(File file, String url) {
        this.url = url;
        this.file = file;
        this.extension = "";
    }

    @Override
    protected void go1() {
        getExecutor().execute(this::go2);
    }

    // the uploaded file is kept
    @Override
    protected void go3() {
        onReadyPending();
    }


}
