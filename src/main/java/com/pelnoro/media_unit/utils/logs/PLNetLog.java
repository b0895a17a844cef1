/*
 * Turns HTTP response statistics into NETREQUEST lines in the network log folder. onStartup
 * registers a listener that queues the body length, response time and host of each response with a
 * body onto the log executor. add buffers these values and arranges one save at a time after
 * SAVE_INTERVAL. save writes each buffered item as a log entry and empties the buffer. The
 * constructor nulls the lists that PLLog.addNow would fill, so entries skip the in-memory history.
 */
package com.pelnoro.media_unit.utils.logs;

import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.shared.objects.ThreadEx;
import com.pelnoro.shared.objects.URI;
import com.pelnoro.shared.objects.web.HttpRequest;
import com.pelnoro.shared.objects.web.HttpResponse;
import com.pelnoro.shared.objects.web.HttpUtils;
import com.pelnoro.shared.objects.web.OnResponseListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PLNetLog extends PLLog
{
    // network usage of a single response, kept until the next save
    private static class Entry
    {
        long time;
        long length;
        String host;

        Entry(String host)
        {
            this.time = 0;
            this.length = 0;
            this.host = host;
        }
    }

    PLNetLog()
    {
        // With both set to null, addNow skips deduplication and the recent-entry queue, so entries
        // only reach the log file and the listeners.
        this.entries = null;
        this.lastEntryOfKind = null;
    }

    //*------------------------------------------------------*
    //* Constants
    //*------------------------------------------------------*

    private static final int SAVE_INTERVAL = 1000 * 60; // milliseconds

    //*------------------------------------------------------*
    //* Variables
    //*------------------------------------------------------*

    private boolean isPendingSave = false;
    private List<Entry> items = new ArrayList<PLNetLog.Entry>();

    //*------------------------------------------------------*
    //* Accessors
    //*------------------------------------------------------*

    @Override
    public LogWriter getWriter(PLStorageFolderConstants folder)
    {
        // Every folder, the error-log folder included, is redirected here; NETREQUEST entries are
        // not written to the error log anyway, since only ERROR kinds are.
        return (super.getWriter(PLStorageFolderConstants.NET_LOGS));
    }

    //*------------------------------------------------------*
    //* Methods
    //*------------------------------------------------------*

    @Override
    public void onStartup()
    {
        HttpUtils.OnResponseListeners.add(new OnResponseListener()
        {
            @Override
            public void onResponse(HttpRequest request, HttpResponse response)
            {
                try
                {
                    long length = response != null ? response.getBodyLength() : 0;
                    long time = response != null ? response.responseTime : 0;

                    // Responses with an empty body, and null responses, are not recorded.
                    if (length > 0)
                    {
                        final String host = URI.getHost(request.getOriginalUrl());

                        PLNetLog.this.getExecutor().execute(() ->
                                PLNetLog.this.add(length, time, host));
                    }
                }
                catch (Exception ignored)
                {
                }
            }
        });
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////

    private void add(long length, long time, String host)
    {
        // Each response gets its own item; items for the same host are not merged, so save writes
        // one line per response.
        Entry target = new Entry(host);

        this.items.add(target);

        target.length += length;
        target.time += time;

        // isPendingSave lets only one save be scheduled at a time, and responses that arrive
        // before it runs join the same batch. add is called from the executor and save is handed
        // to that same executor together with the 60,000 ms interval.
        if (this.isPendingSave == false)
        {
            this.isPendingSave = true;

            ThreadEx.runOnExecutor(this.getExecutor(),
                    this::save, PLNetLog.SAVE_INTERVAL);
        }
    }

    private void save()
    {
        for (Entry entry : this.items)
        {
            // A length of 2048 and a time of 130 produce the message "2048 130 " followed by the
            // host; the entry then goes through PLLog.add, which queues it again.
            this.add(new PLLog.Entry(
                    PLLog.EntryKind.NETREQUEST,
                    String.format(Locale.ENGLISH, "%d %d %s",
                            entry.length, entry.time, entry.host)));
        }

        this.items.clear();

        // Reset after the batch is written, so the next response schedules a new save.
        this.isPendingSave = false;
    }
}
