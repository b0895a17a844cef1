/*
 * Refreshes a remote web item's local file only when its content has changed. go1 fetches JSON
 * metadata from the target URL marked with a PelnoRoResponseType=HEAD parameter, and compares its
 * Content-MD5 with the value saved in a ".HEAD" sidecar next to the target file. Equal checksums
 * end the job. Otherwise downloadRemoteFile fetches the file, and after a successful download it
 * saves the new metadata to the sidecar. metadata carries the result of the first request over to
 * the download callback.
 */
package com.pelnoro.media_unit.utils;

import android.util.Log;

import com.pelnoro.media_unit.objects.PLItemBase;
import com.pelnoro.media_unit.utils.importers.PLImporterWebRemote;
import com.pelnoro.media_unit.utils.importers.TargetFile;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.JSONObjectEx;
import com.pelnoro.shared.objects.Job;
import com.pelnoro.shared.objects.MapEx;
import com.pelnoro.shared.objects.OnReadyListener;
import com.pelnoro.shared.objects.URI;
import com.pelnoro.shared.objects.web.HttpRequest;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class PLWebRemoteRendererJob extends Job<PLWebRemoteRendererJob> {

    private static final String TAG = PLWebRemoteRendererJob.class.getSimpleName();

    // ~~~~ Attributes ~~~~

    public PLItemBase object;
    /**
     * Stays null unless the metadata response was 200 and its body parsed as JSON.
     */
    public JSONObjectEx metadata;

    // ~~~~ Constructor ~~~~

    public PLWebRemoteRendererJob(PLItemBase object) {
        this.object = object;
    }

    // ~~~~ Methods ~~~~

    @Override
    protected void go1() {
        // Get HTTPHEAD status and compare it with existing file status
        TargetFile target = PLImporterWebRemote.getTarget(object);

        HttpRequest head = new HttpRequest();
        // The metadata request is the target URL plus a PelnoRoResponseType=HEAD query parameter,
        // and its body is expected to be JSON.
        head.url = URI.createURL(target.url, MapEx.of(new HashMap<String, String>(), "PelnoRoResponseType", "HEAD"));
        // A nonzero cacheTime is passed along as a maxage query parameter. The download request
        // adds the same parameter.
        if (object.cacheTime != 0) {
            head.url = URI.createURL(head.url, MapEx.of("maxage", String.valueOf(object.cacheTime)));
        }
        head.name = "file download";

        Log.d(TAG, "Fetching HEAD from " + head.url);

        head.OnBusyListeners.add(new OnReadyListener<HttpRequest>() {

            @Override
            public void onReady(HttpRequest object) {
                Log.d(TAG, "Status = " + head.response.statusCode);
                Log.d(TAG, "Body = " + head.response.getBody());

                if (head.response.statusCode == HttpURLConnection.HTTP_OK) {
                    try {
                        metadata = new JSONObjectEx(new JSONObject(head.response.getBody()));

                        String md5Existing = JSONObjectEx.parseString(getHeaderFile(), "Content-MD5", null);
                        String md5New = JSONObjectEx.parseString(metadata, "Content-MD5", null);

                        Log.d(TAG, "Checksum new = " + md5New);
                        Log.d(TAG, "Checksum existing = " + md5Existing);

                        // StringUtils.equals is null-aware, so an item with no sidecar value whose
                        // metadata also has no Content-MD5 compares equal (null to null) and skips
                        // the download.
                        if (StringUtils.equals(md5Existing, md5New)) {
                            Log.d(TAG, "Checksum unmodified");
                            onReadyPending();
                            return;
                        }
                        Log.d(TAG, "Checksum changed");
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // A non-200 status, a changed checksum and a parse error all lead here. The
                // download runs on the job's executor rather than inside the request callback.
                getExecutor().execute(PLWebRemoteRendererJob.this::downloadRemoteFile);
            }
        });
        head.go();
    }

    protected void downloadRemoteFile() {
        final TargetFile target = PLImporterWebRemote.getTarget(object);

        HttpRequest download = new HttpRequest();
        download.url = target.url;
        if (object.cacheTime != 0) {
            download.url = URI.createURL(download.url, MapEx.of("maxage", String.valueOf(object.cacheTime)));
        }
        download.name = "file download";
        download.target = target.getFile();
        download.OnBusyListeners.add(new OnReadyListener<HttpRequest>() {

            @Override
            public void onReady(HttpRequest object) {
                Log.d(TAG, "Rendered new remote = " + download.isSuccess() + " (" + target.url + ")");

                if (download.isSuccess()) {
                    // The sidecar is updated only after a successful download with parsed
                    // metadata. A failed download keeps the old checksum, so the next run compares
                    // against the old value again.
                    if (metadata != null) {
                        String json = metadata.toString();
                        FileEx.writeStringAsync(getHeaderFile(), json);
                        Log.d(TAG, "Saved new metadata");
                    }
                }
                // Ends the job whether the download succeeded or not.
                onReadyPending();
            }
        });
        download.go();
    }


    /**
     * The sidecar path is the target file's absolute path with ".HEAD" appended. go1 reads it and
     * the download callback writes it.
     */
    private File getHeaderFile() {
        TargetFile target = PLImporterWebRemote.getTarget(object);
        return new File(target.getFile().getAbsolutePath() + ".HEAD");
    }
}
