/*
 * Wraps a platform WifiConfiguration object through reflection so callers can read and write its
 * static IP settings, IP assignment mode and disable reason, and separately fills in security
 * fields for a new configuration. On API 21 and later the IP data lives in an object reached
 * through the mIpConfiguration field, handled by IpConfigurationEx and StaticIpConfigurationEx.
 * Below that it lives in the hidden linkProperties field, whose address, route and DNS lists are
 * read or refilled in place. Each public IP getter and setter branches on the SDK level and then
 * takes one of these two paths. Most reflective failures are caught and printed, giving null, 0 or
 * no change.
 */
package com.pelnoro.network_manager.util;

import android.net.LinkAddress;
import android.net.RouteInfo;
import android.net.wifi.WifiConfiguration;
import android.os.Build;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.pelnoro.network_manager.objects.StaticIp;
import com.pelnoro.network_manager.objects.WifiSecurity;
import com.pelnoro.shared.objects.ClassEx;
import com.pelnoro.shared.objects.HiddenClass;
import com.pelnoro.shared.objects.ListsEx;
import com.pelnoro.shared.objects.StringEx;

import java.lang.reflect.Constructor;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Locale;

@SuppressWarnings("WeakerAccess")
public class WifiConfigurationEx {
  public static final int INVALID_NETWORK_ID = -1;
  private static final String TAG = WifiConfigurationEx.class.getCanonicalName();
  /**
   * Reflective handle on the wrapped platform object, through which every instance method reads or
   * writes it; it is left null when wrapping fails in the constructor.
   */
  private HiddenClass wifiConfiguration;

  /**
   * Returns null for a null argument, so callers must check before use; any other object is
   * wrapped without a type check.
   */
  public static <T> WifiConfigurationEx wrapInstance(final T wifiConfigurationObject) {
    if (wifiConfigurationObject != null) {
      return new WifiConfigurationEx(wifiConfigurationObject);
    }
    return null;
  }

  /**
   * Wrapping errors are printed rather than thrown, so construction itself does not fail.
   */
  private WifiConfigurationEx(final Object wifiConfigurationObject) {
    try {
      wifiConfiguration = HiddenClass.wrapInstance(wifiConfigurationObject);
    } catch(final Exception e) {
      e.printStackTrace();
    }
  }

  @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
  private void setStaticIpForAPI21(final StaticIp ip) {
    try {
      final StaticIpConfigurationEx staticIpConfiguration = new StaticIpConfigurationEx();
      staticIpConfiguration.setIpAddress(ip.ipAddress, ip.netmask);
      staticIpConfiguration.setGateway(ip.gateway);
      staticIpConfiguration.setDns(ListsEx.filter(ListsEx.of(ip.dns1, ip.dns2)));
      getIpConfiguration().setStaticIpConfiguration(staticIpConfiguration);
    } catch(final Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Picks the reader for the running SDK level; both readers may return null when nothing is
   * stored or reflection fails.
   */
  public StaticIp getStaticIpProperties() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      return getStaticIpPropertiesForAPI21();
    } else {
      return getStaticIpPropertiesForAPI19();
    }
  }

