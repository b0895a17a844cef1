/*
 * Provides the base for jobs that POST a file to a server URL on the network upload executor. The
 * URL carries the extension, an optional rotation and, once sync data has been saved, a JSON info
 * string with channel, company and region IDs. go2 sends the request. When it finishes, the
 * server-assigned id is read from the reply and the success flag is set from the request, then go3
 * deletes the local file and signals ready. onFile is the entry point for subclasses that produce
 * a file: a zero-length file skips the upload.
 */
package com.pelnoro.media_unit.objects;

import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.JSONObjectEx;
import com.pelnoro.shared.objects.Job;
import com.pelnoro.shared.objects.OnReadyListener;
import com.pelnoro.shared.objects.URI;
import com.pelnoro.shared.objects.web.HttpMethodConstants;
import com.pelnoro.shared.objects.web.HttpRequest;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public abstract class PLUploadJob<T>  extends Job<T> {

    private final String TAG = PLUploadJob.class.getSimpleName();

    /**
     * Filled from data.id in the server's reply; it keeps its earlier value if the body cannot be
     * parsed.
     */
    public int id;
    public String url;
    protected File file;
    protected String extension;
    protected int rotation;

    @Override
    protected Executor getExecutor() {
        return networkUploadExecutor;
    }




    /**
     * Returns null when no sync data is saved or any step throws, which leaves the info parameter
     * off the URL.
     */
    private String getInfo() {
        String info = null;
        try {
            PLResponse syncData = PLSyncJob.getLastSavedData();
            if (syncData != null) {
                JSONObject infoJSON = new JSONObject();
                infoJSON.put("channelID", syncData.getChannelID());
                infoJSON.put("companyID", syncData.getCompanyID());
                infoJSON.put("regionID", syncData.getRegionID());

                info = infoJSON.toString();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return info;
    }


    protected Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();

        params.put("extension", extension);

        // A rotation of 0 is the default and is not sent.
        if (rotation != 0) {
            params.put("rotate", String.valueOf(rotation));
        }

        String info = getInfo();
        if (!StringUtils.isEmpty(info)) {
            params.put("info", info);
        }

        return params;
    }

    private String getUrl() {
        return URI.createURL(url, getParams());
    }


    protected void go2() {
        HttpRequest request = new HttpRequest();

        request.OnBusyListeners.add(new OnReadyListener<HttpRequest>() {
            @Override
            public void onReady(HttpRequest httpRequest) {

                JSONObjectEx json = null;
                try {
                    // Parse and lookup errors are ignored, so the job's outcome still depends only
                    // on the request status.
                    json = JSONObjectEx.parse(httpRequest.response.getBody());
                    
                    if(json != null) {
                        id = json.getJSONObject("data").getInt("id");
                    }
                } catch (Exception ex) {}

                isSuccess = httpRequest.isSuccess();
                go3();
            }
        });

        if(this instanceof PLUploadScreenshotJob) {
            request.name = "file upload";
        }else if(this instanceof PLUploadLogJob) {
            request.name = "file upload";
        }else {
            request.name = "file upload";
        }

        request.url = getUrl();
        request.postParams.put("async", true);
        request.postParams.put("file", file);
        request.method = HttpMethodConstants.POST;

        request.go();
    }


    protected void go3() {
        // The file is deleted whether or not the upload succeeded.
        FileEx.deleteFile(file);

        onReadyPending();
    }


    protected void onFile(File file) {
        // isSuccess is set to true before uploading, and go2 later replaces it with the request's
        // own result.
        if (FileEx.length(file) > 0) {
            isSuccess = true;

            getExecutor().execute(this::go2);
        } else {
            isSuccess = false;

            getExecutor().execute(this::go3);
        }
    }
}
