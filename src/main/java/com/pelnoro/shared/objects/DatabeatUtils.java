/*
 * Root shell helpers for reading, deleting and testing files, granting runtime permissions, and
 * disabling a configured package. executeShellCommand starts su, writes the command and then exit,
 * gathers stdout, and treats exit code 0 as success; a start or I/O failure yields a failed
 * response with code 1. purgeApp tries three routes in order: the package is already disabled,
 * PackageManagerEx.disablePackage, then pm disable through the shell.
 */
package com.pelnoro.shared.objects;

import android.util.Log;

import com.pelnoro.media_unit.enums.PLAppConstants;
import com.pelnoro.media_unit.objects.PLVersion;
import com.pelnoro.media_unit.utils.PLSystemAPI;
import com.pelnoro.media_unit.utils.PackageManagerEx;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public class DatabeatUtils {
    private static final String TAG = DatabeatUtils.class.getSimpleName();

    /**
     * Revision that isBlockDatabeatDowngrade matches exactly; it is public and mutable, so other
     * code can change it at runtime.
     */
    public static int blockDatabeatDowngrade = 3700;

    public static boolean isBlockDatabeatDowngrade() {
        String version = PackageManagerEx.getVersion(PLAppConstants.MEDIA_UNIT.getCode());
        if (version == null) {
            return false;
        }

        Integer v = PLVersion.getRevisionFromString(version);
        if (v == null) {
            return false;
        }

        // Exact match only: revision 3700 gives true, 3701 gives false.
        return v == DatabeatUtils.blockDatabeatDowngrade;
    }

    public static String fileReadString(File file) {
        try {
            // Output lines are joined without newlines, so a multi-line file comes back with its
            // line breaks removed.
            ShellResponse res = executeShellCommand("cat " + shellQuote(file.getAbsolutePath()));
            if (res.success) {
                return res.out;
            }
        }
        catch (Exception ignored) {
        }

        return null;
    }

    public static boolean fileDelete(File file) {
        try {
            ShellResponse res = executeShellCommand("rm " + shellQuote(file.getAbsolutePath()));
            return res.success;
        }
        catch (Exception e) {
            return false;
        }
    }

    public static boolean fileExits(File file) {
        try {
            // Exit status 0 only when the path exists and is a regular file; directories give
            // false.
            ShellResponse res = executeShellCommand(String.format("if [ -f \"%s\" ]; then exit 0; else exit 1; fi", file.getAbsolutePath()));
            return res.success;
        }
        catch (Exception e) {
            return false;
        }
    }

    public static void grantRuntimePermissions(String packageName, String permission) {
        // The shell result is discarded, so callers get no success signal.
        executeShellCommand(String.format("pm grant %s %s", packageName, permission));
    }

    // Wraps a value in single quotes so the shell treats it as one literal argument
    private static String shellQuote(String value) {
        // For example, it's becomes 'it'\''s': close the quote, add an escaped quote, then reopen.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    private static class ShellResponse {

        public String out;
        public Integer code;
        public boolean success;

        public ShellResponse(String out, Integer code, boolean success) {
            this.out = out;
            this.code = code;
            this.success = success;
        }
    }


    /**
     * Sending exit after the command ends the su shell, so readLine reaches end of stream. Only
     * stdout is read, and the process is destroyed in finally on every path.
     */
    private static ShellResponse executeShellCommand(String command) {
        Process process = null;
        try {
            StringBuilder output = new StringBuilder();

            process = Runtime.getRuntime().exec("su");

            Log.d(TAG, "Executing command " + command);

            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            os.writeBytes(command + "\n");
            os.flush();
            os.writeBytes("exit\n");
            os.flush();

            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line);
            }
            // Waits for the exit code only after stdout is drained; a nonzero code becomes
            // success=false.
            int commandResult = process.waitFor();
            return new ShellResponse(output.toString(), commandResult, commandResult == 0);

        } catch (InterruptedException | IOException e) {
            Log.e(TAG, "Failed to execute shell command: " + command, e);
        } finally {
            if (process != null) {
                process.destroy();
            }
        }

        return new ShellResponse("", 1, false);
    }

    public static boolean purgeApp() {
        // Legacy apps are cleared on every call, whichever route later succeeds.
        PLSystemAPI.clearLegacyApps();

        if (PackageManagerEx.isDisabled(PLAppConstants.DATABEAT_APP.getCode())) {
            Log.d(TAG, "Successfully disabled databeat app!");
            return true;
        }

        if (PackageManagerEx.disablePackage(PLAppConstants.DATABEAT_APP.getCode())) {
            Log.d(TAG, "Successfully disabled databeat app!");
            return true;
        }

        ShellResponse res = executeShellCommand("pm disable " + PLAppConstants.DATABEAT_APP.getCode());
        if (res.success) {
            Log.d(TAG, "Successfully disabled databeat app from shell! : " + res.out + " : " + res.code);
            return true;
        }

        Log.e(TAG, "Failed to disable databeat app!");
        return false;
    }
}
