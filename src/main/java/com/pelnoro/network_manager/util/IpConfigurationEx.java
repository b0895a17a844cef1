/*
 * Wraps a platform IpConfiguration object, held in the public object field, and reads or changes
 * it by reflection through ClassEx. wrapInstance turns a null object into a null wrapper, so
 * callers check the wrapper itself for null. getIpAssignment translates the enum field by name
 * into IpAssignmentEx, and the setters print and swallow failures.
 */
package com.pelnoro.network_manager.util;

import com.pelnoro.shared.objects.ClassEx;

import java.lang.reflect.Method;

public class IpConfigurationEx
{
    public Object object;

    public static IpConfigurationEx wrapInstance(Object object)
    {
        return (object != null) ? new IpConfigurationEx(object) : null;
    }

    private IpConfigurationEx(Object object)
    {
        this.object = object;
    }


    public void setStaticIpConfiguration(StaticIpConfigurationEx staticIpConfiguration)
    {
        try
        {
            Method setStaticIpConfigurationMethod =
                    ClassEx.getMethod(object.getClass(), "setStaticIpConfiguration", Class.forName("android.net.StaticIpConfiguration"));
            setStaticIpConfigurationMethod.invoke(object, staticIpConfiguration.getObject());
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void setIpAssignment(IpAssignmentEx ipAssignment)
    {
        try
        {
            ClassEx.setFieldEnumValue(object, "ipAssignment", ipAssignment.getCode());
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public IpAssignmentEx getIpAssignment()
    {
        try
        {
            // A null field throws on name() and is caught. That case, and names missing from
            // IpAssignmentEx, both give null, which callers treat as not static.
            Enum<?> ipAssignment = (Enum<?>)ClassEx.getFieldValue(object, "ipAssignment");
            return IpAssignmentEx.get(ipAssignment.name());
        } catch (Exception e)
        {
        }
        return null;
    }

    public StaticIpConfigurationEx getStaticIpConfiguration()
    {
        return StaticIpConfigurationEx.wrapInstance(ClassEx.invokeMethod(object, "getStaticIpConfiguration"));
    }
}
