/*
 * Parses dotted version strings into numeric parts plus an optional identifier. fromString returns
 * null rather than throwing on bad input, and the two helpers pass that null on to their callers.
 */
package com.pelnoro.media_unit.objects;

import android.util.Log;

import com.pelnoro.shared.objects.StringEx;

/**
 * Version parsed from a string of the form major.minor.patch.build[-suffix][.identifier].
 */
public class PLVersion {

    private static final String TAG = PLVersion.class.getName();
    public static final int storageMovedIn = 3000;
    public int major;
    public int minor;
    public int patch;
    public int build;
    public String identifier;

    /**
     * The revision argument is stored in build.
     */
    public PLVersion(int major, int minor, int patch, int revision) {
        this(major, minor, patch, revision, null);
    }
    public PLVersion(int major, int minor, int patch, int revision, String identifier) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.build = revision;
        this.identifier = identifier;
    }

    public static PLVersion fromString(String v) {
        if (v == null) {
            return null;
        }

        String[] vs = v.split("\\.");
        int major, minor, patch, revision;
        String identifier = null;

        if (vs.length < 4) {
            Log.e(TAG, "Failed to parse version");
            return null;
        }

        try {
            major = Integer.parseInt(vs[0]);
            minor = Integer.parseInt(vs[1]);
            patch = Integer.parseInt(vs[2]);

            // A suffix from the first "-" in the fourth part is dropped before parsing. An empty
            // part still fails parseInt and yields null.
            if (!StringEx.isEmpty(vs[3]) && vs[3].contains("-")) {
                vs[3] = vs[3].substring(0, vs[3].indexOf("-"));
            }
            revision = Integer.parseInt(vs[3]);
            // Only exactly five parts set identifier. Six or more still parse but leave it null.
            if (vs.length == 5) {
                identifier = vs[4];
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to parse version");
            return null;
        }

        return new PLVersion(major, minor, patch, revision, identifier);
    }

    public static Integer getRevisionFromString(String c) {
        PLVersion v = PLVersion.fromString(c);
        return v == null ? null : v.build;
    }

    public static Integer getMajorFromString(String c) {
        PLVersion v = PLVersion.fromString(c);
        return v == null ? null : v.major;
    }
}
