/*
 * Returns the enum constant whose name matches the given one ignoring case, so "red" finds RED;
 * null when nothing matches or the class is not an enum.
 */
package com.pelnoro.media_unit.objects;

import org.apache.commons.lang3.StringUtils;

public class EnumUtils {
    public static <T extends Enum<?>> T find(Class<T> enm, String name) {
        T[] enumConstants = enm.getEnumConstants();

        if (enumConstants != null) {
            for (T item : enumConstants) {
                if (StringUtils.equalsIgnoreCase(item.name(), name)) {
                    return item;
                }
            }
        }

        return null;
    }
}
