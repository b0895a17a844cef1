/*
 * Decides whether a log message should be ignored by checking it, case-insensitively, against
 * patterns read once from the logignore.txt asset, one pattern per line.
 */
package com.pelnoro.media_unit.utils.logs;

import com.pelnoro.shared.objects.AssetsEx;
import com.pelnoro.shared.objects.ListsEx;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class LogIgnore
{
    ////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////

    //*------------------------------------------------------*
    //* Methods
    //*------------------------------------------------------*

    private static void load()
    {
        // Splits the asset text on newlines and trims each line; this runs on the first contains
        // call with a non-empty message, and the result is kept for all later calls.
        ignores = ListsEx.trim(
                ListsEx.of(
                        StringUtils.split(AssetsEx.getString("logignore.txt"), "\n")));
    }

    private static List<String> ignores;

    public static boolean contains(String message)
    {
        if (StringUtils.isEmpty(message) == true)
        {
            return false;
        }

        if (ignores == null)
        {
            load();
        }

        for (String s : ignores)
        {
            // A pattern matches anywhere in the message, so "timeout" also matches "Socket
            // Timeout".
            if (StringUtils.containsIgnoreCase(message, s) == true)
            {
                return true;
            }
        }

        return false;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////
}
