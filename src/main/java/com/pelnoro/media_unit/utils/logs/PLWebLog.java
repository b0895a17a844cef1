/*
 * A web log that starts disabled: isEnabled reports the enabled flag, which enable() and disable()
 * switch on the instance from PLLog.getInstance, and writers always use WEB_LOG.
 */
package com.pelnoro.media_unit.utils.logs;

import com.pelnoro.media_unit.enums.PLStorageFolderConstants;

public class PLWebLog extends PLLog {

    protected boolean enabled = false ;

    PLWebLog() {
        entries = null ;
        lastEntryOfKind = null;
    }

    @Override
    protected boolean isEnabled() {
        return enabled ;
    }

    /**
     * Looks up or creates the shared instance, so enabling works before the log is first used.
     */
    public static void enable() {
        ((PLWebLog)getInstance(PLWebLog.class)).enabled = true ;
    }

    public static void disable() {
        ((PLWebLog)getInstance(PLWebLog.class)).enabled = false ;
    }

    @Override
    public LogWriter getWriter(PLStorageFolderConstants constant) {
        return super.getWriter(PLStorageFolderConstants.WEB_LOG);
    }
}
