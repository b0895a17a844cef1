/*
 * Hands log lines to per-file AsyncWriter objects, one per daily file. All writes and resets run
 * in order on one lazily created background thread shared by every LogWriter. get names the file
 * from the date and extension, reuses a cached writer for that file, and creates a new one only
 * when storage has room for a full file.
 */
package com.pelnoro.media_unit.utils.logs;

import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.utils.PLStorage;
import com.pelnoro.shared.objects.AsyncWriter;
import com.pelnoro.shared.objects.ExecutorsEx;
import com.pelnoro.shared.objects.SimpleDateFormatEx;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.commons.lang3.StringUtils;

public class LogWriter
{
    /**
     * 5 MiB, that is 5,242,880 bytes; used both as the free-space check in get and as the size
     * limit passed to AsyncWriter.
     */
    public static final int MAX_FILE_SIZE = 5 * 1024 * 1024;

    //*------------------------------------------------------*
    //* Instances
    //*------------------------------------------------------*

    private final static Map<File, LogWriter> writers = new HashMap<File, LogWriter>();

    //*------------------------------------------------------*
    //* Constructor
    //*------------------------------------------------------*

    private final AsyncWriter object;

    public LogWriter(AsyncWriter object)
    {
        this.object = object;
    }

    //*------------------------------------------------------*
    //* Variables
    //*------------------------------------------------------*

    private static Executor executor;

    //*------------------------------------------------------*
    //* Accessors
    //*------------------------------------------------------*

    public long length()
    {
        return (this.object.length());
    }

    //*------------------------------------------------------*
    //* Methods
    //*------------------------------------------------------*

    private Executor getExecutor()
    {
        // Static, so all instances queue onto the same thread and lines for different files keep
        // their submission order.
        if (LogWriter.executor == null)
        {
            LogWriter.executor = ExecutorsEx.newSingleThreadExecutor();
        }

        return (LogWriter.executor);
    }

    public void reset()
    {
        this.getExecutor().execute(new Runnable()
        {
            @Override
            public void run()
            {
                LogWriter.this.object.reset();
            }
        });
    }

    public void add(String text)
    {
        if (this.object == null)
        {
            return;
        }

        // Errors from the underlying writer are caught and dropped inside the task, so add never
        // reports a failure to its caller.
        this.getExecutor().execute(() ->
        {
            try
            {
                this.object.add(text);
            }
            catch (Exception ignored)
            {
            }
        });
    }

    public static LogWriter get(PLStorageFolderConstants folder, Date date, String ext)
    {
        // get the io file object
        File file = PLStorage.getFile(folder, SimpleDateFormatEx.format("yyyy-MM-dd", date) + (StringUtils.isEmpty(ext) == true ? "" : ("." + ext)));

        // The name depends on the date, so the first call on a new day yields a new file and a new
        // writer, while earlier writers stay in the map.
        LogWriter writer = LogWriter.writers.get(file);
        // Returns null when no writer is cached and less than MAX_FILE_SIZE is free, so callers
        // must check for null, as PLLog.writeLog does.
        if ((writer == null) && (PLStorage.isSizeAvailable((long) LogWriter.MAX_FILE_SIZE) == true))
        {
            writer = new LogWriter(AsyncWriter.get(file, AsyncWriter.getLogHeader(folder, date), (long) LogWriter.MAX_FILE_SIZE));

            LogWriter.writers.put(file, writer);
        }

        return (writer);
    }
}
