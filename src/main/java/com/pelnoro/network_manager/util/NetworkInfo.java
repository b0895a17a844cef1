/*
 * Holds a read-only snapshot of one network: transport type, id, interface, hardware address,
 * SSID, IP method, address, mask, gateway, DNS and proxies. Every text field starts as "-", so an
 * unknown value reads as a dash rather than null. Only getIpAddress and getSubnetMask compute
 * their results.
 */
package com.pelnoro.network_manager.util;

import com.pelnoro.network_manager.objects.ConnectionType;
import com.pelnoro.network_manager.objects.IpMode;

import java.net.InetAddress;

public class NetworkInfo {
    private String dns1;
    private String dns2;
    private String httpProxy;
    private String interfaceName;
    private InetAddress inetAddress;
    /**
     * Prefix length, 0 until set. getSubnetMask passes it to NetworkUtilsEx.prefixLengthToAddress.
     */
    private int mask;
    private IpMode ipMethod = IpMode.STATIC;
    private ConnectionType transportType = null;
    /**
     * -1 means no network id is known.
     */
    private int networkId = -1;
    private String hardwareAddress = "-";
    private String wifiSSID = "-";
    private String gateway = "-";
    private String httpsProxy = "-";

    private NetworkInfo() {
        this.inetAddress = null;
        this.mask = 0;
        this.dns1 = "-";
        this.dns2 = "-";
        this.interfaceName = "-";
        this.httpProxy = "-";
    }

    public ConnectionType getTransportType() {
        return this.transportType;
    }

    public int getNetworkId() {
        return this.networkId;
    }

    public String getInterfaceName() {
        return this.interfaceName;
    }

    public String getHardwareAddress() {
        return this.hardwareAddress;
    }

    public String getWifiSSID() {
        return this.wifiSSID;
    }

    public IpMode getIpMethod() {
        return this.ipMethod;
    }

    public String getIpAddress() {
        // inetAddress starts null, so this throws NullPointerException unless an address has been
        // set.
        return this.inetAddress.getHostAddress();
    }

    public String getSubnetMask() {
        return NetworkUtilsEx.prefixLengthToAddress(this.mask);
    }

    public String getGateway() {
        return this.gateway;
    }

    public String getDns1() {
        return this.dns1;
    }

    public String getDns2() {
        return this.dns2;
    }

    public String getHttpProxy() {
        return this.httpProxy;
    }

    public String getHttpsProxy() {
        return this.httpsProxy;
    }
}
