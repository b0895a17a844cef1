/*
 * Reads the device's network state from Java's NetworkInterface list. It provides the first usable
 * IPv4 address, either as text or as a big-endian number, whether an interface of a given type
 * exists or is up, and a MAC address per type. Interface types come only from name substrings, so
 * getInterface, isAvailable and getMacAddress all classify through getNetworkInterfaceType.
 * Availability flags and MAC addresses live in two static maps shared across calls, and
 * isAvailable keeps rescanning until getMacAddress has cached a MAC for that type. MAC lookup
 * tries several sources in turn and writes a value read from an interface to a per-type data file.
 */
package com.pelnoro.media_unit.utils;

import android.util.Log;

import com.pelnoro.media_unit.enums.NetworkTypeConstants;
import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.enums.UnitTypeConstants;
import com.pelnoro.media_unit.objects.SonySystemApi;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.ListsEx;
import com.pelnoro.shared.objects.SysUtils;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class NetworkUtils {

    private static final String TAG = "PelnoRo NetworkUtils";
    private static final Pattern IPV4_PATTERN;
    private static final Pattern IPV6_STD_PATTERN;
    /**
     * Per-type result of the last isAvailable scan; a type with no entry counts as unavailable.
     */
    private static Map<NetworkTypeConstants, Boolean> _available;
    /**
     * Per-type MAC cache filled by getMacAddress; while an entry is empty, both getMacAddress and
     * isAvailable look it up again.
     */
    private static final Map<NetworkTypeConstants, String> _macAddresses;

    static
    {
        IPV4_PATTERN = Pattern.compile(
                "^(" +
                        "25[0-5]|2[0-4][0-9]|[0-1]?[0-9]?[0-9]" +
                        ")(\\." +
                        "(25[0-5]|2[0-4][0-9]|[0-1]?[0-9]?[0-9])" +
                        "){3}$");

        // Only the full eight-group form with 1 to 4 hex digits per group; compressed forms using
        // "::" are rejected.
        IPV6_STD_PATTERN = Pattern.compile(
                "^(?:[0-9a-fA-F]{1,4}:){7}[0-9a-fA-F]{1,4}$");

        _available = new HashMap<>();

        _macAddresses = new HashMap<>();
    }

    public static int convertNetmaskToCIDR(InetAddress netmask)
    {
        byte[] netmaskBytes = netmask.getAddress();
        int cidr = 0;
        boolean zero = false;
        for(byte b : netmaskBytes)
        {
            int mask = 0x80;

            for(int i = 0; i < 8; i++)
            {
                int result = b & mask;
                if(result == 0)
                    zero = true;
                else if(zero)
                    throw new IllegalArgumentException("Invalid netmask.");
                else
                    cidr++;
                mask >>>= 1;
            }
        }
        return cidr;
    }

    /**
     * getIPv4Raw stores the first octet in the lowest byte, so extracting the low byte first
     * prints the octets in order; a raw 0 yields null.
     */
    private static String getIPv4()
    {
        long ip = getIPv4Raw();
        return ip != 0 ? String.format(Locale.US, "%d.%d.%d.%d", (ip) & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff, (ip >> 24) & 0xff) : null;
    }

    public static long getIPv4Long()
    {
        long ip = getIPv4Raw();
        if (ip == 0) return 0;
        long swap = swapEndian(ip);
        return castUnsigned(swap);
    }

    private static long getIPv4Raw()
    {
        try
        {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
            {
                // The interface named "p2p0" is excluded together with loopback and down
                // interfaces.
                if (networkInterface.isLoopback() || !networkInterface.isUp() || "p2p0".equals(networkInterface.getName())) continue;

                for (InetAddress addr : Collections.list(networkInterface.getInetAddresses()))
                {
                    // IPv4 is recognised by matching the textual host address, so IPv6 entries on
                    // the same interface are skipped.
                    if (!isIPv4Address(addr.getHostAddress())) continue;

                    byte[] addrArr = addr.getAddress();
                    long result = 0;
                    for (int i = 0; i < addrArr.length; i++)
                        result += (addrArr[i] & 0xFFL) << (8 * i);

                    return result;
                }
            }
        }
        catch (SocketException e)
        {
            Log.e(TAG, "Failed to fetch active network interface due to SocketException.", e);
        }

        return 0;
    }

    public static String getIP()
    {
        return getIPv4();
    }

    /**
     * Rejects null, blank, four fixed addresses and anything not in six hex pairs. Either ':' or
     * '-' may separate the pairs, even mixed within one address.
     */
    public static boolean isValidMacAddress(String macAddress)
    {
        if (macAddress == null) return false;
        if (StringUtils.isEmpty(StringUtils.trim(macAddress))) return false;

        if ("00:e0:4c:81:88:02".equals(macAddress)) return false;
        if ("00:90:4c:11:22:33".equals(macAddress)) return false;
        if ("00:00:00:00:00:00".equals(macAddress)) return false;
        if ("02:00:00:00:00:00".equals(macAddress)) return false;

        if (!macAddress.matches("^([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})$")) return false;

        return true;
    }

    /**
     * Substring match, checked in this order: "wlan0" gives WIFI, "eth0" gives ETHERNET, "ppp0"
     * gives MOBILE, and any other name gives null.
     */
    private static NetworkTypeConstants getNetworkInterfaceType(final NetworkInterface networkInterface)
    {
        final String name = networkInterface.getName();
        if (StringUtils.containsIgnoreCase(name, "wlan")) return NetworkTypeConstants.WIFI;
        if (StringUtils.containsIgnoreCase(name, "eth")) return NetworkTypeConstants.ETHERNET;
        if (StringUtils.containsIgnoreCase(name, "ppp")) return NetworkTypeConstants.MOBILE;
        return null;
    }

    public static boolean isUp(NetworkTypeConstants type)
    {
        try
        {
            // getInterface returns null on emulators or when no interface matches; the resulting
            // NullPointerException is caught, so both cases report false.
            return getInterface(type).isUp();
        }
        catch (SocketException | NullPointerException ignored) { }

        return false;
    }

    /**
     * Returns the first enumerated interface whose name maps to the type, whether up or down.
     */
    private static NetworkInterface getInterface(NetworkTypeConstants type)
    {
        if (type == null) return null;

        if (SysUtils.isEmulator()) return null;

        try
        {
            for (NetworkInterface networkInterface : java.util.Collections.list(NetworkInterface.getNetworkInterfaces()))
            {
                if (!NetworkTypeConstants.equals(type, getNetworkInterfaceType(networkInterface))) continue;

                return networkInterface;
            }
        }
        catch (SocketException e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Rescans while no MAC is cached or no flag is stored for the type; after that the stored flag
     * is reused.
     * Emulators always report true.
     */
    public static boolean isAvailable(NetworkTypeConstants type)
    {
        if (type == null) return false;

        if (SysUtils.isEmulator()) return true;

        if (StringUtils.isEmpty(_macAddresses.get(type)) || !_available.containsKey(type))
        {
            try
            {
                // The flag is set to false before scanning, so an enumeration failure or no match
                // leaves the type stored as unavailable.
                _available.put(type, false);

                for (final NetworkInterface networkInterface :
                        java.util.Collections.list(NetworkInterface.getNetworkInterfaces()))
                {
                    if (!NetworkTypeConstants.equals(type, getNetworkInterfaceType(networkInterface))) continue;

                    _available.put(type, true);

                    break;
                }
            }
            catch (SocketException e)
            {
                e.printStackTrace();
            }
        }

        return _available.containsKey(type) && _available.get(type);
    }

    public static String getMacForEmulator()
    {
        return "02:00:00:00:00:03";
    }

    public static String getMacAddress(final NetworkTypeConstants type)
    {
        if (type == null) return null;

        // On Sony units, the last known connection list is tried first; a valid address is
        // returned directly and is not cached, and otherwise lookup falls through.
        if (UnitTypeConstants.isSony())
        {
            final SonySystemApi.NetworkInfo networkInfo = SonySystemApi.getLastKnownNetworkInfo();
            if (networkInfo != null)
            {
                for (final SonySystemApi.NetworkConnection connection : networkInfo.connections)
                {
                    if (StringUtils.startsWithIgnoreCase(connection.netif, "wlan"))
                    {
                        if (type == NetworkTypeConstants.WIFI && isValidMacAddress(connection.hwAddr))
                        {
                            return connection.hwAddr;
                        }
                    }
                    else if (StringUtils.startsWithIgnoreCase(connection.netif, "eth"))
                    {
                        if (type == NetworkTypeConstants.ETHERNET && isValidMacAddress(connection.hwAddr))
                        {
                            return connection.hwAddr;
                        }
                    }
                }
            }
        }

        // Emulators get a fixed address without touching the cache or files.
        if (SysUtils.isEmulator()) return getMacForEmulator();

        // Lookup order on a cache miss: the per-type data file, then the interface's hardware
        // address, then the kernel's sysfs address file.
        if (StringUtils.isEmpty(_macAddresses.get(type)))
        {
            String macAddress;

            // The file name comes from the lowercased enum name, e.g. WIFI reads "mac-wifi.dat" in
            // the data folder.
            final File dataFile =
                PLStorage.getFile(PLStorageFolderConstants.DATA, String.format("mac-%s.dat", type.name().toLowerCase()));

            if (isValidMacAddress(macAddress = FileEx.readString(dataFile)))
            {
                _macAddresses.put(type, macAddress);
            }
            else
            {
                try
                {
                    for (final NetworkInterface networkInterface :
                            java.util.Collections.list(NetworkInterface.getNetworkInterfaces()))
                    {
                        if (!NetworkTypeConstants.equals(type, getNetworkInterfaceType(networkInterface))) continue;

                        // Only interfaces whose names map to the requested type are read; a null
                        // hardware address skips straight to the interface's addresses.
                        final byte[] macAddressArray = networkInterface.getHardwareAddress();

                        if (macAddressArray != null)
                        {
                            final StringBuilder stringBuilder = new StringBuilder();
                            for (final byte macAddressByte : macAddressArray)
                            {
                                // %02X prints a negative byte as unsigned, so bytes 0x0A, 0xAB
                                // give "0A:AB:"; the trailing colon is then removed and the text
                                // lowercased to "0a:ab".
                                stringBuilder.append(String.format("%02X:", macAddressByte));
                            }

                            if (stringBuilder.length() > 0)
                                stringBuilder.deleteCharAt(stringBuilder.length() - 1);

                            // Only a valid address is written to the data file, so later calls and
                            // restarts read it from there first.
                            if (isValidMacAddress(macAddress = stringBuilder.toString().toLowerCase()))
                            {
                                FileEx.writeString(dataFile, macAddress);
                                _macAddresses.put(type, macAddress);
                                break;
                            }
                        }

                        if (!ListsEx.isEmpty(networkInterface.getInterfaceAddresses()))
                        {
                            for (final InterfaceAddress address :
                                    networkInterface.getInterfaceAddresses())
                            {
                                final InetAddress ia = address.getAddress();
                                if (ia instanceof Inet4Address)
                                {
                                    macAddress = ia.getHostAddress();
                                    if (isValidMacAddress(macAddress))
                                    {
                                        FileEx.writeString(dataFile, macAddress);
                                        _macAddresses.put(type, macAddress);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                catch (Exception ignored) { }

                // Runs after the interface scan whenever the data file was invalid. A valid sysfs
                // value replaces the cache entry but is not written to the data file, and MOBILE
                // has no case here.
                try
                {
                    switch (type)
                    {
                        case WIFI:
                        {
                            macAddress = FileEx.readString(new File("/sys/class/net/wlan0/address"));
                            if (isValidMacAddress(macAddress))
                            {
                                _macAddresses.put(type, macAddress);
                            }
                            break;
                        }
                        case ETHERNET:
                        {
                            macAddress = FileEx.readString(new File("/sys/class/net/eth0/address"));
                            if (isValidMacAddress(macAddress))
                            {
                                _macAddresses.put(type, macAddress);
                            }
                            break;
                        }
                    }
                }
                catch (Exception ignored) { }
            }
        }

        // Returns null when every source failed, and the next call retries all sources.
        return _macAddresses.get(type);
    }

    public static String getIpAddress()
    {
        return getIP();
    }

    private static boolean isIPv4Address(String input)
    {
        return IPV4_PATTERN.matcher(input).matches();
    }

    public static boolean isIPv6StdAddress(String input)
    {
        return IPV6_STD_PATTERN.matcher(input).matches();
    }

    /**
     * Keeps only the low 32 bits, so the result lies between 0 and 4294967295.
     */
    private static long castUnsigned(long ip)
    {
        return ip & 4294967295L;
    }

    /**
     * Reverses the four low bytes, turning the little-endian packing of getIPv4Raw into network
     * order.
     */
    private static long swapEndian(long ip)
    {
        return ((ip & 0xFF) << 24) + ((ip & 0xFF00) << 8) + ((ip & 0xFF0000) >> 8) + ((ip >> 24) & 0xFF);
    }

}
