/*
 * Ties each extra key to its string code and resolves codes back to constants. The static block
 * puts every constant into lookup under its code, and get reads that map, so a newly added
 * constant is registered automatically.
 */
package com.pelnoro.media_unit.enums;

import com.pelnoro.shared.objects.CaseInsenstiveHashMap;

import java.util.EnumSet;
import java.util.Map;

public enum PLSystemExtraConstants {
    FORCED("forced"),
    USE_STATIC_IP("USE_STATIC_IP"),
    STATIC_IP("STATIC_IP"),
    STATIC_NETMASK("STATIC_NETMASK"),
    STATIC_GATEWAY("STATIC_GATEWAY"),
    STATIC_DNS1("STATIC_DNS1"),
    STATIC_DNS2("STATIC_DNS2"),

    /**
     * These codes carry the pelnoro.intent.extra prefix, while those above and below are bare
     * keys, so get needs the exact form stored here.
     */
    SETTINGS_KEY("pelnoro.intent.extra.SETTINGS_KEY"),
    SETTINGS_VALUE("pelnoro.intent.extra.SETTINGS_VALUE"),
    INSTALL_PACKAGE_URI("pelnoro.intent.extra.PACKAGE_URI"),
    INSTALLING_PACKAGE("pelnoro.intent.extra.INSTALLING_PACKAGE"),
    REPLACE_EXISTING("pelnoro.intent.extra.REPLACE_EXISTING"),
    SHELL_COMMAND("pelnoro.intent.extra.SHELL_COMMAND"),
    TIMEZONE("pelnoro.intent.extra.TIMEZONE"),
    SCREEN_ORIENTATION("pelnoro.intent.extra.SCREEN_ORIENTATION"),
    SYSTEM_COMMAND("pelnoro.intent.extra.SYSTEM_COMMAND"),

    COPY_FILE_SOURCE("source"),
    COPY_FILE_TARGET("target"),

    HEALTHSTATUS("HEALTHSTATUS"),
    PATH("path"),
    DATA("data"),
    CHECKSUM("checksum"),
    INSTALL("install"),
    DISPLAY_WIDTH("width"),
    DISPLAY_HEIGHT("height"),
    DISPLAY_DENSITY("density"),
    TIMESTAMP("pelnoro.intent.extra.TIMESTAMP"),
    SENDER("pelnoro.intent.extra.SENDER"),
    SENDER_CLASS("pelnoro.intent.extra.SENDER_CLASS"),
    UUID("pelnoro.intent.extra.UUID");

    /**
     * Filled once at class initialisation and only read afterwards. No two codes match, even
     * ignoring case, so no entry overwrites another.
     */
    private static final Map<String, PLSystemExtraConstants> lookup = new CaseInsenstiveHashMap<>();

    static {
        for (PLSystemExtraConstants s : EnumSet.allOf(PLSystemExtraConstants.class))
            lookup.put(s.getCode(), s);
    }

    private final String code;

    PLSystemExtraConstants(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * There is no fallback constant, so a code outside the list gets whatever the map returns for
     * a missing key.
     */
    public static PLSystemExtraConstants get(String code) {
        return lookup.get(code);
    }
}
