/*
 * Wraps a platform LinkAddress, either built through its public (InetAddress, int) constructor or
 * taken from an existing object, and reads it back through HiddenClass. getPrefixLength chooses
 * between a field read and a method call by SDK level, and getNetmask maps that length to a dotted
 * mask.
 */
package com.pelnoro.network_manager.util;

import android.net.LinkAddress;
import android.os.Build;

import com.pelnoro.shared.objects.ClassEx;
import com.pelnoro.shared.objects.HiddenClass;

import java.lang.reflect.Constructor;
import java.net.InetAddress;

public class LinkAddressEx
{
    private static final String TAG = LinkAddressEx.class.getCanonicalName();
    private static final String CLASS = "android.net.LinkAddress";
    private HiddenClass linkAddress;


    public LinkAddressEx(String address, String mask)
    {
        this(NetworkUtils.stringToInetAddress(address), Integer.bitCount(NetworkUtilsEx.addressToInt(mask)));
    }

    /**
     * If the class or constructor lookup or the construction throws, the stack trace is printed
     * and linkAddress stays null, so getObject returns null.
     */
    public LinkAddressEx(InetAddress address, int prefixLength)
    {
        try
        {
            Class<?> clazz = Class.forName(CLASS);
            Constructor<?> constructor = clazz.getConstructor(InetAddress.class, int.class);
            Object object = constructor.newInstance(address, prefixLength);
            linkAddress = HiddenClass.wrapInstance(object);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * T erases to Object, so this call always binds to the Object constructor below.
     */
    public static <T> LinkAddressEx wrapInstance(T object)
    {
        return (object != null) ? new LinkAddressEx(object) : null;
    }

    private LinkAddressEx(LinkAddress object)
    {
        this.linkAddress = HiddenClass.wrapInstance(object);
    }

    private LinkAddressEx(Object object)
    {
        this.linkAddress = HiddenClass.wrapInstance(object);
    }

    public String getNetmask()
    {
        // Only the byte-aligned prefixes 8, 16, 24 and 32 map to a mask. Any other length, such as
        // 20, returns null.
        switch (getPrefixLength())
        {
            case 8:
                return "255.0.0.0";
            case 16:
                return "255.255.0.0";
            case 24:
                return "255.255.255.0";
            case 32:
                return "255.255.255.255";
        }
        return null;
    }

    public String getHostAddress()
    {
        return getAddress().getHostAddress();
    }

    public InetAddress getAddress()
    {
        return (InetAddress)linkAddress.invokeMethod("getAddress");
    }

    public int getPrefixLength()
    {
        // KitKat and earlier read the declared prefixLength field directly. Later releases call
        // getNetworkPrefixLength instead.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT)
        {
            return (int)ClassEx.getDeclaredFieldValue(linkAddress.getObject(), "prefixLength");
        } else
        {
            return (int)linkAddress.invokeMethod("getNetworkPrefixLength");
        }
    }

    public LinkAddress getObject()
    {
        return (linkAddress == null) ? null : (LinkAddress)linkAddress.getObject();
    }
}
