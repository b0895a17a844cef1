/*
 * Maps each system intent action to its string code and back. The static block registers every
 * constant in lookup under its code when the class initialises, and get resolves an incoming
 * action string through that map. Unlike PLUpdateAppPackageType, there is no fallback constant, so
 * callers must handle an unmatched action themselves.
 */
package com.pelnoro.media_unit.enums;

import com.pelnoro.shared.objects.CaseInsenstiveHashMap;

import java.util.EnumSet;
import java.util.Map;

public enum PLSystemIntentConstants {
    /**
     * Most codes are pelnoro.intent. plus the constant name, but several deviate, so never build a
     * code from name(); use getCode().
     */
    WAKE_UP("pelnoro.intent.WAKE_UP"),
    KEEP_ALIVE("pelnoro.intent.KEEP_ALIVE"),
    RESET_DISPLAY_SCALE("pelnoro.intent.RESET_DISPLAY_SCALE"),
    /**
     * These two use the pelnoro.intent.action. prefix and share their suffixes with codes in
     * PLSystemPermissionConstants.
     */
    GRANTED_USB_DEVICES("pelnoro.intent.action.GRANTED_USB_DEVICES"),
    TIME_ADJUSTED("pelnoro.intent.action.TIME_ADJUSTED"),
    EXECUTE_COMMAND("pelnoro.intent.EXECUTE_COMMAND"),
    /**
     * The reply code has a different prefix and a trailing .1, so only that exact string matches
     * it, not the EXECUTE_COMMAND code.
     */
    EXECUTE_COMMAND_RETURN("pelnoro.return.EXECUTE_COMMAND.1"),
    WATCHDOG_PING("pelnoro.intent.WATCHDOG_PING"),
    WATCHDOG_PONG("pelnoro.intent.WATCHDOG_PONG"),
    WATCHDOG_SEND_PING("pelnoro.intent.WATCHDOG_SEND_PING"),
    OTA("pelnoro.intent.OTA"),
    MEDIA_UNIT("pelnoro.intent.MEDIA_UNIT"),
    FIX_FILE_PERMISSIONS("pelnoro.intent.FIX_FILE_PERMISSIONS"),
    SYSTEM_MANAGER("pelnoro.intent.SYSTEM_MANAGER"),
    UPDATE("pelnoro.intent.UPDATE"),
    UPDATE_CHECK("pelnoro.intent.UPDATE_CHECK"),
    UPDATE_CHECK_BOOT("pelnoro.intent.UPDATE_CHECK_BOOT"),
    UPDATE_CHECK_DAILY("pelnoro.intent.UPDATE_CHECK_DAILY"),
    UPDATE_START_SERVICE("pelnoro.intent.UPDATE_START_SERVICE"),
    OTA_PREPARE("pelnoro.intent.OTA_PREPARE"),
    INSTALL_CA_CERT("pelnoro.intent.INSTALL_CA_CERT"),
    UNINSTALL_CA_CERT("pelnoro.intent.UNINSTALL_CA_CERT"),
    CLEAR_CA_CERTS("pelnoro.intent.CLEAR_CA_CERTS"),
    LAUNCHER_START("pelnoro.intent.LAUNCHER_START"),
    APP_START("pelnoro.intent.APP_START"),
    SET_DISPLAY_SIZE("pelnoro.intent.SET_DISPLAY_SIZE"),
    SET_DISPLAY_DENSITY("pelnoro.intent.SET_DISPLAY_DENSITY"),
    WRITE_SYSTEM_FILE("pelnoro.intent.WRITE_SYSTEM_FILE"),
    GRANT_RUNTIME_PERMISSIONS("pelnoro.intent.GRANT_RUNTIME_PERMISSIONS"),
    /**
     * This is distinct from GRANTED_USB_DEVICES above: the prefix and verb form differ, so the two
     * never collide in lookup.
     */
    GRANT_USB_DEVICES("pelnoro.intent.GRANT_USB_DEVICES"),
    SEND_KEYS("pelnoro.intent.SEND_KEYS"),

