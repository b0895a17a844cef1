// Stand-in for Crosswalk (not served by any registry): the process-wide Crosswalk preference keys; values have no engine to go to.
package org.xwalk.core;

/** Process-wide Crosswalk preferences. */
public class XWalkPreferences {

    public static final String REMOTE_DEBUGGING = "remote-debugging";
    public static final String ANIMATABLE_XWALK_VIEW = "animatable-xwalk-view";
    public static final String JAVASCRIPT_CAN_OPEN_WINDOW = "javascript-can-open-window";
    public static final String SUPPORT_MULTIPLE_WINDOWS = "support-multiple-windows";

    private XWalkPreferences() {
    }

    public static void setValue(String key, boolean enabled) {
    }
}
