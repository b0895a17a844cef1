/*
 * Fetches a list of download benchmarks from the sync server and runs them one after another,
 * collecting their results. go1 makes a blocking GET, parses the reply into
 * PLDownloadBenchmarksResponse and hands off to prepareQueue through the executor. prepareQueue
 * expands the benchmarks into a queue and creates an empty Results. runNextDownload then starts
 * one PLDownloadBenchmarkJob at a time and re-schedules itself from that job's listener until the
 * queue is empty. finishBenchmark publishes the results to the static lastKnownResults and
 * completes the job; the static executed counter is shared by every instance in the process.
 */
package com.pelnoro.media_unit.objects;

import com.pelnoro.media_unit.enums.PLServerStatusConstants;
import com.pelnoro.media_unit.enums.UnitTypeConstants;
import com.pelnoro.media_unit.utils.PLCredentials;
import com.pelnoro.media_unit.utils.PackageManagerEx;
import com.pelnoro.shared.objects.CollectionsEx;
import com.pelnoro.shared.objects.Function;
import com.pelnoro.shared.objects.JSONObjectEx;
import com.pelnoro.shared.objects.Job;
import com.pelnoro.shared.objects.ListsEx;
import com.pelnoro.shared.objects.LongEx;
import com.pelnoro.shared.objects.OnReadyListener;
import com.pelnoro.shared.objects.URI;
import com.pelnoro.shared.objects.VersionEx;
import com.pelnoro.shared.objects.web.HttpRequest;
import com.pelnoro.shared.objects.web.HttpResponse;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PLNetBenchmarkJob extends Job<PLNetBenchmarkJob>
{
    /**
     * Optional; sent as the "key" query parameter only when non-empty.
     */
    public String key;

    /**
     * Null until prepareQueue has run; it then fills as each download finishes, so callers may see
     * partial results while the job is running.
     */
    public PLDownloadBenchmarkJob.Results getResults()
    {
        return this.results;
    }

    /**
     * Parsed server reply; stays null if the fetch or parse fails, which makes getJobs return an
     * empty list.
     */
    private PLDownloadBenchmarksResponse data;
    /**
     * Expanded benchmark list consumed front to back by runNextDownload; each entry is polled
     * exactly once.
     */
    private ArrayDeque<PLDownloadBenchmarkInfo> queue;
    private PLDownloadBenchmarkJob.Results results;

    /**
     * Shared across all instances; only replaced by a run that reached prepareQueue, so a capped
     * run keeps the previous value.
     */
    private static PLDownloadBenchmarkJob.Results lastKnownResults;

    public static PLDownloadBenchmarkJob.Results getLastKnownResults()
    {
        return lastKnownResults;
    }

    /**
     * Sorts benchmarks by size ascending, expands each into 1 to 3 copies of the same object and
     * flattens the copies. Example: {size 5, repeat 0} and {size 1, repeat 5} become [1, 1, 1, 5].
     * Without data or benchmarks the empty list is returned.
     */
    private List<PLDownloadBenchmarkInfo> getJobs()
    {
        final List<PLDownloadBenchmarkInfo> results = new ArrayList<>();

        if (data != null && data.benchmarks != null)
        {
            return ListsEx.flatten(ListsEx.transform(ListsEx.sorted(data.benchmarks, new Comparator<PLDownloadBenchmarkInfo>()
            {
                @Override
                public int compare(PLDownloadBenchmarkInfo x, PLDownloadBenchmarkInfo y)
                {
                    return LongEx.compare(x.size, y.size);
                }
            }), new Function<PLDownloadBenchmarkInfo, List<PLDownloadBenchmarkInfo>>()
            {
                @Override
                public List<PLDownloadBenchmarkInfo> apply(PLDownloadBenchmarkInfo benchmark)
                {
                    final List<PLDownloadBenchmarkInfo> result = new ArrayList<>();

                    final long repeat = benchmark.repeat;
                    // each benchmark runs between 1 and 3 times
                    final long times = java.lang.Math.min(3L, java.lang.Math.max(1L, repeat));

                    for (int i = 0; i < times; i++)
                    {
                        result.add(benchmark);
                    }

                    return result;
                }
            }));
        }

        return results;
    }

    /**
     * Path appended to PLConfig.getSyncServer() in getURL.
     */
    private static final String BENCHMARKS_URL = "/api/unit/1.0/getBenchmarks.JSON.php";

    /**
     * Builds the benchmark request URL with the unit's identity, type, hash, platform and build
     * number as query parameters.
     */
    public String getURL()
    {
        final Map<String, String> uri = new HashMap<>();
        uri.put("clientMac", PLCredentials.getPelnoRoID());
        uri.put("clientType", UnitTypeConstants.getUnitType().toString());
        uri.put("clientHash", PLCredentials.getClientHash());
        uri.put("clientMilieu", "android");
        uri.put("clientRevision", String.valueOf(VersionEx.getBuildNumber(PackageManagerEx.getVersion())));

        if (!StringUtils.isEmpty(this.key))
        {
            uri.put("key", this.key);
        }

        final String url = PLConfig.getSyncServer() + BENCHMARKS_URL;

        return URI.createURL(url, uri);
    }

    /**
     * Process-wide count of fetches. Checked before it is incremented, so fetches happen while it
     * is 0 through 100, 101 in all.
     */
    private static int executed = 0;

    @Override
    protected void go1()
    {
        // Past the cap no request is made. results is still null, so finishBenchmark leaves
        // lastKnownResults untouched.
        if (executed > 100)
        {
            getExecutor().execute(this::finishBenchmark);
            return;
        }

        executed++;

        final String url = getURL();

        final HttpRequest request = new HttpRequest();
        request.url = url;

        // Blocking GET on the thread that runs go1.
        final String stringResponse = HttpResponse.getBody(request.get());

        try
        {
            // A null or malformed body throws here and is caught below. data then keeps its
            // previous value and the job still reaches finishBenchmark through an empty queue.
            final JSONObject jsonResponse = new JSONObject(stringResponse);
            this.data = new PLDownloadBenchmarksResponse(new JSONObjectEx(jsonResponse));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Every later step runs through the executor rather than by direct call, so each stage
        // starts from a fresh task.
        getExecutor().execute(this::prepareQueue);
    }

    private void prepareQueue()
    {
        this.queue = new ArrayDeque<>(this.getJobs());
        // A fresh Results per run, so results from an earlier run on this instance are not mixed
        // in.
        this.results = new PLDownloadBenchmarkJob.Results();

        getExecutor().execute(this::runNextDownload);
    }

    private void runNextDownload()
    {
        // poll returns null once the queue is empty, which ends the chain.
        final PLDownloadBenchmarkInfo info = this.queue.poll();
        if (info == null)
        {
            getExecutor().execute(this::finishBenchmark);
            return;
        }

        // Only size, downloadURL and maxTime are passed to the download job.
        final PLDownloadBenchmarkJob job = new PLDownloadBenchmarkJob(info.size, info.downloadURL, info.maxTime);
        // The listener is the only thing that advances the queue, so downloads never overlap. A
        // null result, such as from a failed download, is skipped rather than recorded.
        job.OnBusyListeners.add(new OnReadyListener<PLDownloadBenchmarkJob>()
        {
            @Override
            public void onReady(final PLDownloadBenchmarkJob job)
            {
                if (job.result != null)
                {
                    results.add(job.result);
                }

                getExecutor().execute(PLNetBenchmarkJob.this::runNextDownload);
            }
        });
        job.go();
    }

    private void finishBenchmark()
    {
        // Null when the cap path skipped prepareQueue.
        if (this.results != null)
        {
            lastKnownResults = this.results;
        }

        this.onReadyPending();
    }

    /**
     * Parses the top-level reply. status is read first; fileServers and benchmarks are read from
     * the nested "data" object only when their keys exist. A JSONException stops parsing and
     * leaves the remaining fields null.
     */
    public static class PLDownloadBenchmarksResponse
    {
        public PLServerStatusConstants status;
        public PLDownloadBenchmarkInfos benchmarks;
        public FileServers fileServers;

        public PLDownloadBenchmarksResponse(JSONObjectEx json)
        {
            this.onDataJSON(json);
        }

        public void onDataJSON(JSONObjectEx json)
        {
            try
            {
                this.status = PLServerStatusConstants.get(json.getInt("status"));

                if (json.has("data"))
                {
                    final JSONObjectEx data = json.getJSONObject("data");

                    if (data.has("fileServers"))
                    {
                        this.fileServers = new FileServers(data);
                    }

                    if (data.has("benchmarks"))
                    {
                        this.benchmarks = new PLDownloadBenchmarkInfos(data);
                    }
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Receives the "data" object and reads its "benchmarks" array. It clears itself first, so
     * calling onDataJSON again replaces the list rather than appending to it.
     */
    public static class PLDownloadBenchmarkInfos extends ArrayList<PLDownloadBenchmarkInfo>
    {
        PLDownloadBenchmarkInfos(final JSONObjectEx json)
        {
            this.onDataJSON(json);
        }

        public void onDataJSON(JSONObjectEx json)
        {
            try
            {
                this.clear();

                final Collection<JSONObjectEx> items = json.getJSONObjects2("benchmarks");
                if (!CollectionsEx.isEmpty(items))
                {
                    for (JSONObjectEx item : items)
                    {
                        this.add(new PLDownloadBenchmarkInfo(item));
                    }
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fields are read in declaration order. A missing key throws, is caught, and leaves that field
     * and all later ones at 0 or null.
     */
    public static class PLDownloadBenchmarkInfo
    {
        public long size;
        public long repeat;
        public long minTime;
        public long maxTime;
        public long servers;
        public String downloadURL;
        public PLDownloadBenchmarkJob.Result result;

        public PLDownloadBenchmarkInfo(final JSONObjectEx json)
        {
            this.onDataJSON(json);
        }

        public void onDataJSON(JSONObjectEx json)
        {
            try
            {
                this.size = json.getLong("size");
                this.repeat = json.getLong("repeat");
                this.minTime = json.getLong("minTime");
                this.maxTime = json.getLong("maxTime");
                this.servers = json.getLong("servers");
                this.downloadURL = json.getString("downloadURL");
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

    }
}