    /**
     * Every code in this list is unique. Because Map.put replaces the value for an existing key, a
     * duplicated code would make get return only the constant declared later.
     */
    ENABLE_ETHERNET("pelnoro.intent.ENABLE_ETHERNET"),
    DISABLE_ETHERNET("pelnoro.intent.DISABLE_ETHERNET"),
    RENEW_DHCP("pelnoro.intent.RENEW_DHCP"),
    SET_USE_STATIC_IP_ETHERNET("pelnoro.intent.SET_USE_STATIC_IP_ETHERNET"),
    SET_STATIC_IP_ETHERNET("pelnoro.intent.SET_STATIC_IP_ETHERNET"),
    SET_SCREEN_ORIENTATION("pelnoro.intent.SET_SCREEN_ORIENTATION"),
    SET_GLOBAL_INT_SETTING("pelnoro.intent.SET_GLOBAL_INT_SETTING"),
    SET_GLOBAL_FLOAT_SETTING("pelnoro.intent.SET_GLOBAL_FLOAT_SETTING"),
    SET_SYSTEM_TIMEZONE("pelnoro.intent.SET_SYSTEM_TIMEZONE"),
    SET_SYSTEM_PROPERTY("pelnoro.intent.SET_SYSTEM_PROPERTY"),
    /**
     * SET_SYSTEM_PROP and SET_SYSTEM_PROPERTY have separate codes, so get resolves each to its own
     * constant.
     */
    SET_SYSTEM_PROP("pelnoro.intent.SET_SYSTEM_PROP"),
    INSTALL("pelnoro.intent.INSTALL"),
    ENABLE_PC("pelnoro.intent.ENABLE_PC"),
    DISABLE_PC("pelnoro.intent.DISABLE_PC"),
    INSTALL_APPS("pelnoro.intent.INSTALL_APPS"),
    SET_SYSTEM_TIME("pelnoro.intent.SET_SYSTEM_TIME"),
    GET_SCREENSHOT("pelnoro.intent.GET_SCREENSHOT"),
    COPY_FILE("pelnoro.intent.COPY_FILE"),
    RELOAD_PROPERTIES("pelnoro.intent.RELOAD_PROPERTIES"),
    RUN_SHELL_COMMAND("pelnoro.intent.RUN_SHELL_COMMAND"),
    /**
     * The code inserts INTENT_ before the name, so get resolves
     * pelnoro.intent.INTENT_REBOOT_DEVICE, not pelnoro.intent.REBOOT_DEVICE. The same holds for
     * REBOOT_UPDATE_DEVICE.
     */
    REBOOT_DEVICE("pelnoro.intent.INTENT_REBOOT_DEVICE"),
    WATCHDOG_REBOOT("pelnoro.intent.WATCHDOG_REBOOT"),
    REBOOT_UPDATE_DEVICE("pelnoro.intent.INTENT_REBOOT_UPDATE_DEVICE"),
    DISABLE_ADB("pelnoro.intent.DISABLE_ADB"),
    ENABLE_ADB("pelnoro.intent.ENABLE_ADB"),
    DISABLE_DPMS("pelnoro.intent.DISABLE_DPMS"),
    ENABLE_DPMS("pelnoro.intent.ENABLE_DPMS"),
    DISABLE_BACKLIGHT("pelnoro.intent.DISABLE_BACKLIGHT"),
    ENABLE_BACKLIGHT("pelnoro.intent.ENABLE_BACKLIGHT"),
    CRASH("pelnoro.intent.CRASH"),
    /**
     * The LEGACY_ prefix exists only in the constant names; the codes omit it.
     */
    LEGACY_SYNC_SERVICE("pelnoro.intent.SYNC_SERVICE"),
    LEGACY_SYNC_SERVICE_PERIODIC("pelnoro.intent.SYNC_SERVICE_PERIODIC"),
    SET_CPU_GOVERNOR("pelnoro.intent.SET_CPU_GOVERNOR"),
    SET_CORE_ONLINE("pelnoro.intent.SET_CORE_ONLINE"),
    SET_SECURE_INT_SETTING("pelnoro.intent.SET_SECURE_INT_SETTING"),
    SET_SECURE_LONG_SETTING("pelnoro.intent.SET_SECURE_LONG_SETTING"),
    SET_SECURE_FLOAT_SETTING("pelnoro.intent.SET_SECURE_FLOAT_SETTING"),
    SET_SECURE_STRING_SETTING("pelnoro.intent.SET_SECURE_STRING_SETTING"),
    DELETE_FILE("pelnoro.intent.DELETE_FILE"),
    GET_ETHERNET_MAC("pelnoro.intent.GET_ETHERNET_MAC"),
    GET_HARDWARE_MAC("pelnoro.intent.GET_HARDWARE_MAC"),
    GET_NETWORK_USAGE("pelnoro.intent.GET_NETWORK_USAGE"),
    SET_HARDWARE_MAC("pelnoro.intent.SET_HARDWARE_MAC"),
    SET_SCREEN_ID("pelnoro.intent.SET_SCREEN_ID"),
    GET_SCREEN_ID("pelnoro.intent.GET_SCREEN_ID"),
    RETURN_DATA("pelnoro.intent.RETURN_DATA"),
    PING("pelnoro.intent.PING"),
    PONG("pelnoro.intent.PONG"),
    CLEAR_LEGACY_APPS("pelnoro.intent.CLEAR_LEGACY_APPS"),
    REENABLE_LEGACY_APPS("pelnoro.intent.REENABLE_LEGACY_APPS"),
    GET_USER_CERTS("pelnoro.intent.GET_USER_CERTS"),
    GET_CPU_LOAD("pelnoro.intent.GET_CPU_LOAD"),
    GET_CPU_TEMP("pelnoro.intent.GET_CPU_TEMP"),
    /**
     * PING_PONG has its own code, separate from the PING and PONG codes above.
     */
    PING_PONG("pelnoro.intent.PING_PONG"),
    GET_TOP_ACTIVITY("pelnoro.intent.GET_TOP_ACTIVITY"),
    GET_SCREENSHOT_WITH_RESPONSE("pelnoro.intent.GET_SCREENSHOT_WITH_RESPONSE"),
    INSTALL_CA_CERT_BUNDLE("pelnoro.intent.INSTALL_CA_CERT_BUNDLE"),
    INSTALL_SONY_APK("pelnoro.intent.INSTALL_SONY_APK"),
    GET_DATABEAT_LICENSE("pelnoro.intent.GET_DATABEAT_LICENSE"),
    GET_DATABEAT_LICENSE_EXTERNAL("pelnoro.intent.GET_DATABEAT_LICENSE_EXTERNAL"),
    ENABLE_WIFI("pelnoro.intent.ENABLE_WIFI"),
    FORCE_ENABLE_WIFI("pelnoro.intent.FORCE_ENABLE_WIFI"),
    DISABLE_WIFI("pelnoro.intent.DISABLE_WIFI"),
    DISCONNECT_RECONNECT_WIFI("pelnoro.intent.DISCONNECT_RECONNECT_WIFI"),
    OMNIPLAY_GRANT_PERMISSIONS("pelnoro.intent.OMNIPLAY_GRANT_PERMISSIONS");

    /**
     * The map is built before any caller can use get, because the static block runs during class
     * initialisation after all constants exist.
     */
    private static final Map<String, PLSystemIntentConstants> lookup = new CaseInsenstiveHashMap<>();

    static {
        for (PLSystemIntentConstants s : EnumSet.allOf(PLSystemIntentConstants.class))
            lookup.put(s.getCode(), s);
    }

    private final String code;

    PLSystemIntentConstants(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Looks the action string up in lookup. An unlisted action gets whatever the map returns for a
     * missing key, never a default constant.
     */
    public static PLSystemIntentConstants get(String code) {
        return lookup.get(code);
    }
}
