/*
 * Wraps an object created through HiddenClass.createInstance for the class named by CLASS and
 * reads its serverAddress, vendorInfo and leaseDuration fields by name through getFieldValue,
 * casting each value to the getter's return type; getObject hands back the wrapped object itself.
 */
package com.pelnoro.network_manager.util;

import com.pelnoro.shared.objects.HiddenClass;

import java.net.InetAddress;

public class DhcpResultsEx
{
    private static final String TAG = DhcpResultsEx.class.getCanonicalName();
    private static final String CLASS = "android.net.DhcpResults";
    private final HiddenClass dhcpResults = HiddenClass.createInstance(CLASS);

    public InetAddress getServerAddress()
    {
        return (InetAddress)this.dhcpResults.getFieldValue("serverAddress");
    }

    public String getVendorInfo()
    {
        return (String)this.dhcpResults.getFieldValue("vendorInfo");
    }

    public int getLeaseDuration()
    {
        return (int)this.dhcpResults.getFieldValue("leaseDuration");
    }

    public Object getObject()
    {
        return this.dhcpResults.getObject();
    }
}
