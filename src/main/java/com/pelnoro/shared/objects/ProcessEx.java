/*
 * Runs an external command, collects its standard output as lines along with the exit code, and
 * checks whether a command exists by running "which" on it. exec reads stdout on the calling
 * thread while a daemon thread throws stderr away, then waits for the process to exit. Any failure
 * gives null instead of a response. isCommandAvailable builds on exec and keeps its answers in a
 * static map.
 */
package com.pelnoro.shared.objects;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ProcessEx {
    /**
     * Keyed by the exact command string. It holds false as well as true, so each command is probed
     * with "which" at most once.
     */
    private static Map<String, Boolean> isCommandAvailable = new HashMap<>();

    public static ProcessResponse exec(String command) {
        ProcessResponse response = new ProcessResponse();

        try {
            response.lines = new ArrayList<>();

            // Runtime.exec(String) splits the string on whitespace, so a single argument cannot
            // contain spaces.
            Process process = Runtime.getRuntime().exec(command);
            // Stderr is read on its own thread so the child cannot stall on a full error pipe
            // while stdout is read here.
            Thread errorDrain = new Thread(() -> drain(process.getErrorStream()));
            errorDrain.setDaemon(true);
            errorDrain.start();
            try(BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line = null;
                while((line = reader.readLine()) != null)
                    response.lines.add(line);
            }
            process.waitFor();

            response.code = process.exitValue();
        } catch (Exception e) {
            // Stack traces are skipped for commands starting with "which", which are the probes
            // that isCommandAvailable sends.
            if(!StringUtils.startsWith(command, "which"))
                e.printStackTrace();

            return null; // process failed
        }

        return response;
    }

    private static void drain(InputStream stream) {
        try(InputStream in = stream) {
            byte[] buffer = new byte[4096];
            while(in.read(buffer) != -1) {
                // output is discarded
            }
        } catch (IOException e) {
            // discarded output has nothing to report
        }
    }

    public static boolean isCommandAvailable(String command) {
        Boolean isAvailable = isCommandAvailable.get(command);
        if(isAvailable == null) {
            ProcessResponse response = exec(String.format(Locale.ENGLISH, "which %s", command));
            // A null response, meaning exec threw, also counts as unavailable. An exit code of 1
            // from which gives false.
            isAvailable = response != null && response.getCode() == 0 ? true : false;
            isCommandAvailable.put(command, isAvailable);
        }
        return isAvailable;
    }

    public static class ProcessResponse {
        int code;
        List<String> lines;

        public String getText() {
            return StringUtils.join(lines, "\n");
        }

        public List<String> getLines() {
            return lines;
        }

        public int getCode() {
            return code;
        }
    }
}
