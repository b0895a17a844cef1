/*
 * Gives callers one entry point for Ethernet. Enabling, disabling and static-IP changes go to
 * PLSystemAPI or NetworkManagerEx, while the static-IP flag and stored address values are read
 * from the EthernetManagerEx singleton. Link state comes from netcfg or ifconfig output, with a
 * process-wide cache recording whether each command exists. getStaticIpProperties gathers the five
 * forwarded getters into one StaticIp.
 */
package com.pelnoro.network_manager.util;

import android.content.Context;

import com.pelnoro.media_unit.enums.NetworkTypeConstants;
import com.pelnoro.media_unit.enums.UnitTypeConstants;
import com.pelnoro.media_unit.utils.PLSystemAPI;
import com.pelnoro.network_manager.objects.StaticIp;
import com.pelnoro.shared.objects.ContextEx;
import com.pelnoro.shared.objects.ListsEx;
import com.pelnoro.shared.objects.ProcessEx;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class EthernetManagerWrapper {
    private static final String TAG = EthernetManagerWrapper.class.getCanonicalName();

    private static final String ETHERNET_USE_STATIC_IP = "ethernet_use_static_ip";
    private static final String ETHERNET_STATIC_IP = "ethernet_static_ip";
    private static final String ETHERNET_STATIC_NETMASK = "ethernet_static_netmask";
    private static final String ETHERNET_STATIC_GATEWAY = "ethernet_static_gateway";
    private static final String ETHERNET_STATIC_DNS1 = "ethernet_static_dns1";
    private static final String ETHERNET_STATIC_DNS2 = "ethernet_static_dns2";

    /**
     * Shared by all instances and keyed by command name. Both true and false results are stored,
     * so once a command is recorded, "which" is not run for it again.
     */
    private static final Map<String,Boolean> isCommandAvailable = new HashMap<>();

    /**
     * Returns a new object on every call. Instances hold no state of their own; the only shared
     * state is the static command cache.
     */
    public static EthernetManagerWrapper getInstance()
    {
        return new EthernetManagerWrapper();
    }


    public boolean setEthernetEnabled(boolean enabled)
    {
       // Returns true whatever PLSystemAPI does.
       if (enabled) PLSystemAPI.enableEthernet();
       else PLSystemAPI.disableEthernet();
       return true;
    }

    public void disableDhcp() {
        NetworkManagerEx.getInstance().disableDhcp(NetworkTypeConstants.ETHERNET);
    }

    public void enableDhcp() {
        NetworkManagerEx.getInstance().enableDhcp(NetworkTypeConstants.ETHERNET);
    }
    public void setUsingStaticIp(boolean enabled)
    {
        PLSystemAPI.setUsingStaticIpEthernet(enabled);
    }
    public void setEthernetStaticIp(StaticIp staticIp)
    {
        PLSystemAPI.setStaticIpEthernet(staticIp);
    }
    public Context getContext()
    {
        return ContextEx.getInstance();
    }

    public boolean isUsingStaticIp()
    {
        return EthernetManagerEx.getInstance().isUsingStaticIp();
    }

    public String getStaticIp()
    {
        return EthernetManagerEx.getInstance().getStaticIp();
    }

    public String getStaticNetmask()
    {
        return EthernetManagerEx.getInstance().getStaticNetmask();
    }

    public String getStaticGateway()
    {
        return EthernetManagerEx.getInstance().getStaticGateway();
    }

    public String getStaticDns1()
    {
        return EthernetManagerEx.getInstance().getStaticDns1();
    }

    public String getStaticDns2()
    {
        return EthernetManagerEx.getInstance().getStaticDns2();
    }

    /**
     * Treats exit code 0 from "which cmd" as available, and a null response as unavailable. For
     * netcfg, units of type PPHD or PPHD_511 are forced to true whatever "which" reported, and
     * that value is what gets cached.
     */
    public static boolean isCommandAvailable(String cmd)
    {
        Boolean isCommandAvailable = EthernetManagerWrapper.isCommandAvailable.get(cmd);
        if (isCommandAvailable == null)
        {
            ProcessEx.ProcessResponse response =  ProcessEx.exec(String.format(Locale.ENGLISH, "which %s", cmd));
            isCommandAvailable = response != null && response.getCode() == 0;
            if (StringUtils.equalsIgnoreCase(cmd, "netcfg"))
            {
                switch (UnitTypeConstants.getUnitType())
                {
                    case PPHD:
                    case PPHD_511:
                        isCommandAvailable = true;
                        break;
                }
            }
            EthernetManagerWrapper.isCommandAvailable.put(cmd, isCommandAvailable);
        }

        return isCommandAvailable;
    }
    public boolean isEnabled()
    {
        return isUp();
    }

    /**
     * Uses the same line matching as EthernetManagerEx.isEnabled, but checks for netcfg through
     * the cached isCommandAvailable and prints exceptions before returning false.
     */
    public boolean isUp()
    {
        try
        {
            if (isCommandAvailable("netcfg"))
            {
                ProcessEx.ProcessResponse response = ProcessEx.exec("netcfg");
                if (response != null)
                {
                    return ListsEx.contains(response.getLines(),
                            (String line) -> (
                                    StringUtils.containsIgnoreCase(line, "eth0") &&
                                            StringUtils.containsIgnoreCase(line, "UP")));
                }
            } else
            {
                ProcessEx.ProcessResponse response = ProcessEx.exec("ifconfig eth0");
                if (response != null)
                {
                    return ListsEx.contains(response.getLines(), (String line) -> (StringUtils.containsIgnoreCase(line, "up")));
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Any field may be null when no static value exists. Each getter makes its own reflective call
     * on Lollipop and later, so the five values are read separately.
     */
    public StaticIp getStaticIpProperties()
    {
        StaticIp properties = new StaticIp();
        properties.ipAddress = getStaticIp();
        properties.netmask = getStaticNetmask();
        properties.gateway = getStaticGateway();

        properties.dns1 = getStaticDns1();
        properties.dns2 = getStaticDns2();

        return properties;
    }




}
