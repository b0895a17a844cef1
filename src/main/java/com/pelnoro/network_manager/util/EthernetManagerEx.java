/*
 * Reads and writes the Ethernet IP configuration, choosing the mechanism by SDK level. On Lollipop
 * and later it calls the "ethernet" system service by reflection, wrapping its IpConfiguration in
 * IpConfigurationEx and StaticIpConfigurationEx; on earlier releases it reads and writes
 * Settings.System keys. setUsingStaticIp builds an IpConfigurationInfo from the current getters or
 * the stored keys and passes it to setConfig. setConfig applies the configuration to the service
 * and then copies the values into the same keys, which act as the fallback source when the service
 * has no static configuration. Link state comes from netcfg or ifconfig output, and most methods
 * catch every exception and return null, false or nothing.
 */
package com.pelnoro.network_manager.util;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.pelnoro.shared.objects.ClassEx;
import com.pelnoro.shared.objects.ContextEx;
import com.pelnoro.shared.objects.HiddenClass;
import com.pelnoro.shared.objects.IpConfigurationInfo;
import com.pelnoro.shared.objects.ListsEx;
import com.pelnoro.shared.objects.ProcessEx;
import com.pelnoro.shared.objects.ReflectionEx;
import com.pelnoro.shared.objects.SystemSettings;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class EthernetManagerEx {
    private static final String TAG = EthernetManagerEx.class.getCanonicalName();



    /**
     * Settings.System keys. Before Lollipop they are the only store. On later releases setConfig
     * writes them after applying a configuration, and setUsingStaticIp reads them back when the
     * service reports no static configuration.
     */
    private static final String ETHERNET_USE_STATIC_IP = "ethernet_use_static_ip";
    private static final String ETHERNET_STATIC_IP = "ethernet_static_ip";
    private static final String ETHERNET_STATIC_NETMASK = "ethernet_static_netmask";
    private static final String ETHERNET_STATIC_GATEWAY = "ethernet_static_gateway";
    private static final String ETHERNET_STATIC_DNS1 = "ethernet_static_dns1";
    private static final String ETHERNET_STATIC_DNS2 = "ethernet_static_dns2";

    private static final String ETHERNET_SYSTEM_SERVICE = "ethernet";

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static EthernetManagerEx instance = null;
    /**
     * Static, so every caller shares one service handle. A null lookup result is not cached, so
     * the next getObject call tries the lookup again.
     */
    private static Object ethernetService = null;

    /**
     * Creates the singleton and fetches the service right away, so the first getter call finds the
     * handle already cached.
     */
    public static EthernetManagerEx getInstance()
    {
        if (EthernetManagerEx.instance == null)
        {
            EthernetManagerEx.instance = new EthernetManagerEx();
            EthernetManagerEx.instance.getObject();
        }
        return EthernetManagerEx.instance;
    }

    public Context getContext()
    {
        return ContextEx.getInstance();
    }

    public Object getObject()
    {
        if (ethernetService == null)
        {
            // The lookup uses the application context from ContextEx and the service name
            // "ethernet". On a device without that service the result is null, and reflective
            // calls made on it later end up in their callers' catch blocks.
            ethernetService = ContextEx.getInstance().getApplicationContext().getSystemService(ETHERNET_SYSTEM_SERVICE);
        }
        return ethernetService;
    }

    /**
     * Invokes getConfiguration on the service by reflection and wraps the result. Returns null
     * when the service returns nothing or when the call throws, for example because there is no
     * service handle.
     */
    public IpConfigurationEx getConfiguration()
    {
        try
        {
            Object ipConfiguration = ClassEx.invokeMethod(getObject(), "getConfiguration");
            return IpConfigurationEx.wrapInstance(ipConfiguration);
        } catch (Exception e)
        {
        }
        return null;
    }

    /**
     * On Lollipop and later, the result is true only when the service configuration's assignment
     * maps to IpAssignmentEx.STATIC; a missing configuration or an unknown assignment name gives
     * false. Earlier releases read the flag key, where 1 means static and a missing key defaults
     * to 0.
     */
    public boolean isUsingStaticIp()
    {
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                IpConfigurationEx config = getConfiguration();
                return (config != null && config.getIpAssignment() == IpAssignmentEx.STATIC);
            } else
            {
                return (Settings.System.getInt(this.getContext().getContentResolver(), ETHERNET_USE_STATIC_IP, 0) == 1);
            }
        } catch (Exception e)
        {
        }
        return false;
    }

    /**
     * Returns null when either layer is missing: no IpConfiguration from the service, or no static
     * part inside it. The five static getters below all depend on this.
     */
    public StaticIpConfigurationEx getStaticIpConfiguration()
    {
        try
        {
            IpConfigurationEx config = getConfiguration();
            if (config != null)
            {
                return config.getStaticIpConfiguration();
            }
        } catch (Exception e)
        {
        }
        return null;
    }

    /**
     * The five static getters share one pattern. On Lollipop and later they read from the
     * service's static configuration and return null when there is none. Earlier releases read the
     * matching settings key, and Settings.System.getString returns null for a key that was never
     * written.
     */
    public String getStaticIp()
    {
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                StaticIpConfigurationEx staticIpConfiguration = getStaticIpConfiguration();
                if (staticIpConfiguration != null)
                {
                    return staticIpConfiguration.getIpAddress();
                }
            } else
            {
                return Settings.System.getString(this.getContext().getContentResolver(), ETHERNET_STATIC_IP);
            }
        } catch (Exception e)
        {
        }
        return null;
    }

    public String getStaticNetmask()
    {
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                StaticIpConfigurationEx staticIpConfiguration = getStaticIpConfiguration();
                if (staticIpConfiguration != null)
                {
                    return staticIpConfiguration.getNetmask();
                }
            } else
            {
                return Settings.System.getString(this.getContext().getContentResolver(), ETHERNET_STATIC_NETMASK);
            }
        } catch (Exception e)
        {
        }
        return null;
    }

    public String getStaticGateway()
    {
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                StaticIpConfigurationEx staticIpConfiguration = getStaticIpConfiguration();
                if (staticIpConfiguration != null)
                {
                    return staticIpConfiguration.getGateway();
                }
            } else
            {
                return Settings.System.getString(this.getContext().getContentResolver(), ETHERNET_STATIC_GATEWAY);
            }
        } catch (Exception e)
        {
        }
        return null;
    }

    public String getStaticDns1()
    {
        try
        {
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
            {
                StaticIpConfigurationEx staticIpConfiguration = getStaticIpConfiguration();
                if (staticIpConfiguration != null)
                {
                    return staticIpConfiguration.getDns1();
                }
            } else
            {
                return Settings.System.getString(this.getContext().getContentResolver(), ETHERNET_STATIC_DNS1);
            }
        } catch (Exception e)
        {
        }
        return null;
    }

    public String getStaticDns2()
    {
        try
        {
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
            {
                StaticIpConfigurationEx staticIpConfiguration = getStaticIpConfiguration();
                if (staticIpConfiguration != null)
                {
                    return staticIpConfiguration.getDns2();
                }
            } else
            {
                return Settings.System.getString(this.getContext().getContentResolver(), ETHERNET_STATIC_DNS2);
            }
        } catch (Exception e)
        {
        }
        return null;
    }

    public boolean isEnabled()
    {
        try
        {
            if (ProcessEx.isCommandAvailable("netcfg"))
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
                    return ListsEx.contains(response.getLines(),
                            (String line) -> (
                                    StringUtils.containsIgnoreCase(line, "up")));
                }
            }
        } catch (Exception e)
        {
        }
        return false;
    }

    /**
     * Looks up setEthernetEnabled(boolean) on the service's runtime class and invokes it. With no
     * service handle, getClass throws, and the exception is caught and ignored like any other
     * failure.
     */
    public void setEthernetEnabled(boolean enabled)
    {
        try
        {
            Method setEthernetEnabledMethod = ClassEx.getMethod(getObject().getClass(), "setEthernetEnabled", boolean.class);
            setEthernetEnabledMethod.invoke(getObject(), enabled);
        } catch (Exception e)
        {
        }
    }


    /**
     * On Lollipop and later, enabling rebuilds a STATIC configuration from the currently stored
     * static values; disabling applies DHCP. Before Lollipop only the settings flag is written,
     * followed by runDhcp on eth0 when disabling.
     */
    public void setUsingStaticIp(boolean enabled)
    {
        try
        {
            Log.d(TAG, "setUsingStaticIp.1");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                Log.d(TAG, "setUsingStaticIp.3");
                if (enabled)
                {
                    Log.d(TAG, "setUsingStaticIp.4");
                    IpConfigurationInfo info =
                            new IpConfigurationInfo(IpConfigurationInfo.IpAssignment.STATIC);
                    // These values are read before setConfig replaces the configuration. When the
                    // service has no static configuration (DHCP in use), the getters return null,
                    // so the values stored in the settings keys are used instead.
                    boolean useStored = getStaticIpConfiguration() == null;
                    ContentResolver resolver = this.getContext().getContentResolver();
                    info.ip = useStored ? Settings.System.getString(resolver, ETHERNET_STATIC_IP) : getStaticIp();
                    info.gateway = useStored ? Settings.System.getString(resolver, ETHERNET_STATIC_GATEWAY) : getStaticGateway();
                    info.netmask = useStored ? Settings.System.getString(resolver, ETHERNET_STATIC_NETMASK) : getStaticNetmask();
                    String dns1 = useStored ? Settings.System.getString(resolver, ETHERNET_STATIC_DNS1) : getStaticDns1();
                    String dns2 = useStored ? Settings.System.getString(resolver, ETHERNET_STATIC_DNS2) : getStaticDns2();
                    // Null or empty DNS values are skipped, so the list holds zero, one or two
                    // entries in dns1-then-dns2 order. setConfig later writes entry 0 and entry 1
                    // back to the two DNS keys.
                    info.dns = new ArrayList<String>();
                    if (!StringUtils.isEmpty(dns1))
                    {
                        info.dns.add(dns1);
                    }
                    if (!StringUtils.isEmpty(dns2))
                    {
                        info.dns.add(dns2);
                    }
                    Log.d(TAG, "setUsingStaticIp.5");
                    // When setConfig succeeds, it also copies these values into the settings keys
                    // and sets the use-static flag to 1.
                    setConfig(info);
                } else
                {
                    Log.d(TAG, "setUsingStaticIp.6");
                    // setConfig skips the static part for DHCP but still writes this object's ip,
                    // gateway and netmask to the static keys, and sets the use-static flag to 0.
                    setConfig(IpConfigurationInfo.DHCP);
                }
            } else
            {
                // Only the flag changes here. The address keys keep whatever setStaticIp and the
                // other setters last stored.
                SystemSettings.putInt(ETHERNET_USE_STATIC_IP, enabled ? 1 : 0);

                if (!enabled)
                {
                    try
                    {
                        HiddenClass networkUtils = HiddenClass.createInstance("android.net.NetworkUtils");
                        // Calls runDhcp on the "eth0" interface through HiddenClass, with null as
                        // the second argument. Failures are printed and swallowed, so the flag
                        // write above stays in place either way.
                        networkUtils.invokeMethod("runDhcp", "eth0", null);
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e)
        {
        }
    }



    /**
     * Returns false only when the Lollipop path throws while building or applying the
     * configuration or while parsing an address. The pre-Lollipop path always returns true, even
     * when its setters reject every value.
     */
    public boolean setConfig(IpConfigurationInfo ipConfigurationInfo)
    {
        try
        {
            // The log step has its own catch, so a failure while formatting the message never
            // stops the apply below.
            Log.d(TAG, String.format("Set ethernet config (ip=%s,gateway=%s,netmask=%s,dns1=%s,dns2=%s)",
                    ipConfigurationInfo.ip,
                    ipConfigurationInfo.gateway,
                    ipConfigurationInfo.netmask,
                    ListsEx.size(ipConfigurationInfo.dns) > 0 ? ipConfigurationInfo.dns.get(0) : null,
                    ListsEx.size(ipConfigurationInfo.dns) > 1 ? ipConfigurationInfo.dns.get(1) : null));
        } catch (Exception e)
        {
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            try
            {
                Log.d(TAG, "Setting ip configuration.start");
                // A fresh IpConfiguration is built rather than editing the service's current one.
                // The assignment constant is found by the name of the IpConfigurationInfo enum
                // value, so both enums must use the same constant names.
                Object ipConfiguration = ReflectionEx.newInstance("android.net.IpConfiguration");
                Object ipAssignment = ReflectionEx.getEnumValue("android.net.IpConfiguration$IpAssignment", ipConfigurationInfo.ipAssignment.name());
                ReflectionEx.callMethod(ipConfiguration,
                        "setIpAssignment",
                        new String[]{"android.net.IpConfiguration$IpAssignment"},
                        new Object[]{ipAssignment});

                if (ipConfigurationInfo.ipAssignment == IpConfigurationInfo.IpAssignment.STATIC)
                {
                    InetAddress inetAddress = InetAddress.getByName(ipConfigurationInfo.ip);
                    int prefixLength = netmaskToPrefixLength(ipConfigurationInfo.netmask);
                    Object linkAddress = ReflectionEx.newInstance("android.net.LinkAddress",
                            new Class[]{InetAddress.class, int.class},
                            new Object[]{inetAddress, prefixLength});
                    Object staticIpConfiguration = ReflectionEx.newInstance("android.net.StaticIpConfiguration");
                    ReflectionEx.setField(staticIpConfiguration, "ipAddress", linkAddress);
                    ReflectionEx.setField(staticIpConfiguration, "gateway", InetAddress.getByName(ipConfigurationInfo.gateway));

                    // Clears the list already held by the new object and then adds each DNS entry
                    // in order, parsing each string to an InetAddress.
                    ReflectionEx.getField(staticIpConfiguration, "dnsServers", ArrayList.class).clear();
                    if (!ListsEx.isEmpty(ipConfigurationInfo.dns))
                    {
                        for (int i = 0; i < ipConfigurationInfo.dns.size(); i++)
                        {
                            ReflectionEx.getField(staticIpConfiguration, "dnsServers", ArrayList.class)
                                    .add(InetAddress.getByName(ipConfigurationInfo.dns.get(i)));
                        }
                    }
                    ReflectionEx.callMethod(ipConfiguration,
                            "setStaticIpConfiguration",
                            new String[]{"android.net.StaticIpConfiguration"},
                            new Object[]{staticIpConfiguration});
                }

                // The new object replaces the service's configuration wholesale. Any part not set
                // above, such as the static part under DHCP, is therefore absent afterwards.
                ReflectionEx.callMethod(getObject(),
                        "setConfiguration",
                        new String[]{"android.net.IpConfiguration"},
                        new Object[]{ipConfiguration});

                SystemSettings.putString(ETHERNET_STATIC_IP, ipConfigurationInfo.ip);
                SystemSettings.putString(ETHERNET_STATIC_GATEWAY, ipConfigurationInfo.gateway);
                if (!ListsEx.isEmpty(ipConfigurationInfo.dns))
                {
                    SystemSettings.putString(ETHERNET_STATIC_DNS1, ListsEx.size(ipConfigurationInfo.dns) > 0 ? ipConfigurationInfo.dns.get(0) : null);
                    SystemSettings.putString(ETHERNET_STATIC_DNS2, ListsEx.size(ipConfigurationInfo.dns) > 1 ? ipConfigurationInfo.dns.get(1) : null);
                }
                SystemSettings.putString(ETHERNET_STATIC_NETMASK, ipConfigurationInfo.netmask);
                SystemSettings.putInt(ETHERNET_USE_STATIC_IP, (ipConfigurationInfo.ipAssignment == IpConfigurationInfo.IpAssignment.STATIC ? 1 : 0));
                Log.d(TAG, "Setting ip configuration.end");
            } catch (Exception e)
            {
                e.printStackTrace();
                return false;
            }
        } else
        {
            // Each setter validates its own value and silently skips it when invalid. An info
            // object with a bad gateway therefore still stores its ip and netmask, and the method
            // returns true.
            Log.d(TAG, "Setting ip props.start");
            setStaticIp(ipConfigurationInfo.ip);
            setStaticNetmask(ipConfigurationInfo.netmask);
            setStaticGateway(ipConfigurationInfo.gateway);
            if (!ListsEx.isEmpty(ipConfigurationInfo.dns))
            {
                setStaticDnses(ipConfigurationInfo.dns.toArray(new String[0]));
            } else
            {
                setStaticDnses(new String[0]);
            }
            Log.d(TAG, "Setting ip props.end");

        }
        return true;
    }




    /**
     * Writes the key only when NetworkUtils.isValidIpAddress accepts the value. Otherwise the old
     * value stays in place and nothing is reported.
     */
    public void setStaticIp(String ip)
    {
        try
        {
            if (!NetworkUtils.isValidIpAddress(ip))
            {
                return;
            }
            Log.d(TAG, "setStaticIP : " + ip);
            SystemSettings.putString(ETHERNET_STATIC_IP, ip);
        } catch (Exception e)
        {
        }
    }

    public void setStaticNetmask(String ip)
    {
        try
        {
            if (!NetworkUtils.isValidNetmaskAddress(ip))
            {
                return;
            }
            Log.d(TAG, "setStaticNetmask : " + ip);
            SystemSettings.putString(ETHERNET_STATIC_NETMASK, ip);
        } catch (Exception e)
        {
        }
    }

    public void setStaticGateway(String ip)
    {
        try
        {
            if (!NetworkUtils.isValidGatewayAddress(ip))
            {
                return;
            }
            Log.d(TAG, "setStaticGateway : " + ip);
            SystemSettings.putString(ETHERNET_STATIC_GATEWAY, ip);
        } catch (Exception e)
        {
        }
    }

    /**
     * Writes DNS1 from ip[0] and DNS2 from ip[1] and ignores any further entries. With a single
     * entry, DNS2 keeps its previous value, unlike setConfig, which writes null there.
     */
    public void setStaticDnses(String[] ip)
    {
        try
        {
            if (!NetworkUtils.isValidDnsAddresses(ip))
            {
                return;
            }
            Log.d(TAG, "setStaticDnses : " + StringUtils.join(ip, ","));
            if (ListsEx.size(ip) > 0)
            {
                SystemSettings.putString(ETHERNET_STATIC_DNS1, ip[0]);
            }
            if (ListsEx.size(ip) > 1)
            {
                SystemSettings.putString(ETHERNET_STATIC_DNS2, ip[1]);
            }
        } catch (Exception e)
        {
        }
    }

    private static int netmaskToPrefixLength(String mask)
    {
        try
        {
            int maskInt = 0;
            String[] parts = mask.split(Pattern.quote("."));
            for (String part : parts)
            {
                maskInt = (maskInt << 8) | Integer.parseInt(part);
            }
            return netmaskIntToPrefixLength(maskInt);
        } catch (Exception e)
        {
        }
        throw new IllegalArgumentException("Invalid netmask: " + mask);
    }

    /**
     * bitCount counts set bits regardless of sign, so 0xFFFFFF00, which is negative as an int,
     * still gives 24.
     */
    private static int netmaskIntToPrefixLength(int netmask)
    {
        return Integer.bitCount(netmask);
    }
}
