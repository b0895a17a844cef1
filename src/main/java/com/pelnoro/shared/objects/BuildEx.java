/*
 * Gathers device build properties into a map, reads serial numbers from system properties by
 * reflection, and caches the device serial in a static Pair. getSerials adds the cached serial
 * under the key "default".
 */
package com.pelnoro.shared.objects;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Pair;

import androidx.core.app.ActivityCompat;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class BuildEx {

    /**
     * Null until the first getSerial call. After that it holds (true, value) when a serial was
     * read, or (false, null) when none was.
     */
    private static Pair<Boolean, String> _serial;

    public static Map<String, Object> getProps() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("board", Build.BOARD);
        map.put("bootloader", Build.BOOTLOADER);
        map.put("brand", Build.BRAND);
        map.put("cpuabi", Build.CPU_ABI);
        map.put("cpuabi2", Build.CPU_ABI2);
        map.put("device", Build.DEVICE);
        map.put("display", Build.DISPLAY);
        map.put("fingerprint", Build.FINGERPRINT);
        map.put("hardware", Build.HARDWARE);
        map.put("host", Build.HOST);
        map.put("id", Build.ID);
        map.put("manufacturer", Build.MANUFACTURER);
        map.put("model", Build.MODEL);
        // Fields added in API 31 (S) are included only on devices at that level or higher, and
        // supported_abis is included from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            map.put("odm_sku", Build.ODM_SKU);
        }
        map.put("product", Build.PRODUCT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            map.put("sku", Build.SKU);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            map.put("soc_manufacturer", Build.SOC_MANUFACTURER);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            map.put("soc_model", Build.SOC_MODEL);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            map.put("supported_abis", StringUtils.join(Build.SUPPORTED_ABIS, ","));
        }
        map.put("tags", Build.TAGS);
        map.put("type", Build.TYPE);
        map.put("time", String.valueOf(Build.TIME));
        map.put("user", Build.USER);
        return map;
    }

    public static Map<String, Object> getSerials() {
        try {
            Map<String, Object> map = new HashMap<String, Object>();
            // SystemProperties.get(String) is static, so passing the class as the receiver to
            // invoke has no effect.
            Class<?> p = Class.forName("android.os.SystemProperties");
            Method method = p.getMethod("get", new Class[] { String.class });
            for (String key : new String[] { "gsm.sn1", "ril.serialnumber", "ro.serialno", "sys.serialnumber", "sys.serialno" }) {
                // Each key is read on its own, so one failing property does not stop the others.
                try {
                    String serial = (String) method.invoke(p, new Object[] { key });
                    // A serial equal to this literal is dropped, as are empty values.
                    if (StringUtils.equals("1234567890", serial)) {
                        serial = null;
                    }
                    if (!StringEx.isEmpty(serial)) {
                        map.put(key, serial);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (!StringEx.isEmpty(getSerial())) {
                map.put("default", getSerial());
            }
            return map;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only a failure to find the class or method makes the whole method return null.
        return null;
    }

    @SuppressLint("MissingPermission")
    public static String getSerial() {
        if (_serial == null) {
            // On API 29 and above nothing is read, and (false, null) is cached.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // the serial is not read on API 29 and above
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    // If the permission is not granted, (false, null) is cached, so granting it
                    // later in the same process has no effect here.
                    if (ActivityCompat.checkSelfPermission(ContextEx.getInstance(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                        String value = Build.getSerial();
                        _serial = Pair.create(true, value);
                    }
                } catch (Exception e) {
                    // Ignore
                }
            } else {
                // Below API 26, Build.SERIAL is used unless it is "unknown" in any case.
                if (!"unknown".equalsIgnoreCase(Build.SERIAL)) {
                    _serial = Pair.create(true, Build.SERIAL);
                }
            }
            if (_serial == null) {
                _serial = Pair.create(false, null);
            }
        }
        return _serial.second;
    }
}