  @Nullable
  @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
  private StaticIp getStaticIpPropertiesForAPI21() {
    try {
      // A null result means no static configuration is set, and the method then returns null
      // rather than an empty StaticIp.
      final Object staticIpConfigurationObject =
          ClassEx.invokeMethod(wifiConfiguration.getObject(), "getStaticIpConfiguration");
      if (staticIpConfigurationObject != null) {
        final StaticIp ip = new StaticIp();
        final StaticIpConfigurationEx staticIpConfiguration
            = StaticIpConfigurationEx.wrapInstance(staticIpConfigurationObject);
        ip.ipAddress = staticIpConfiguration.getIpAddress();
        ip.gateway = staticIpConfiguration.getGateway();
        ip.netmask = staticIpConfiguration.getNetmask();
        ip.dns1 = staticIpConfiguration.getDns1();
        ip.dns2 = staticIpConfiguration.getDns2();
        return ip;
      }
    } catch(final Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  @Nullable
  private StaticIp getStaticIpPropertiesForAPI19() {
    try {
      final StaticIp ip = new StaticIp();

      final Object linkProperties = ClassEx.getFieldValue(wifiConfiguration.getObject(),
          "linkProperties");
      // Without linkProperties there is nothing to read, so null is returned instead of a StaticIp
      // with empty fields.
      if (linkProperties == null) {
        return null;
      }

      // get LinkAddress - ip address, netmask
      {
        // Only the first link address is used; its host part becomes ipAddress and LinkAddressEx
        // supplies the netmask, while a missing or empty list leaves both unset.
        final ArrayList<LinkAddress> linkAddresses = (ArrayList<LinkAddress>)
            ClassEx.getDeclaredFieldValue(linkProperties, "mLinkAddresses");

        if (linkAddresses != null) {
          final LinkAddress firstLinkAddress = ListsEx.getFirst(linkAddresses);
          if (firstLinkAddress != null) {
            final LinkAddressEx linkAddress = LinkAddressEx.wrapInstance(firstLinkAddress);
            ip.ipAddress = linkAddress.getHostAddress();
            ip.netmask = linkAddress.getNetmask();
          }
        }
      }

      // get gateway
      {
        // Each section fetches linkProperties afresh and checks it on its own, so a missing list
        // only leaves that section's fields unset.
        final Object linkPropertiesForRoutes = ClassEx.getFieldValue(wifiConfiguration.getObject(),
            "linkProperties");
        if (linkPropertiesForRoutes != null) {
          final ArrayList<RouteInfo> routes =
              (ArrayList<RouteInfo>) ClassEx.getDeclaredFieldValue(linkPropertiesForRoutes,
                  "mRoutes");
          final RouteInfo firstRoute = ListsEx.getFirst(routes);
          if (firstRoute != null) {
            // The cast assumes an IPv4 gateway on the first route; any other address type throws
            // into the catch, which returns null for the whole result.
            final Inet4Address gatewayAddress
                = (Inet4Address) ClassEx.getDeclaredFieldValue(firstRoute, "mGateway");
            if (gatewayAddress != null) {
              ip.gateway = gatewayAddress.getHostAddress();
            }
          }
        }
      }
      // get dns
      {
        final Object linkPropertiesForDns = ClassEx.getFieldValue(wifiConfiguration.getObject(),
            "linkProperties");
        if (linkPropertiesForDns != null) {
          final ArrayList<InetAddress> dnses =
              (ArrayList<InetAddress>) ClassEx.getDeclaredFieldValue(linkPropertiesForDns,
                  "mDnses");
          if (dnses != null) {
            // At most the first two DNS servers are kept, as dns1 and dns2; further entries are
            // ignored.
            if (ListsEx.size(dnses) > 0) {
              ip.dns1 = dnses.get(0).getHostAddress();
            }
            if (ListsEx.size(dnses) > 1) {
              ip.dns2 = dnses.get(1).getHostAddress();
            }
          }
        }
      }
      // Fields whose lists were missing or empty keep the defaults of a new StaticIp.
      return ip;
    } catch(final Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Writes into the lists already held by linkProperties rather than replacing them, so changes
   * land in the object the configuration holds.
   */
  private void setStaticIpForAPI19(final StaticIp ip) {
    try {
      final Object linkProperties = ClassEx.getFieldValue(wifiConfiguration.getObject(),
          "linkProperties");
      if (linkProperties == null) {
        return;
      }

      // set LinkAddress - ip address, netmask
      {
        final Constructor<?> constructor =
            Class.forName("android.net.LinkAddress").getConstructor(InetAddress.class, int.class);
        // The netmask string is turned into a prefix length because this LinkAddress constructor
        // takes an address and an int; it is built before the list is cleared, so a failure here
        // leaves the old address in place.
        final Object linkAddress = constructor.newInstance(NetworkUtils.stringToInetAddress(ip.ipAddress), NetworkUtils.netmaskToPrefixLength(ip.netmask));

        final ArrayList<Object> linkAddresses =
            (ArrayList<Object>) ClassEx.getDeclaredFieldValue(linkProperties, "mLinkAddresses");
        if (linkAddresses != null) {
          linkAddresses.clear();
          linkAddresses.add(linkAddress);
        }
      }

      // set gateway
      {
        final Object linkPropertiesForRoutes = ClassEx.getFieldValue(wifiConfiguration.getObject(),
            "linkProperties");
        if (linkPropertiesForRoutes != null) {
          final ArrayList<Object> routes =
              (ArrayList<Object>) ClassEx.getDeclaredFieldValue(linkPropertiesForRoutes, "mRoutes");
          if (routes != null) {
            // The route list is cleared even when the gateway converts to null, so in that case no
            // route remains at all.
            routes.clear();
            final InetAddress gatewayAddress = NetworkUtils.stringToInetAddress(ip.gateway);
            if (gatewayAddress != null) {
              final Constructor<?> constructor =
                  Class.forName("android.net.RouteInfo").getConstructor(InetAddress.class);
              final Object routeInfo = constructor.newInstance(gatewayAddress);
              routes.add(routeInfo);
            }
          }
        }
      }
      // set dns
      {
        final Object linkPropertiesForDns = ClassEx.getFieldValue(wifiConfiguration.getObject(),
            "linkProperties");
        if (linkPropertiesForDns != null) {
          final ArrayList<InetAddress> dnses =
              (ArrayList<InetAddress>) ClassEx.getDeclaredFieldValue(linkPropertiesForDns,
                  "mDnses");
          if (dnses != null) {
            // Refilled with whichever of dns1 and dns2 convert, in that order; if neither converts
            // the list stays empty.
            dnses.clear();
            InetAddress address = NetworkUtils.stringToInetAddress(ip.dns1);
            if (address != null) {
              dnses.add(address);
            }
            address = NetworkUtils.stringToInetAddress(ip.dns2);
            if (address != null) {
              dnses.add(address);
            }
          }
        }
      }
    } catch(final Exception e) {
      // Sections already run stay applied, since each wrote straight into the live lists.
      e.printStackTrace();
    }
  }

  /**
   * Like the getter it branches on SDK level; no result is reported and failures are only printed.
   */
  public void setStaticIp(final StaticIp ip) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      setStaticIpForAPI21(ip);
    } else {
      setStaticIpForAPI19(ip);
    }
  }


  /**
   * Reads the hidden mIpConfiguration field on each call, so the wrapper reflects the object's
   * current state.
   */
  public IpConfigurationEx getIpConfiguration() {
    final Object ipConfigurationObject =
        ClassEx.getDeclaredFieldValue(wifiConfiguration.getObject(), "mIpConfiguration");
    return IpConfigurationEx.wrapInstance(ipConfigurationObject);
  }

  @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
  public StaticIpConfigurationEx getStaticIpConfiguration() {
    // Returns null instead of dereferencing when no IP configuration wrapper is available.
    final IpConfigurationEx ipConfiguration = getIpConfiguration();
    return ipConfiguration != null ? ipConfiguration.getStaticIpConfiguration() : null;
  }

  public void setIpAssignment(final IpAssignmentEx ipAssignment) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      getIpConfiguration().setIpAssignment(ipAssignment);
    } else {
      // Below API 21 both the field write and the setter call are tried, each on its own with
      // errors ignored, so whichever the platform provides takes effect.
      try {
        wifiConfiguration.setFieldValue("ipAssignment", ipAssignment);
      } catch(final Exception ignored) {
      }
      try {
        wifiConfiguration.invokeMethod("setIpAssignment", ipAssignment);
      } catch(final Exception ignored) {}
    }
  }

