package com.pelnoro.shared.objects;

import android.util.AndroidRuntimeException;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Provides access to a class
 */
@SuppressWarnings({"unchecked", "TryWithIdenticalCatches"})
public class HiddenClass {
  private static final String TAG = HiddenClass.class.getCanonicalName();
  private Object object;
  private Class<?> clazz;

  /**
   * Wraps the instance provided
   *
   * @param object the instance to wrap
   * @param <T> the instance generic type
   */
  public static <T> HiddenClass wrapInstance(T object) {
    // A null object throws here, since the class is taken from the instance.
    HiddenClass result = new HiddenClass(object.getClass());
    result.object = object;
    return result;
  }

  /**
   * Creates the requested class by name and applies the arguments specified
   *
   * @param className the class name
   * @param args the arguments to pass on
   * @return the instance wrapped
   */
  public static HiddenClass createInstance(String className, Object... args) {
    // If the class is not found, clazz stays null and the reflective call below lands in the
    // catch, so this returns null.
    HiddenClass result = new HiddenClass(className, args);
    try {

      // No arguments means the public no-arg constructor is used.
      if (args.length<=0) {
        result.object = result.clazz.getConstructor().newInstance();
      } else {
        Class<?>[] types=new Class[args.length];
        for(int i=0;i<args.length;i++) {
          types[i]=args[i].getClass();
        }

        // Any failure, including a missing constructor, is logged and yields null rather than a
        // wrapper.
        result.object = result.clazz.getConstructor(types).newInstance(args);
      }
      return result;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  private HiddenClass(String className, Object... args) {
    try {
      clazz = Class.forName(className);
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
      // Returns before init, so clazz stays null after this.
      return;
    }
    init(args);
  }

  private HiddenClass(Class<?> clazz, Object... args) {
    this.clazz = clazz;
    init(args);
  }

  private void init(Object[] args) {
    // Only debug builds stop on a null class here; otherwise getCanonicalName below throws on it.
    if (BuildConfigEx.isDebug()) {
      if (clazz==null) {
        throw new AndroidRuntimeException("clazz was null!");
      }
    }
    Log.d( TAG, clazz.getCanonicalName() );
  }

  /**
   * Sets a field value
   *
   * @param fieldName the field name to set
   * @param gValue the value to set
   * @param <T> generic type for the value entered
   */
  public  <T> void setFieldValue(String fieldName, T gValue) {
    // Access failures are only logged, and the field keeps its old value.
    Field field = getField(fieldName);
    try {
      // For a static field the wrapped object is ignored.
      if (field!=null) { field.set(object, gValue); }
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    }
  }

  /**
   * Invokes the method from the class
   *
   * @param methodName the method name
   * @param args the arguments to pass onto the method
   * @param <T> generic type of the return
   * @return the value returned from the method
   */
  public <T> T invokeMethod(String methodName, Object... args) {
    // The method is looked up by name only, so the arguments play no part in choosing among
    // overloads.
    Method method = getMethod(methodName);
    if(null != method) {
      try {
        // The cast is unchecked, so a wrong T fails at the caller's assignment. Exceptions thrown
        // by the method are logged and give null, the same as a missing method.
        return (T) method.invoke( object, args );
      } catch (IllegalAccessException | InvocationTargetException e) {
        e.printStackTrace();
      }
    }
    return null;
  }

  private Method getMethod(String methodName) {
    return ClassEx.getMethod(clazz, methodName);
  }

  private Field getField(String name) {
    return ClassEx.getField(clazz, name);
  }

  /**
   * Gets the field value from the field requested
   *
   * @param fieldName the field name to pull the value
   * @param <T> generic type of the value for the field
   * @return the value of the field specified
   */
  public <T> T getFieldValue(String fieldName) {
    Field field = getField( fieldName );
    if (field!=null) {
      try {
        // Unchecked cast; a mismatched T surfaces at the caller, not here.
        return (T) field.get(object);
      } catch (IllegalAccessException e) {
        e.printStackTrace();
      }
    }
    return null;
  }

  /**
   * Gets the type of the field specified
   *
   * @param fieldName the field name to look for
   * @return the type of the field
   */
  public Class<?> getFieldType(String fieldName) {
    Field field = getField( fieldName );
    if (field!=null) {
      return field.getType();
    }
    return null;
  }

  /**
   * Checks if the field exists
   *
   * @param fieldName the field name to check
   * @return true if the field exists, false otherwise
   */
  public boolean hasField(String fieldName) {
    // The field exists exactly when a non-null type is found for it.
    return getFieldType(fieldName)!=null;
  }

  /**
   * Gets the method return type
   *
   * @param methodName the method name to check
   * @return the return type of the method
   */
  public Class<?> getMethodReturnType(String methodName) {
    Method method = getMethod( methodName );
    if (method!=null) {
      return method.getReturnType();
    }
    return null;
  }

  /**
   * Gets the hidden class
   *
   * @return the hidden class
   */
  public Class<?> getHiddenClass() {
    return clazz;
  }

  /**
   * Gets the object created
   *
   * @return the object instance
   */
  public Object getObject() {
    return object;
  }
}
