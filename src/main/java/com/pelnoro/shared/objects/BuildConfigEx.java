/*
 * Reads fields of the app's generated BuildConfig class by reflection. The class name is built
 * from the context's package name, so package "a.b" reads "a.b.BuildConfig". Every accessor falls
 * back to false or 0 when the field is missing or the read fails.
 */
package com.pelnoro.shared.objects;

import java.lang.reflect.Field;
import java.util.Date;

public class BuildConfigEx {

    /**
     * Cached only once it is non-null, so a failed or missing read is tried again on each call.
     */
    private static Date buildDateTime;

    private static Date getBuildDateTime() {
        if (buildDateTime == null) {
            try {
                Field field = getField("buildTime");
                if (field != null) {
                    buildDateTime = (Date) field.get(null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return buildDateTime;
    }

    public static long getBuildTime() {
        try {            
            // A null build date throws NullPointerException here, which the catch turns into 0.
            return getBuildDateTime().getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static boolean isDebug() {
        try {
                Field field = getField("DEBUG");
                if (field != null) {
                    return field.getBoolean(null);
                }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isGenericDevice() {
            try {
                    Field field = getField("genericDevice");
                    if (field != null) {
                            return (Boolean) field.get(null);
                    }
            } catch (Exception e) {
                    e.printStackTrace();
            }
            return false;
    }

    public static boolean isStoreVersion() {
        try {
            Field field = getField("isStoreVersion");
            if (field != null) {
                return (Boolean) field.get(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private static Field getField(String name) {
        try {
            return ClassEx.getDeclaredField(String.format("%s.BuildConfig", ContextEx.getInstance().getPackageName()), name);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
