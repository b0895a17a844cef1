/*
 * Keeps a capped in-memory list of recent log entries and appends each entry to daily log files.
 * The static d, w and e helpers pass messages to the default instance, and add queues them onto
 * one shared single-thread executor. There addNow caps the message, numbers it with a global
 * counter, merges a repeat of the previous message of the same kind, writes it through LogWriter,
 * notifies listeners and trims the queue. Subclasses obtained through getInstance(Class) redirect
 * their writers and may drop the in-memory lists. getLatest builds a Snapshot of recent entries
 * plus sync issues, and purgeHistory and clearHistory remove log files.
 */
package com.pelnoro.media_unit.utils.logs;

import com.pelnoro.media_unit.R;
import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.interfaces.OnLogListeners;
import com.pelnoro.media_unit.objects.PLItemBase;
import com.pelnoro.media_unit.objects.PLResponse;
import com.pelnoro.media_unit.objects.PLSyncJob;
import com.pelnoro.media_unit.utils.NTPDate;
import com.pelnoro.media_unit.utils.PLStorage;
import com.pelnoro.shared.objects.CollectionsEx;
import com.pelnoro.shared.objects.ExecutorsEx;
import com.pelnoro.shared.objects.ListsEx;
import com.pelnoro.shared.objects.OnChangedListeners;
import com.pelnoro.shared.objects.Predicate;
import com.pelnoro.shared.objects.ResourcesEx;
import com.pelnoro.shared.objects.SimpleDateFormatEx;
import com.pelnoro.shared.objects.StringEx;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PLLog
{
    private static final String TAG = "PLLog";

    //*------------------------------------------------------*
    //* Consts
    //*------------------------------------------------------*

    private static final int MAX_ENTRIES = 50;
    /**
     * Messages longer than this are cut in addNow before deduplication and writing, while
     * MAX_ENTRIES bounds how many entries the in-memory queue keeps.
     */
    private static final int MAX_ENTRY_LENGTH = 150;

    //*------------------------------------------------------*
    //* Instances
    //*------------------------------------------------------*

    protected static PLLog instance;
    /**
     * Cache for getInstance(Class), keyed by the requested type.
     */
    private static Map<Class, PLLog> instances = new HashMap<Class, PLLog>();

    /**
     * Incremented for every entry passed to addNow on any instance, so indices are unique and
     * increasing across all logs; getEntries(kind, fromIndex) relies on this ordering.
     */
    public static long counter;

    //*------------------------------------------------------*
    //* Normalize implementation
    //*------------------------------------------------------*

    public static String getLogDate(String name)
    {
        // Takes the part after the first underscore and drops the extension, so "prefix_NAME.log"
        // gives "NAME"; without an underscore indexOf gives -1, the substring starts at 0 and the
        // whole name is used.
        return (StringEx.getAbsolutePathWithoutExtension(name.substring(name.indexOf("_") + 1)));
    }

    public static String getLogDate(File file)
    {
        // Strips the file name's extension first, then applies the name rule above.
        return (PLLog.getLogDate(StringEx.getAbsolutePathWithoutExtension(file.getName())));
    }

    public LogWriter getWriter(PLStorageFolderConstants folder)
    {
        // Today's file with the log extension in the given folder; subclasses override this to
        // redirect output, and null comes back when storage has no room for a new file.
        return (LogWriter.get(folder, new Date(), "log"));
    }

    /**
     * One log record; most fields are filled only for particular kinds, such as the network fields
     * that getMessage reads.
     */
    public static class Entry
    {
        /**
         * Network timing data used by getMessage: duration is ended minus started, and the first
         * value in states is shown in parentheses.
         */
        public static class Timings
        {
            public NTPDate started;
            public NTPDate ended;
            public List<Integer> states = new ArrayList<Integer>();
        }

        public long index;
        public NTPDate date;
        public Timings timings;

        public EntryKind kind;
        public String message;

        public String dateFormat;
        public Exception exception;
        public String description;

        public long read;
        public long write;

        /**
         * Byte size used by network messages and by the size limit in getLatest; it stays 0 unless
         * the caller sets it.
         */
        public long size;
        /**
         * Number of times an identical message of the same kind was merged into this entry by
         * addNow.
         */
        public long count;

        public int status;
        public String requestURL;
        public String name;
        public String raw;
        /**
         * Renders the exception's stack trace once and caches it in description, so later calls
         * return the same text; returns null when neither is set.
         */
        public String getDescription()
        {
            // build the description if missing and a dump exists
            if ((this.description == null) && (this.exception != null))
            {
                StringWriter stringWriter = new StringWriter();
                PrintWriter printWriter = new PrintWriter(stringWriter);
                this.exception.printStackTrace(printWriter);
                this.description = stringWriter.toString();
            }

            return (this.description);
        }
        /**
         * Only this constructor creates timings and sets its start to the entry date, which
         * getMessage needs for NETWORK entries.
         */
        public Entry(EntryKind kind)
        {
            this.kind = kind;
            this.timings = new Timings();
            // The entry date is taken when the entry is built, not when addNow later processes it
            // on the executor.
            this.date = new NTPDate();
            this.timings.started = this.date;
        }

        public Entry(EntryKind kind, String message)
        {
            this(kind, message, null);
        }

        /**
         * Keeps raw as the full message, since addNow may later shorten message to
         * MAX_ENTRY_LENGTH.
         */
        public Entry(EntryKind kind, String message, Exception exception)
        {
            this.exception = exception;
            this.date = new NTPDate();
            this.message = message;
            this.raw = message;

            this.kind = kind;
        }

        @Override
        public String toString()
        {
            // Produces the file line: the date, a tab, the message, then the exception's text on
            // its own line when it has any; a missing date prints a fixed placeholder.
            StringBuilder sb = new StringBuilder();

            if (this.date == null)
            {
                sb.append("xxxx-xx-xx xx:xx:xx.xxx");
            }
            else if (StringUtils.isEmpty(this.dateFormat) == false)
            {
                sb.append(SimpleDateFormatEx.format(this.dateFormat, this.date));
            }
            else
            {
                sb.append(SimpleDateFormatEx.format("yyyy-MM-dd HH:mm:ss.SSS", this.date));
            }

            sb.append("\t");
            sb.append(this.message);

            // append the exception (if any)
            if ((this.exception != null) && (StringUtils.isEmpty(this.exception.toString()) == false))
            {
                sb.append("\n");
                sb.append(this.exception.toString());
            }

            return (sb.toString());
        }

        public JSONObject toJSON()
        {
            JSONObject o = new JSONObject();

            try
            {
                // Puts the NTPDate object itself under date and the exception's toString text
                // under exception; a failing put is printed and the partly filled object is still
                // returned.
                o.put("date", this.date);
                o.put("message", this.message);
                if (this.exception != null)
                {
                    o.put("exception", this.exception.toString());
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            return (o);
        }

        public String getMessage()
        {
            // Only NETWORK entries without a message are summarized; every other entry returns
            // message as is.
            if ((StringUtils.isEmpty(this.message) == true) && (this.kind == EntryKind.NETWORK))
            {
                // build the message from available data
                final int status = this.status;

                // Duration is the difference of the elapsed times of the end and start stamps, so
                // timings.ended must be set before this runs.
                long duration
                        = this.timings.ended.getElapsedTime()
                        - this.timings.started.getElapsedTime();

                String target
                    = StringUtils.isEmpty(this.name) == false ? String.format("%s request", this.name) : this.requestURL;

                String size
                    = this.size > 0 ? PLStorage.formatFileSize(this.size, " ") : "empty";

                if (CollectionsEx.isEmpty(this.timings.states) == false)
                {
                    long dns
                        = CollectionsEx.isEmpty(this.timings.states) == false ? this.timings.states.get(0).intValue() : 0;

                    // For example status 200, size 0 and a 120 ms duration with name "X" give
                    // "Network 200 with empty data after 120 ms for X request"; when states is not
                    // empty, its first value is added in parentheses after the duration.
                    return (String.format(Locale.ENGLISH, "Network %d with %s data after %d ms (%d ms) for %s", status, size, duration, dns, target));
                }
                else
                {
                    return (String.format(Locale.ENGLISH, "Network %d with %s data after %d ms for %s", status, size, duration, target));
                }
            }
            else
            {
                return (this.message);
            }
        }
    }

    //*------------------------------------------------------*
    //* Variables
    //*------------------------------------------------------*

    private static final Executor logExecutor = ExecutorsEx.newSingleThreadExecutor();

    /**
     * Checked through isEnabled in add; when false, entries are dropped before they are queued.
     */
    protected boolean enabled = true;

    public OnChangedListeners<PLLog> OnChangedListenersUI
            = new OnChangedListeners<PLLog>(true);
    public OnLogListeners<Entry> OnLogListeners
            = new OnLogListeners<Entry>(false);

    /**
     * Last entry seen for each kind, used by addNow to merge consecutive repeats; subclasses may
     * set it to null to turn merging off.
     */
    protected Map<EntryKind, Entry> lastEntryOfKind = new HashMap<EntryKind, Entry>();

    /**
     * Recent entries, oldest first, trimmed to MAX_ENTRIES after each add; null in subclasses that
     * keep no in-memory history.
     */
    protected ConcurrentLinkedQueue<Entry> entries
            = new ConcurrentLinkedQueue<PLLog.Entry>();

    //*------------------------------------------------------*
    //* Methods
    //*------------------------------------------------------*

    public static PLLog getInstance()
    {
        // Created lazily on first use and shared by the static d, w and e helpers.
        if (PLLog.instance == null)
        {
            PLLog.instance = new PLLog();
        }

        return (PLLog.instance);
    }

    public static PLLog getInstance(Class type)
    {
        PLLog instance = PLLog.instances.get(type);
        if (instance == null)
        {
            // Known subclasses get their own instance, and any other type, PLLog.class included,
            // maps to the default instance; each result is cached, so later calls return the same
            // object.
            if (type == PLNetLog.class)
            {
                instance = new PLNetLog();
            }
            else if (type == PLPlayLog.class)
            {
                instance = new PLPlayLog();
            }
            else if (type == PLTrackingLog.class)
            {
                instance = new PLTrackingLog();
            }
            else if (type == PLWebLog.class)
            {
                instance = new PLWebLog();
            }
            else
            {
                instance = PLLog.getInstance();
            }

            PLLog.instances.put(type, instance);
        }

        return (instance);
    }

    /**
     * Lifecycle hooks that do nothing here; PLNetLog uses onStartup to register its response
     * listener.
     */
    public void onStartup()
    {
    }

    public void onPause()
    {
    }

    public void onResume()
    {
    }

    private void add(EntryKind kind, String message)
    {
        this.add(kind, message, null);
    }

    private void add(EntryKind kind, String message, Exception exception)
    {
        this.add(new Entry(kind, message, exception));
    }

    public void add(Entry data)
    {
        // Processing happens later on the executor, so the caller never waits for file or listener
        // work, and any exception from addNow is dropped.
        if (this.isEnabled() == false)
        {
            return;
        }

        this.getExecutor().execute(() ->
        {
            try
            {
                this.addNow(data);
            }
            catch (Exception e)
            {
            }
        });
    }

    /**
     * Every instance shares one single-thread executor, so entries from all logs are processed one
     * at a time in submission order.
     */
    protected Executor getExecutor()
    {
        return (PLLog.logExecutor);
    }

    public void addNow(Entry data)
    {
        // cap the entry size
        if (StringUtils.length(data.message) > MAX_ENTRY_LENGTH)
        {
            // Capping comes first, so duplicates are detected on the capped text: two messages
            // that differ only after 150 characters count as repeats.
            data.message = StringEx.capToLength(data.message, MAX_ENTRY_LENGTH);
        }

        // create a new index for the log
        data.index = ++PLLog.counter;

        // check if same as last
        if (this.lastEntryOfKind != null)
        {
            Entry e = this.lastEntryOfKind.get(data.kind);
            // A repeat of the previous message of the same kind, compared ignoring case, replaces
            // it: the old entry leaves the queue, listeners hear of its removal and its count
            // carries over. The first repeat gets count 1 because the original starts at 0, the
            // next repeat gets 2, and so on.
            if ((e != null) && (StringEx.compareIgnoreCase(e.message, data.message) == 0))
            {
                // remove the original
                if (this.entries != null)
                {
                    // remove the last entry and add the new instead
                    this.entries.remove(e);
                }
                OnLogListeners.onEntryRemoved(e);

                // update the count for the new
                data.count = Math.max(1, e.count + 1);
            }

            // Stored even when no repeat was found, so the next entry of this kind is compared
            // with this one.
            this.lastEntryOfKind.put(data.kind, data);
        }

        if (this.entries != null)
        {
            this.entries.add(data);
        }

        // write to log
        this.writeLog(this.getWriter(PLStorageFolderConstants.LOGS), data);

        // write error to log
        if (data.kind == EntryKind.ERROR)
        {
            // ERROR entries are written a second time into the separate error-log folder.
            this.writeLog(this.getWriter(PLStorageFolderConstants.ERROR_LOGS), data);
        }

        // publish entry added
        OnLogListeners.onEntryAdded(data);

        // maintain's entries count
        if (this.entries != null)
        {
            // poll removes from the head, so the oldest entries go first; with 51 entries, one is
            // dropped.
            while (this.entries.size() > PLLog.MAX_ENTRIES)
            {
                this.entries.poll();
            }
        }

        // The UI listener is notified after trimming, so it sees the final queue.
        OnChangedListenersUI.onChanged(this);
    }

    protected void writeLog(LogWriter writer, Entry data)
    {
        // writer is null when storage had no room for a new file, and the line is then not
        // written.
        if (writer != null)
        {
            writer.add(data.toString());
        }
    }

    public enum EntryKind
    {
        VERBOSE,
        DEBUG,
        INFO,
        ERROR,
        WARN,
        NETWORK,
        PLAY,
        NETREQUEST,
        TRACKING,
        WEB;

        public EntryKind next()
        {
            // Returns null past either end, so WEB.next() and VERBOSE.previous() both give null.
            return (this.ordinal() < EntryKind.values().length - 1) ? EntryKind.values()[this.ordinal() + 1] : null;
        }

        public EntryKind previous()
        {
            return (this.ordinal() > 0) ? EntryKind.values()[this.ordinal() - 1] : null;
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////

    public static class Snapshot
    {
        //*------------------------------------------------------*
        //* Variables
        //*------------------------------------------------------*

        List<Entry> entries;

        //*------------------------------------------------------*
        //* Methods
        //*------------------------------------------------------*

        public void add(List<String> messages)
        {
            // Joins the messages with newlines into a single WARN entry; entries must be a list
            // that accepts additions.
            this.entries.add(new PLLog.Entry(EntryKind.WARN, StringUtils.join(messages, "\n")));
        }

        public static boolean isEqual(Snapshot p1, Snapshot p2)
        {
            // The same object or two nulls count as equal, and exactly one null counts as unequal.
            if (p1 == p2)
            {
                return (true);
            }
            else if ((p1 == null) != (p2 == null))
            {
                return (false);
            }

            // Sizes are checked first. The message comparison below uses a set, so it ignores
            // order and repetition, and lists of equal length holding the same distinct messages
            // compare equal.
            if (ListsEx.size(p1.entries) != ListsEx.size(p2.entries))
            {
                return (false);
            }

            // compare the entry messages regardless of order
            Set<String> messages = new HashSet<String>();
            for (Entry e1 : p1.entries)
            {
                messages.add(e1.getMessage());
            }

            for (Entry e2 : p2.entries)
            {
                if (messages.contains(e2.getMessage()) == false)
                {
                    return (false);
                }
            }

            return (true);
        }

        public String toStringValue(int capLengthPerEntry)
        {
            try
            {
                // Returns null when the JSON cannot be built or turned into text.
                return (toJsonValue(capLengthPerEntry).toString());
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                return null;
            }
        }

        public JSONObject toJsonValue(int capLengthPerEntry)
        {
            try
            {
                JSONObject dataEntry = new JSONObject();
                dataEntry.put("data", new JSONObject());

                JSONArray traceArray = new JSONArray();
                for (Entry e : entries)
                {
                    JSONObject traceObject = new JSONObject();
                    // Each entry's message and stack-trace description are cut to
                    // capLengthPerEntry with a " ... (capped)" marker, and the timestamp is the
                    // entry date's getTime divided by 1000.
                    traceObject.put("message", StringEx.capToLength(e.message, capLengthPerEntry, " ... (capped)"));
                    traceObject.put("timestamp", String.valueOf(e.date.getTime() / 1000));
                    traceObject.put("description", StringEx.capToLength(e.getDescription(), capLengthPerEntry, " ... (capped)"));
                    traceArray.put(traceObject);
                }

                return (dataEntry);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                return (null);
            }
        }

        //*------------------------------------------------------*
        //* Constructor
        //*------------------------------------------------------*

        public Snapshot(List<Entry> entries)
        {
            this.entries = entries;
        }
    }

    //*------------------------------------------------------*
    //* Methods
    //*------------------------------------------------------*

    public List<Entry> getEntries()
    {
        // Returns a copy, so callers can iterate over it while new entries are added on the
        // executor.
        return (new ArrayList<Entry>(this.entries));
    }

    public List<Entry> getEntries(EntryKind kind, long fromIndex)
    {
        return (ListsEx.filter(this.entries, new Predicate<Entry>()
        {
            @Override
            public boolean apply(Entry data)
            {
                // fromIndex is inclusive, so passing the last seen index plus one returns only
                // newer entries of that kind.
                return (data.kind == kind)
                        && (data.index >= fromIndex);
            }
        }));
    }

    public List<Entry> getEntries(EnumSet kinds)
    {
        return (ListsEx.filter(this.entries, new Predicate<Entry>()
        {
            @Override
            public boolean apply(Entry data)
            {
                return (kinds.contains(data.kind));
            }
        }));
    }

    public static void e(Exception ex)
    {
        // Logs an ERROR without a message; toString shows the exception's text on the line after
        // it.
        PLLog.getInstance().add(EntryKind.ERROR, null, ex);
    }

    public static void e(String message)
    {
        PLLog.getInstance().add(EntryKind.ERROR, message);
    }

    public static void d(String tag, String message)
    {
        // Joins tag and message with a space; the result is never empty, so d(String) keeps it
        // even when message is empty.
        PLLog.d(String.format("%s %s", tag, message));
    }

    public static void d(String message)
    {
        if (StringUtils.isEmpty(message))
        {
            return;
        }

        // Debug messages are stored as VERBOSE entries.
        PLLog.getInstance().add(EntryKind.VERBOSE, message);
    }

    public static void w(String message)
    {
        if (StringUtils.isEmpty(message))
        {
            return;
        }

        PLLog.getInstance().add(EntryKind.WARN, message);
    }

    public String getLatestErrorsAsText()
    {
        return (StringUtils.trim(StringUtils.join(
                this.getLatestAsText(EnumSet.of(EntryKind.ERROR)) + "\n")));
    }

    public String getLatestAsText(EnumSet kinds)
    {
        // Each entry's toString line, joined by newlines and trimmed.
        return (StringUtils.trim(StringUtils.join(this.getEntries(kinds), "\n")));
    }

    public Snapshot getLatestErrors(
            int maxEntries, int maxSize)
    {
        return (this.getLatest(
                EnumSet.of(EntryKind.ERROR),
                maxEntries, maxSize));
    }

    public Snapshot getLatest(
            EnumSet<EntryKind> kinds,
            int maxEntries, int maxSize)
    {
        try
        {
            List<Entry> list = new ArrayList<Entry>();

            long count = 0;
            long size = 0;

            // current log entries of the requested kinds
            List<Entry> onTheSpotList = this.getEntries(kinds);

            // Entries are copied until count reaches maxEntries or the summed entry size reaches
            // maxSize. Reaching a limit adds one WARN note naming it, so the list may hold one
            // more item than maxEntries.
            if (ListsEx.isEmpty(onTheSpotList) == false)
            {
                for (Entry entry : onTheSpotList)
                {
                    if (count >= maxEntries)
                    {
                        list.add(new PLLog.Entry(EntryKind.WARN, "Truncated due to count requirements"));
                        break;
                    }
                    else if (size >= maxSize)
                    {
                        list.add(new PLLog.Entry(EntryKind.WARN, "Truncated due to size requirements"));
                        break;
                    }

                    list.add(entry);

                    // Entry size is 0 unless set on the entry, so the size limit only advances for
                    // entries that carry a size.
                    size += entry.size;
                    count++;
                }
            }

            // recorded issues
            PLResponse lastResponse = PLSyncJob.getLastSavedData();
            // Issues from the last saved sync response are appended under the same running count
            // and size, so a limit already reached above stops this loop at its first issue with a
            // second note.
            if (lastResponse != null)
            {
                Map<PLItemBase, List<String>> issues = lastResponse.getIssues();
                issuesLoop:
                for (PLItemBase item : issues.keySet())
                {
                    List<String> itemIssues = issues.get(item);
                    if (ListsEx.isEmpty(itemIssues) == false)
                    {
                        for (String itemIssue : itemIssues)
                        {
                            EntryKind kind = EntryKind.WARN;
                            // Each issue becomes a WARN line such as "Issue : 12 : text", built
                            // from the item id and the issue text.
                            String message
                                = String.format(Locale.ENGLISH, "Issue : %d : %s",
                                        item.id, itemIssue);

                            Entry entry = new PLLog.Entry(kind, message);

                            if (count >= maxEntries)
                            {
                                list.add(new PLLog.Entry(EntryKind.WARN, "Truncated due to count requirements"));
                                // The labeled break leaves both the issue loop and the item loop.
                                break issuesLoop;
                            }
                            else if (size >= maxSize)
                            {
                                list.add(new PLLog.Entry(EntryKind.WARN, "Truncated due to size requirements"));
                                break issuesLoop;
                            }

                            list.add(entry);

                            size += entry.size;
                            count++;

                        }
                    }
                }
            }
            else
            {
                // Without saved sync data, a single placeholder issue with id 0 and the
                // HealthErrorNoData string is added, and it is not subject to the limits.
                EntryKind kind = EntryKind.WARN;
                String message
                        = String.format(Locale.ENGLISH, "Issue : %d : %s", 0,
                        ResourcesEx.getString(R.string.HealthErrorNoData));

                Entry entry = new PLLog.Entry(kind, message);

                list.add(entry);

                size += entry.size;
                count++;
            }

            return (new Snapshot(list));
        }
        catch (Exception ex)
        {
            // Any failure while collecting returns null instead of a partial snapshot.
            ex.printStackTrace();
            return (null);
        }
    }

    public void clear()
    {
        // Only the in-memory queue is emptied; files on disk remain.
        if (this.entries != null)
        {
            this.entries.clear();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////

    public static void clearHistory()
    {
        // Deletes the files of every log folder, independent of any instance's in-memory entries.
        PLStorage.deleteFiles(PLStorageFolderConstants.anyLog());
    }

    public static void purgeHistory(final int days)
    {
        PLStorage.deleteFiles(
                ListsEx.filter(PLStorage.getFiles(PLStorageFolderConstants.anyLog()),
                        new Predicate<File>()
                {
                    @Override
                    public boolean apply(File o)
                    {
                        try
                        {
                            // Files without an extension are always selected for deletion.
                            if(StringUtils.isEmpty(StringEx.getExtension(o)) == true)
                            {
                                // delete all files that do not even have extensions
                                return (true);
                            }

                            // The date comes from the file name after the first underscore; a date
                            // that cannot be parsed also marks the file for deletion.
                            Date date = SimpleDateFormatEx.parse(
                                    "yyyy-MM-dd", PLLog.getLogDate(o));

                            if (date == null)
                            {
                                // delete the unkown gibberish
                                return (true);
                            }

                            // Whole days since that date, rounded down: with days = 7, a file
                            // dated 7.5 days ago gives 7 and is deleted, while one dated 6.9 days
                            // ago gives 6 and is kept.
                            long daysDiff
                                    = (((new Date()).getTime() - date.getTime()) / (1000 * 60 * 60 * 24));

                            return (daysDiff >= days);
                        }
                        catch (Exception ignored)
                        {
                        }

                        // A file whose check throws is kept.
                        return (false);
                    }
                }));
    }

    //*------------------------------------------------------*
    //* Methods
    //*------------------------------------------------------*

    public static File get(PLStorageFolderConstants folder, Date date, String ext)
    {
        // Uses the same yyyy-MM-dd name as LogWriter.get, so it finds the file that the writer for
        // that date appends to.
        return (PLLog.get(folder,
                SimpleDateFormatEx.format("yyyy-MM-dd", date), ext));
    }

    public static File get(PLStorageFolderConstants folder, String name, String ext)
    {
        File file;

        file = PLStorage.getFile(folder, name + (StringUtils.isEmpty(ext) == true ? "" : ("." + ext)));

        return (file);
    }

    protected boolean isEnabled()
    {
        // Subclasses can override this to switch logging off.
        return (this.enabled);
    }
}
