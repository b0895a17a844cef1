/*
 * Lists three request kinds for crop pages. get matches a name ignoring case, so "post" gives
 * POST, and it returns null for unknown or null names.
 */
package com.pelnoro.media_unit.objects;

import org.apache.commons.lang3.StringUtils;

public enum HtmlCropPageMethod {
    GET,
    POST,
    WEBPAGE;

    public static HtmlCropPageMethod get(String sName) {
        for (HtmlCropPageMethod item : values())
            if (StringUtils.equalsIgnoreCase(sName, item.name()))
                return item;
        return null;
    }
}
