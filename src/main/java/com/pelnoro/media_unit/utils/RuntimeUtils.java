/*
 * Reads CPU details from the Linux sysfs tree under /sys/devices/system/cpu. The processor count,
 * the available governors, the available frequencies and per-file readability are cached in static
 * fields after their first lookup, while the online flags and the current governor are reread on
 * every call. Read failures are swallowed and reported as null.
 */
package com.pelnoro.media_unit.utils;

import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.ListsEx;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class RuntimeUtils {
    /**
     * -1 means the count has not been read yet; the first call to availableProcessors stores the
     * Runtime value.
     */
    private static int _availableProcessors = -1;
    private static String _availableCpuFrequencies;
    private static String _availableCpuGovernors;
    private static Map<File, Boolean> canReads;

    public static int availableProcessors(){
        if(_availableProcessors == -1) {
            _availableProcessors = Runtime.getRuntime().availableProcessors();
        }
        return _availableProcessors;
    }

    /**
     * Memoizes File.canRead per path for the life of the process, so a file that becomes readable
     * later still reports the first answer.
     */
    private static boolean canRead(File file){
        if(canReads == null){
            canReads = new HashMap<>();
        }
        if(!canReads.containsKey(file)){
            canReads.put(file, file.canRead());
        }
        return canReads.get(file);
    }

    /**
     * Returns one entry per processor index from 0 to availableProcessors()-1: the integer in that
     * CPU's online file, or -1 when it can't be read. If no entry is above 0 or any read throws,
     * null is returned; e.g. the values 1, 1, 0, -1 return the list, and all -1 returns null.
     */
    public static List<Integer> getOnlineProcessors(){
        try {
            List<Integer> nbrs = new ArrayList<>();
            for (int i = 0; i < availableProcessors(); i++) {
                String path = String.format(Locale.ENGLISH, "/sys/devices/system/cpu/cpu%d/online", i);
                File file = new File(path);
                if (canRead(file)) {
                    nbrs.add(FileEx.readInt(file));
                } else {
                    nbrs.add(-1);
                }
            }

            if (ListsEx.maxInt(nbrs) > 0){
                return nbrs;
            }
        }catch (Exception ignore){}

        return null;
    }

    /**
     * Unlike the governor list this is not cached, so each call rereads cpu0's current governor.
     */
    public static String getCpuGovernor(){
        try {
            File file = new File("/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor");
            if (canRead(file)) {
                return StringUtils.trim(FileEx.readString(file));
            }
        }catch (Exception ignore){}

        return null;
    }


    public static String getAvailableCpuGovernors(){
        try {
            // Only a non-null result is cached. An unreadable file leaves the field null, and
            // because canRead caches false the method keeps returning null without trying again.
            if(_availableCpuGovernors == null) {
                File file = new File("/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors");
                if (canRead(file)) {
                    _availableCpuGovernors = StringUtils.trim(FileEx.readString(file));
                }
            }
        }catch (Exception ignore){}

        return _availableCpuGovernors;
    }


    public static String getAvailableCpuFrequencies(){
        try {
            if(_availableCpuFrequencies == null) {
                File file = new File("/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_frequencies");
                if (canRead(file)) {
                    _availableCpuFrequencies = StringUtils.trim(FileEx.readString(file));
                }
            }
        }catch (Exception ignore){}

        return _availableCpuFrequencies;
    }
}
