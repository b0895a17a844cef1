// Stand-in for Crosswalk (not served by any registry): Chromium's process command line, kept as the switches it was given.
package org.chromium.base;

/** The engine's argv-style switches, set once per process. */
public final class CommandLine {

    private static String[] switches;

    private CommandLine() {
    }

    public static boolean isInitialized() {
        return switches != null;
    }

    public static void init(String[] args) {
        switches = args;
    }
}
