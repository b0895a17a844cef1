/*
 * Looks up enum constants by name on a class given directly or by class name, and returns null
 * instead of throwing when a lookup fails.
 */
package com.pelnoro.shared.objects;

public class HiddenEnum {

    private static final String TAG = HiddenEnum.class.getCanonicalName();
    private Class<? extends Enum> clazz;

    private HiddenEnum(Class<? extends Enum> clazz) {
        this.clazz = clazz;
    }

    public static HiddenEnum get(String clazz){
        try {
            // The cast is unchecked, so a non-enum class is accepted here and only fails later in
            // getEnumValue, which then returns null.
            Class<? extends Enum> c = (Class<? extends Enum>)Class.forName(clazz);
            return new HiddenEnum(c);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static HiddenEnum get(Class<?> clazz){
        return new HiddenEnum((Class<? extends Enum>)clazz);
    }

    public Object getEnumValue(String value) {
        try {
            // The name must match a constant exactly, so "RED" matches but "red" does not; a miss
            // throws and yields null.
            return Enum.valueOf(clazz, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
