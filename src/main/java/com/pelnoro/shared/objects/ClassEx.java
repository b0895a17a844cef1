/*
 * Looks up classes, fields and methods by reflection and memoizes the results in static maps, so
 * repeated lookups by the same name skip the reflective call. Every method that reads or writes a
 * cache is static synchronized, so they all share the class lock and lookups are serialized. The
 * value helpers resolve a field through the cached lookups, call setAccessible, and print or
 * swallow failures instead of throwing. No method removes cache entries, so a class stays
 * referenced once it has been looked up.
 */
package com.pelnoro.shared.objects;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class ClassEx {
    private static final Map<String, Boolean> cachedHasMethod = new HashMap<>();
    private static final Map<String, Boolean> cachedHasField = new HashMap<>();
    private static final Map<String, Method> cachedGetDeclaredMethod = new HashMap<>();
    private static final Map<String, Method> cachedGetMethod = new HashMap<>();
    private static final Map<String, Class<?>> cachedForName = new HashMap<>();
    /**
     * Shared by getField and getDeclaredField; the "." versus "::" separator keeps a public lookup
     * and a declared lookup of the same field name under different keys.
     */
    private static final Map<String, Field> cachedGetField = new HashMap<>();
    /**
     * Kept apart from cachedForName because it also records misses, so a missing class is probed
     * only once.
     */
    private static final Map<String, Boolean> cachedExists = new HashMap<>();
    /**
     * One store per class, filled in a single pass over its public fields on the first
     * getFieldIgnoreCase call.
     */
    private static final HashMap<Class<?>, TreeMap<String, Field>> cacheGetFields = new HashMap<>();
    private static final HashMap<Class<?>, TreeMap<String, Method>> cacheGetMethods = new HashMap<>();
    private static final HashMap<Class<?>, TreeMap<String, Method>> cacheGetMethodsWithParameterCount = new HashMap<>();

    public static synchronized Class<?> forName(String name) {
        // Only successful loads are stored, so a name that fails to load calls Class.forName again
        // on every request and returns null each time.
        if (cachedForName.containsKey(name)) {
            return cachedForName.get(name);
        }

        Class<?> result = null;
        try {
            result = Class.forName(name);
            cachedForName.put(name, result);
        } catch (ClassNotFoundException ignored) {
        }

        return result;
    }

    /**
     * Unlike forName, the result is cached even when false, and any Exception thrown while loading
     * counts as "does not exist".
     */
    public static synchronized boolean exists(String name) {
        if (cachedExists.containsKey(name)) {
            return cachedExists.get(name);
        }

        boolean exists = false;
        try {
            if (Class.forName(name) != null) {
                exists = true;
            }
        } catch (Exception ignored) {
        }

        cachedExists.put(name, exists);
        return exists;
    }

    public static synchronized Field getFieldIgnoreCase(Class<?> clazz, String name) {
        if (clazz == null) {
            return null;
        }

        // The store is built from getFields, which covers public fields including inherited ones;
        // it is never rebuilt, so later lookups for that class cost one map get.
        TreeMap<String, Field> store = cacheGetFields.get(clazz);
        if (store == null) {
            store = new CaseInsenstiveHashMap<>();
            for (Field field : clazz.getFields()) {
                store.put(field.getName(), field);
            }
            cacheGetFields.put(clazz, store);
        }

        return store.get(name);
    }

    /**
     * Not synchronized and bypasses the cache: it uses Class.getField directly, so only public
     * fields resolve, and any failure is printed rather than thrown.
     */
    public static void setFieldEnumValue(Object instance, String fieldName, String enumValue) {
        try {
            Field field = instance.getClass().getField(fieldName);
            field.set(instance, HiddenEnum.get(field.getType()).getEnumValue(enumValue));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null both when the field is missing and when its value is null, so callers cannot
     * tell the two apart.
     */
    public static synchronized Object getFieldValue(Object instance, String fieldName) {
        try {
            Field field = getField(instance.getClass(), fieldName);
            if (field != null) {
                field.setAccessible(true);
                return field.get(instance);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static synchronized Object getDeclaredFieldValue(Object instance, String fieldName) {
        try {
            // getDeclaredField looks only at the runtime class itself, so a field declared in a
            // superclass is not found here.
            Field field = getDeclaredField(instance.getClass(), fieldName);
            if (field != null) {
                field.setAccessible(true);
                return field.get(instance);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Always returns null; success or failure is only visible through the printed stack trace.
     */
    public static synchronized Object setDeclaredFieldValue(Object instance, String fieldName, Object value) {
        try {
            Field field = getDeclaredField(instance.getClass(), fieldName);
            if (field != null) {
                field.setAccessible(true);
                field.set(instance, value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static synchronized Field getField(String clazz, String fieldName) {
        // If the class name fails to load, forName returns null and getField returns null for it.
        return getField(forName(clazz), fieldName);
    }

    public static synchronized Field getDeclaredField(String clazz, String fieldName) {
        return getDeclaredField(forName(clazz), fieldName);
    }

    public static synchronized Field getField(Class<?> clazz, String fieldName) {
        if (clazz == null) {
            return null;
        }

        Field field = null;
        Package pkg = clazz.getPackage();
        String packageName = pkg != null ? pkg.getName() : "";
        // Class.getName already carries the package, so for class com.a.B and field x the key is
        // "com.a.com.a.B.x".
        String key = packageName + "." + clazz.getName() + "." + fieldName;
        if (cachedGetField.containsKey(key)) {
            return cachedGetField.get(key);
        }

        try {
            field = clazz.getField(fieldName);
            // Only a found field is cached; a miss throws, skips the put, and repeats the
            // reflective call next time.
            cachedGetField.put(key, field);
        } catch (NoSuchFieldException ignored) {
        }

        return field;
    }

    public static synchronized Field getDeclaredField(Class<?> clazz, String fieldName) {
        if (clazz == null) {
            return null;
        }

        Field field = null;
        Package pkg = clazz.getPackage();
        String packageName = pkg != null ? pkg.getName() : "";
        // For the same class and field x this gives "com.a.com.a.B::x", distinct from the
        // public-field key in the shared map.
        String key = packageName + "." + clazz.getName() + "::" + fieldName;
        if (cachedGetField.containsKey(key)) {
            return cachedGetField.get(key);
        }

        try {
            field = clazz.getDeclaredField(fieldName);
            cachedGetField.put(key, field);
        } catch (NoSuchFieldException ignored) {
        }

        return field;
    }

    public static synchronized Method getMethodIgnoreCase(Class<?> clazz, String name) {
        if (clazz == null) {
            return null;
        }

        TreeMap<String, Method> store = cacheGetMethods.get(clazz);
        if (store == null) {
            store = new CaseInsenstiveHashMap<>();

            // Overloads share a name, so each put overwrites the previous one and the store keeps
            // a single Method per name.
            for (Method method : clazz.getMethods()) {
                store.put(method.getName(), method);
            }

            cacheGetMethods.put(clazz, store);
        }

        return store.get(name);
    }

    public static synchronized Method getMethodIgnoreCase(Class<?> clazz, String name, int parameterCount) {
        if (clazz == null) {
            return null;
        }

        TreeMap<String, Method> store = cacheGetMethodsWithParameterCount.get(clazz);
        if (store == null) {
            store = new CaseInsenstiveHashMap<>();

            for (Method method : clazz.getMethods()) {
                // Keys look like "setText:1", so overloads with different parameter counts are
                // kept apart, but two overloads with the same count still collapse to one entry.
                store.put(method.getName() + ":" + ListsEx.size(method.getParameterTypes()), method);
            }

            cacheGetMethodsWithParameterCount.put(clazz, store);
        }

        return store.get(name + ":" + parameterCount);
    }

    /**
     * A class without a package yields "null.Name", because the format string prints a null
     * package as "null", unlike the empty prefix used by the other key builders.
     */
    private static String getFullName(Class<?> clazz) {
        Package pkg = clazz.getPackage();
        String packageName = pkg != null ? pkg.getName() : null;

        return String.format("%s.%s", packageName, clazz.getName());
    }

    /**
     * The key holds the parameter types, so each overload of a name is cached separately. It never
     * matches the key built by getMethod(clazz, name), so the two overloads keep separate entries.
     */
    public static synchronized Method getMethod(Class<?> clazz, String name, Class<?>... paramTypes) {
        if (clazz == null) {
            return null;
        }

        Method method = null;
        // For a no-argument lookup, Arrays.toString gives "[]", for example "null.Foo.run[]"; a
        // null paramTypes array gives "run" followed by "null".
        String key = getFullName(clazz) + "." + name + Arrays.toString(paramTypes);
        if (cachedGetMethod.containsKey(key)) {
            return cachedGetMethod.get(key);
        }

        try {
            method = clazz.getMethod(name, paramTypes);
            cachedGetMethod.put(key, method);
        } catch (NoSuchMethodException ignored) {
        }

        return method;
    }

    public static synchronized Method getMethod(Class<?> clazz, String name) {
        if (clazz == null) {
            return null;
        }

        Method method = null;
        try {
            Package pkg = clazz.getPackage();
            String packageName = pkg != null ? pkg.getName() : "";
            String key = packageName + "." + clazz.getName() + "." + name;
            if (cachedGetMethod.containsKey(key)) {
                return cachedGetMethod.get(key);
            }

            // A null parameter array asks Class.getMethod for the public no-argument overload
            // only.
            method = clazz.getMethod(name, (Class[]) null);
            cachedGetMethod.put(key, method);
        } catch (NoSuchMethodException ignored) {
        }

        return method;
    }

    public static synchronized Method getDeclaredMethod(Class<?> clazz, String name) {
        // Delegates with a null paramType, which selects the no-argument declared method and
        // caches it under a key ending "(null)".
        return getDeclaredMethod(clazz, name, null);
    }

    /**
     * The key includes paramType, so each overload is cached separately for that name.
     */
    public static synchronized Method getDeclaredMethod(Class<?> clazz, String name, Class<?> paramType) {
        if (clazz == null) {
            return null;
        }

        Method method = null;
        Package pkg = clazz.getPackage();
        String packageName = pkg != null ? pkg.getName() : "";
        // paramType prints through Class.toString, for example "(class java.lang.String)", so each
        // single-parameter overload gets its own key.
        String key = packageName + "." + clazz.getName() + "." + name + "(" + paramType + ")";
        if (cachedGetDeclaredMethod.containsKey(key)) {
            return cachedGetDeclaredMethod.get(key);
        }

        try {
            method = (paramType == null) ? clazz.getDeclaredMethod(name, (Class[]) null) : clazz.getDeclaredMethod(name, paramType);
            cachedGetDeclaredMethod.put(key, method);
        } catch (NoSuchMethodException ignored) {
        }

        return method;
    }

    public static synchronized boolean hasMethod(Class<?> clazz, String name) {
        // Reports only on a public no-argument method with that name; overloads that take
        // arguments are not considered.
        return getMethod(clazz, name) != null;
    }

    public static synchronized boolean hasField(Class<?> clazz, String name) {
        return getField(clazz, name) != null;
    }

    /**
     * Returns null when the instance is null, when there is no public no-argument method, when the
     * method is void, and when invocation throws.
     */
    public static Object invokeMethod(Object instance, String methodName) {
        try {
            if (instance != null) {
                Method method = getMethod(instance.getClass(), methodName);
                if (method != null) {
                    return method.invoke(instance);
                }
            }
        } catch (Exception ignored) {
        }

        return null;
    }
}
