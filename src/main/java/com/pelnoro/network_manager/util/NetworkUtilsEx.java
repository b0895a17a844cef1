/*
 * Reaches the hidden android.net.NetworkUtils class through a lazily created HiddenClass to start
 * and stop DHCP by interface name. It also checks host reachability, converts IPv4 addresses and
 * prefix lengths to and from low-byte-first integers, reads eth0's carrier state and maps network
 * types to link names. The two DHCP methods share the cached HiddenClass and log and return false
 * when it cannot be created.
 */
package com.pelnoro.network_manager.util;

import android.os.Build;
import android.util.Log;

import com.pelnoro.media_unit.enums.NetworkTypeConstants;
import com.pelnoro.shared.objects.BooleanEx;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.HiddenClass;
import com.pelnoro.shared.objects.StringEx;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Android NetworkUtils wrapper.
 *
 */

public class NetworkUtilsEx {
private static final String TAG = NetworkUtilsEx.class.getCanonicalName();

    private static HiddenClass instance = null;

    /**
     * A failed creation leaves instance null, so creation is retried on each later call until it
     * succeeds.
     */
    private static HiddenClass getInstance() {
        if (instance == null) {
            try {
                instance = HiddenClass.createInstance("android.net.NetworkUtils");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return instance;
    }

    public enum HostStatus {  HOST_OK, HOST_EMPTY, HOST_INVALID, HOST_UNREACHABLE, HOST_NETWORK_ERROR }
    public static HostStatus checkHostStatus(String hostToCheck, int timeout){
        if (StringEx.isEmpty(hostToCheck)) {
            Log.e(TAG, "Empty host provided to checkHostStatus!");
            return HostStatus.HOST_EMPTY;
        }

        if (StringEx.equals(hostToCheck, "0.0.0.0")) {
            return HostStatus.HOST_INVALID;
        }

        try {
            InetAddress inAddress = InetAddress.getByName(hostToCheck);
            if(inAddress.isReachable(timeout)) {
                return HostStatus.HOST_OK;
            }
            return HostStatus.HOST_UNREACHABLE;
        }  catch (UnknownHostException e) {
            Log.e(TAG, "Host " + hostToCheck + "is not a valid host!");
            Log.e(TAG, e.getMessage());
            return HostStatus.HOST_INVALID;
        }
        catch (IOException e) {
            Log.e(TAG, "Network error occured while trying to reach " + hostToCheck);
            Log.e(TAG, e.getMessage());
            return HostStatus.HOST_NETWORK_ERROR;
        }
    }

    /**
     * Convert a IPv4 address from an integer to a dotted string (0x04030201 -> 1.2.3.4).
     * The lowest byte of hostAddress becomes the first part of the address.
     */
    public static String intToAddress(int hostAddress) {
        return ((hostAddress) & 0xff) + "." +
                ((hostAddress >> 8 ) & 0xff) + "." +
                ((hostAddress >> 16) & 0xff) + "." +
                ((hostAddress >> 24) & 0xff);
    }

    /**
     * Convert a IPv4 address string to an integer.
     * Returns -1 if the address cannot be resolved.
     */
    public static int addressToInt(String netAddress) {
        byte[] host = new byte[0];
        try {
            host = InetAddress.getByName(netAddress).getAddress();
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return -1;
        }

        int hostAddress = (host[0] & 0xff) |
                ((host[1] & 0xff) << 8) |
                ((host[2] & 0xff) << 16) |
                ((host[3] & 0xff) << 24);

        return hostAddress;
    }

    /**
     * Convert a IPv4 netmask prefix length (24) to a netmask string (255.255.255.0)
     */
    public static String prefixLengthToAddress(int prefixLength) {
        String mask = null;

        if (prefixLength < 0 || prefixLength > 32) return null;

        int value = prefixLength == 0 ? 0 : 0xffffffff << (32 - prefixLength);

        int reverseValue = Integer.reverseBytes(value);
        mask = intToAddress(reverseValue);

        return mask;
    }

    public static boolean stopDhcp(String interfaceName) {
        HiddenClass networkUtils = getInstance();
        if (networkUtils == null) {
            Log.e(TAG, "networkUtils == null!!!");
            return false;
        }

        Log.d(TAG, "stopDhcp on " + interfaceName);
        // BooleanEx.valueOf converts the hidden method's Boolean result to the returned boolean.
        return BooleanEx.valueOf((Boolean) networkUtils.invokeMethod("stopDhcp", interfaceName));
    }

    public static boolean runDhcp(String interfaceName, DhcpResultsEx dhcpResults) {
        HiddenClass networkUtils = getInstance();
        if (networkUtils == null) {
            Log.e(TAG, "networkUtils == null!!!");
            return false;
        }

        Log.d(TAG, "runDhcp on " + interfaceName);
        // The wrapped results object is passed unwrapped so the hidden method can fill it.
        return BooleanEx.valueOf((Boolean) networkUtils.invokeMethod("runDhcp", interfaceName, dhcpResults.getObject()));
    }

    public static boolean isEthernetCablePluggedIn() {
        // From API 26 on, the cable is reported as plugged in without reading sysfs; below that,
        // only a carrier value of exactly 1 counts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) return true;

        long carrier = 0L;

        // read the carrier value (returns 1 if cable is plugged in; otherwise 0)
        String netLink = "/sys/class/net/eth0/carrier";
        File netFile = new File(netLink);
        carrier = FileEx.readLong(netFile);

        if (carrier == 1L) return true;

        return false;
    }

    public static String getLinkName(NetworkTypeConstants networkType) {
        // Only Ethernet and Wi-Fi map to fixed link names; mobile and every other type give null.
        switch (networkType) {
            case ETHERNET:
                return "eth0";
            case WIFI:
                return "wlan0";
            case MOBILE:
                return null;

            default:
                return null;
        }
    }

    public static boolean isIpLocallyAdministered(String ipv6MacAddress) {
        // Expects the 12-digit hex form produced by NetworkUtils.getMacAddressFromIpv6. It tests
        // bit 0x02 of the first octet through the second digit, so "021122334455" matches and
        // "001122334455" does not.
        return ipv6MacAddress.matches("^([0-9A-Fa-f][2367abefABEF][0-9A-Fa-f]{10})$");
    }
}
