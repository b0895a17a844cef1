package com.pelnoro.media_unit.utils.logs;

import android.util.Log;

import com.pelnoro.media_unit.objects.PLConfig;

import org.apache.commons.lang3.StringUtils;

public class DebugLog
{
    // wrapper for Log.d, active only in verbose mode
    public static void d(String tag, String msg)
    {
        // Null or empty tag or message is dropped silently, even in verbose mode, because this
        // check comes before the verbose check.
        if ((StringUtils.isEmpty(msg) == false) && (StringUtils.isEmpty(tag) == false))
        {
            if (PLConfig.isVerbose())
            {
                Log.d(tag, msg);
            }
        }
    }

    // wrapper for Log.w, active only in verbose mode
    public static void w(String tag, String msg)
    {
        if ((StringUtils.isEmpty(msg) == false) && (StringUtils.isEmpty(tag) == false))
        {
            if (PLConfig.isVerbose())
            {
                Log.w(tag, msg);
            }
        }
    }

    // wrapper for Log.e, active only in verbose mode
    public static void e(String tag, String msg)
    {
        if ((StringUtils.isEmpty(msg) == false) && (StringUtils.isEmpty(tag) == false))
        {
            if (PLConfig.isVerbose())
            {
                Log.e(tag, msg);
            }
        }
    }
}
