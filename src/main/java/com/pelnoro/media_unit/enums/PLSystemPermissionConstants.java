/*
 * Maps permission names to their pelnoro.permission. codes and back through a lookup filled by the
 * static block. Several constant names repeat those in PLSystemIntentConstants, but the codes and
 * the enum type differ, so get never returns an intent constant.
 */
package com.pelnoro.media_unit.enums;

import com.pelnoro.shared.objects.CaseInsenstiveHashMap;

import java.util.EnumSet;
import java.util.Map;

public enum PLSystemPermissionConstants {
    INSTALL("pelnoro.permission.INSTALL"),
    RETURN_DATA("pelnoro.permission.RETURN_DATA"),
    TIME_ADJUSTED("pelnoro.permission.TIME_ADJUSTED"),
    GRANTED_USB_DEVICES("pelnoro.permission.GRANTED_USB_DEVICES"),
    INSTALL_SONY_APK("pelnoro.permission.INSTALL_SONY_APK");

    private static final Map<String, PLSystemPermissionConstants> lookup = new CaseInsenstiveHashMap<>();

    static {
        for (PLSystemPermissionConstants s : EnumSet.allOf(PLSystemPermissionConstants.class))
            lookup.put(s.getCode(), s);
    }

    private final String code;

    PLSystemPermissionConstants(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static PLSystemPermissionConstants get(String code) {
        return lookup.get(code);
    }
}
