package com.pelnoro.media_unit.objects;

import android.os.Looper;

import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.utils.PLStorage;
import com.pelnoro.shared.objects.AsyncWriter;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PLAnalyticsServiceTest {

    /**
     * Entries go, in the order added, into the day's stats log; a new log starts with its header
     * and the snapshot (restart counters, network address, package versions) before the first
     * entry. A trailing "\t0" is dropped and a status gets its own column.
     */
    @Test
    public void entriesAreWrittenToDayLogAfterSnapshot() throws Exception {
        // room on the unit's storage (the writer drops lines when the reserved free space is not left)
        File root = PLStorage.getFolderForFiles();
        root.mkdirs();
        ShadowStatFs.registerStats(root, 1000000, 1000000, 1000000);
        PLAnalyticsService service = PLAnalyticsService.getInstance();
        service.add(new PLAnalyticsService.Entry(PLAnalyticsService.EntryKindConstants.SYNC_RESPONSE, 0));
        service.add(new PLAnalyticsService.Entry(PLAnalyticsService.EntryKindConstants.CPU, 45, 100));
        service.add(new PLAnalyticsService.Entry(PLAnalyticsService.EntryKindConstants.HTTP_STATUS_SYNC, "E", "1", "2"));

        File folder = PLStorage.getFolder(PLStorageFolderConstants.STATS);
        String text = "";
        for (int i = 0; i < 200 && !text.contains("HTTP_STATUS[sync]"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            AsyncWriter.flushAll();
            File[] files = folder.listFiles();
            text = files != null && files.length == 1 ? FileUtils.readFileToString(files[0], StandardCharsets.UTF_8) : "";
        }
        File log = folder.listFiles()[0];
        String day = log.getName().replaceAll("^stat_(\\d{4}-\\d\\d-\\d\\d)\\.log$", "$1");
        assertFalse(log.getName(), day.equals(log.getName()));
        assertTrue(text, text.startsWith("# PelnoRo Log File (stat, " + day + ")\n\n"));

        List<String> kinds = new ArrayList<>();
        List<String> lines = Arrays.asList(text.split("\n"));
        for (String line : lines.subList(2, lines.size())) {
            assertTrue(line, line.startsWith(day + " "));
            kinds.add(line.split("\t")[1]);
        }
        assertEquals(Arrays.asList("RESTART", "NET_RESTART", "NET", "PACKAGE_VERSIONS", "SYNC_RESPONSE", "CPU", "HTTP_STATUS[sync]"), kinds);
        int n = lines.size();
        assertTrue(lines.get(n - 3), lines.get(n - 3).endsWith("\tSYNC_RESPONSE\t0"));
        assertTrue(lines.get(n - 2), lines.get(n - 2).endsWith("\tCPU\t45\t100"));
        assertTrue(lines.get(n - 1), lines.get(n - 1).endsWith("\tHTTP_STATUS[sync]\tE\t1\t2"));
    }
}