  public IpAssignmentEx getIpAssignment() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      return getIpConfiguration().getIpAssignment();
    } else {
      try {
        // Older objects expose the mode as a field or through a getter; the platform enum is
        // mapped to IpAssignmentEx by its constant name.
        if (wifiConfiguration.hasField("ipAssignment")) {
          return IpAssignmentEx.get(((Enum<?>) wifiConfiguration.getFieldValue("ipAssignment"))
              .name());
        } else {
          return IpAssignmentEx.get(((Enum<?>) wifiConfiguration.invokeMethod("getIpAssignment"))
              .name());
        }
      } catch(final Exception e) {
        e.printStackTrace();
      }
    }
    // Reached after a failed read on older platforms, so null means the mode could not be
    // determined.
    return null;
  }

  public boolean isUsingStaticIp() {
    // A null assignment counts as not static.
    return getIpAssignment() == IpAssignmentEx.STATIC;
  }

  public int getDisabledReason() {
    try {
      // Falls back to 0 when the disableReason field is missing or unreadable.
      return (Integer) wifiConfiguration.getFieldValue("disableReason");
    } catch(Exception e) {
      e.printStackTrace();
    }
    return 0;
  }

  /**
   * Sets key management, ciphers and credentials to match the security type and returns the same
   * object; unknown types or any exception return null, possibly after some fields were already
   * set.
   */
  public static WifiConfiguration setupWifiSecurity(final WifiConfiguration configuration,
      final WifiSecurity security) {
    try {
      switch(security.securityType) {
        case NONE:
          configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
          break;

        // Open and shared authentication are both allowed, and the key goes in slot 0, which is
        // also made the transmit key.
        case WEP:
          configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
          configuration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
          configuration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
          // A key of 10, 26 or 58 hex digits goes in as is; any other key is ASCII and is quoted.
          configuration.wepKeys[0] = security.password != null && security.password.matches("[0-9A-Fa-f]{10}|[0-9A-Fa-f]{26}|[0-9A-Fa-f]{58}")
              ? security.password : StringEx.quote(security.password);
          configuration.wepTxKeyIndex = 0;
          break;

        case PSK:
          configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
          configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
          configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);

          configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
          configuration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
          configuration.status = WifiConfiguration.Status.ENABLED;

          // Stored in quotes, the form WifiConfiguration uses for an ASCII passphrase.
          configuration.preSharedKey = StringEx.quote(security.password);
          break;

        case EAP:
          configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
          configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
          configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
          configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
          configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
          configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
          configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
          configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
          configuration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);

          configuration.status = WifiConfiguration.Status.ENABLED;
          // Enterprise fields are copied from security as given; a null enterpriseConfig throws
          // into the catch and null is returned.
          configuration.enterpriseConfig.setIdentity(security.identity);
          configuration.enterpriseConfig.setPassword(security.password);
          configuration.enterpriseConfig.setEapMethod(security.eapMethod);
          configuration.enterpriseConfig.setPhase2Method(security.phase2auth);
          configuration.enterpriseConfig.setAnonymousIdentity(security.anonidentity);
          break;

        default:
          Log.e(TAG, String.format(Locale.ENGLISH, "Unknown security type (%s)",
              security.securityType));
          return null;
      }
    } catch(Exception e) {
      e.printStackTrace();
      return null;
    }

    return configuration;
  }
}
