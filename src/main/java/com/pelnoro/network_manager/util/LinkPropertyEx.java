/*
 * Wraps an android.net.LinkProperties object in a HiddenClass and forwards each accessor to
 * HiddenClass.invokeMethod by method name, with its arguments. The no-argument constructor has
 * HiddenClass create a new instance of the class named in CLASS. The other constructors wrap an
 * existing object, and getObject hands that object back for platform APIs.
 */
package com.pelnoro.network_manager.util;

import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.RouteInfo;

import com.pelnoro.shared.objects.HiddenClass;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;

public class LinkPropertyEx {
    private static final String CLASS = "android.net.LinkProperties";
    private static final String TAG = LinkPropertyEx.class.getName();
    private final HiddenClass linkProperty;

    /**
     * A null argument yields null instead of a wrapper, so an absent LinkProperties passes through
     * unchanged.
     */
    public static <T> LinkPropertyEx wrapInstance(T t) {
        if (t != null) {
            return new LinkPropertyEx(t);
        }
        return null;
    }

    public LinkPropertyEx() {
        this.linkProperty = HiddenClass.createInstance(CLASS);
    }

    private LinkPropertyEx(Object obj) {
        this.linkProperty = HiddenClass.wrapInstance(obj);
    }

    public LinkPropertyEx(LinkProperties linkProperties) {
        this.linkProperty = HiddenClass.wrapInstance(linkProperties);
    }

    public Collection<LinkAddress> getLinkAddresses() {
        // The raw Collection cast is unchecked, so a wrong element type only surfaces when a
        // caller reads it.
        return (Collection) this.linkProperty.invokeMethod("getLinkAddresses");
    }

    public void addLinkAddress(LinkAddress linkAddress) {
        this.linkProperty.invokeMethod("addLinkAddress", linkAddress);
    }

    public void addLinkAddress(String address, String mask) {
        // LinkAddressEx builds the platform LinkAddress from the text address and mask, and the
        // single-argument overload adds it.
        addLinkAddress(new LinkAddressEx(address, mask).getObject());
    }

    public void addDns(InetAddress inetAddress) {
        this.linkProperty.invokeMethod("addDns", inetAddress);
    }

    public void addRoute(RouteInfo routeInfo) {
        this.linkProperty.invokeMethod("addRoute", routeInfo);
    }

    public void setHttpProxy(String proxy) {
        this.linkProperty.invokeMethod("setHttpProxy", proxy);
    }

    public String getInterfaceName() {
        return (String) this.linkProperty.invokeMethod("getInterfaceName");
    }

    public Collection<InetAddress> getAddresses() {
        return (Collection) this.linkProperty.invokeMethod("getAddresses");
    }

    public Collection<InetAddress> getDnsServers() {
        // The method invoked is named getDnses.
        return (Collection) this.linkProperty.invokeMethod("getDnses");
    }

    public Collection<RouteInfo> getRoutes() {
        return (Collection) this.linkProperty.invokeMethod("getRoutes");
    }

    public InetAddress getHttpProxy() {
        Object proxy = this.linkProperty.invokeMethod("getHttpProxy");
        // Accepts two return shapes. Null or an InetAddress is returned as is, while any other
        // object is read through its getHost result.
        if (proxy == null || proxy instanceof InetAddress) {
            return (InetAddress) proxy;
        }
        String host = (String) HiddenClass.wrapInstance(proxy).invokeMethod("getHost");
        if (host == null || host.isEmpty()) {
            return null;
        }
        // getByName takes a literal address or a host name, which may need a DNS lookup. A name
        // that cannot be resolved yields null, not an exception.
        try {
            return InetAddress.getByName(host);
        } catch (UnknownHostException e) {
            return null;
        }
    }

    public Object getObject() {
        return this.linkProperty.getObject();
    }
}
