package com.pelnoro.shared.objects;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Thin wrappers over java.lang.reflect. Every lookup failure reaches the caller as an exception.
 */
public class ReflectionEx {

    public static Object newInstance(String className)
            throws ClassNotFoundException, InstantiationException,
            IllegalAccessException, NoSuchMethodException,
            IllegalArgumentException, InvocationTargetException {

        // Uses the public no-argument constructor.
        return newInstance(className, new Class[0], new Object[0]);
    }


    /**
     * Constructs a new class instance, the specified fully qualified class
     * name class to instantiate, and the optional construct's argument classes
     * and values.
     *
     * @param className	the fully qualified class name class to instantiate
     * @param argClasses the constructor's argument classes
     * @param initValues the optional init objects
     * @throws ClassNotFoundException
     * @throws NoSuchMethodException
     * @throws InstantiationException
     * @throws IllegalAccessException
     * @throws IllegalArgumentException
     * @throws InvocationTargetException
     */
    public static Object newInstance(String className,
                                     Class<?>[] argClasses, Object[] initValues)
            throws NoSuchMethodException, InstantiationException,
            IllegalAccessException, IllegalArgumentException,
            InvocationTargetException, ClassNotFoundException {

        Class<?> c = Class.forName(className);

        // Only public constructors are found, and argClasses must match the declared parameter
        // types exactly, not their subtypes.
        Constructor<?> constructor = c.getConstructor(argClasses);
        return constructor.newInstance(initValues);
    }

    /**
     * Gets enum's field value object.
     *
     * @param className
     * @param fieldName
     * @return the enum's field value object
     * @throws ClassNotFoundException
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static Object getEnumValue(String className, String fieldName)
            throws ClassNotFoundException {

        Class enumType = (Class) Class.forName(className);
        // Throws IllegalArgumentException when fieldName names no constant of that enum.
        Object obj = Enum.valueOf(enumType, fieldName);

        return obj;
    }

    /**
     * Sets the specified object argument's field representing this field to the
     * specified new value.
     *
     * @param inst
     *            the instance object to modify
     * @param fieldName
     *            the field object required to be modified
     * @param value
     *            the new value for the specified field object
     * @throws NoSuchFieldException
     * @throws IllegalAccessException
     * @throws IllegalArgumentException
     */
    public static void setField(Object inst, String fieldName, Object value)
            throws IllegalAccessException, IllegalArgumentException,
            NoSuchFieldException {

        // Only fields declared on the runtime class itself are found, not inherited ones.
        // Accessibility is not changed, so setting a private field throws IllegalAccessException.
        Field field = inst.getClass().getDeclaredField(fieldName);
        field.set(inst, value);
    }

    /**
     * Gets the specified object argument's field value object.
     *
     * @param inst
     *            the instance object to retrieve
     * @param fieldName
     *            the field object required to be retrieved
     * @return the specified object argument's field value object
     * @throws IllegalAccessException
     * @throws IllegalArgumentException
     * @throws NoSuchFieldException
     */
    public static <T> T getField(Object inst, String fieldName,
                                                Class<T> fieldClass) throws IllegalAccessException,
            IllegalArgumentException, NoSuchFieldException {

        Field field = inst.getClass().getDeclaredField(fieldName);
        // A primitive field comes back boxed, so pass Integer.class rather than int.class, or the
        // cast throws ClassCastException.
        return fieldClass.cast(field.get(inst));
    }


    /**
     * Invokes the specified instance method, given the method's name, the
     * argument class name list, and the argument array.
     *
     * @param inst
     *            the instance object containing the method to be invoked
     * @param methodName
     *            the method name
     * @param argClassNameList
     *            the argument class list
     * @param args
     *            the argument array
     * @throws ClassNotFoundException
     * @throws NoSuchMethodException
     * @throws InvocationTargetException
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     */

    public static void callMethod(Object inst, String methodName,
                                 String[] argClassNameList, Object[] args)
            throws ClassNotFoundException, IllegalAccessException,
            IllegalArgumentException, InvocationTargetException,
            NoSuchMethodException {

        // The names go through Class.forName, so they must be fully qualified and cannot denote
        // primitives such as "int".
        Class<?>[] argClasses = new Class[argClassNameList.length];
        for (int i = 0; i < argClassNameList.length; i++)
            argClasses[i] = Class.forName(argClassNameList[i]);

        // As in setField, inherited methods are not found. The invoked method's return value is
        // discarded.
        Method method = inst.getClass().getDeclaredMethod(methodName,
                argClasses);

        method.invoke(inst, args);
        return;
    }
}
