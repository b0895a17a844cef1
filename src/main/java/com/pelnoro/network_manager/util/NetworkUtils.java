/*
 * Converts IPv4 addresses and netmasks between text, integer and InetAddress forms. It also
 * validates user-entered network, proxy and Wi-Fi settings, and derives MAC addresses from
 * interfaces, link-local IPv6 addresses and sysfs. Every method is static and keeps no state. The
 * integer form used throughout puts the first octet in the lowest byte, so intToInetAddress,
 * inetAddressToInt and prefixLengthToNetmaskInt agree with each other. The gateway, netmask, DNS
 * and single-address checks go through isValidIpAddress, which applies a strict dotted-quad
 * pattern before parsing with numericToInetAddress.
 */
package com.pelnoro.network_manager.util;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.Editable;
import android.util.Patterns;

import com.pelnoro.media_unit.enums.NetworkTypeConstants;
import com.pelnoro.network_manager.objects.SecurityType;
import com.pelnoro.shared.objects.ContextEx;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.IntegerEx;
import com.pelnoro.shared.objects.ListsEx;
import com.pelnoro.shared.objects.StringEx;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class NetworkUtils {

	/**
	 * Converts an IPv4 address stored as an integer (lowest byte first) to an InetAddress
	 * without resolving any hostname.
	 *
	 * @param dotQuad
	 *            IPv4 address
	 * @return InetAddress with dotQuad passed value as address
	 */
	public static InetAddress intToInetAddress(int dotQuad) {
		// The lowest byte becomes the first octet: 0x0100A8C0 gives bytes C0, A8, 00, 01, which is
		// 192.168.0.1.
		byte[] addressBytes = { (byte)(0xff & dotQuad),
				(byte)(0xff & (dotQuad >> 8)),
				(byte)(0xff & (dotQuad >> 16)),
				(byte)(0xff & (dotQuad >> 24)) };

		// getByAddress fails only on an illegal array length, and this array always holds four
		// bytes.
		try {
			return InetAddress.getByAddress(addressBytes);
		} catch (UnknownHostException e) {
			throw new AssertionError();
		}
	}

	/**
	 * Returns an integer representation of {@code inetAddress}.
	 *
	 * @param inetAddress
	 *            IP address
	 * @return inetAddress as int
	 */
	public static int inetAddressToInt(Inet4Address inetAddress) throws IllegalArgumentException {
		byte[] addr = inetAddress.getAddress();
		return ((addr[3] & 0xff) << 24) | ((addr[2] & 0xff) << 16) | ((addr[1] & 0xff) << 8) | (addr[0] & 0xff);
	}

	/**
	 * Converts the netmask address formatted as 255.255.255.0 to the prefix length format using a
	 * simple bitwise function.
	 */
	public static int netmaskToPrefixLength(String netmask) {
		int i = 0;
		int val = 0;

		// The dot is quoted because split takes a regex, and an unquoted dot there matches any
		// character.
		String splitStr[] = netmask.split(Pattern.quote("."));
		for (String str : splitStr) {
			i = Integer.parseInt(str);
			val <<= 8;
			val |= i;
		}

		// Bit counting ignores byte order, so this big-endian value gives the same count as the
		// low-byte-first form, here 24.
		return netmaskIntToPrefixLength(val);
	}

	/**
	 * Convert a IPv4 prefix length to a netmask integer.
	 *
	 * @param prefixLength the network prefix length (0 <= prefix <= 32)
	 * @return the netmask as an integer
	 * @throws IllegalArgumentException if the prefix length is out of range
	 */
	public static int prefixLengthToNetmaskInt(int prefixLength) throws IllegalArgumentException {
		if (prefixLength < 0 || prefixLength > 32) {
			throw new IllegalArgumentException("Invalid prefix length (0 <= prefix <= 32)");
		}

		// Shifting a long avoids Java's int shift masking, under which a shift by 32 would leave
		// every bit set. Prefix 0 yields 0 after the cast, and prefix 24 yields 0xFFFFFF00.
		int value = (int) (0xffffffffL << (32 - prefixLength));
		// This swaps to the low-byte-first layout used here: 0xFFFFFF00 becomes 0x00FFFFFF.
		return Integer.reverseBytes(value);
	}

	/**
	 *
	 * Convert a IPv4 netmask integer to a prefix length
	 *
	 * @param netmask as an integer -- eg, 0x00FFFFFF for a /24 netmask
	 * @return the network prefix length
	 */
	public static int netmaskIntToPrefixLength(int netmask) {
		// Only the number of set bits counts, so the result does not depend on their positions or
		// on byte order.
		return Integer.bitCount(netmask);
	}

	/**
	 * Returns the network part of an IPv4 or IPv6 address for the given prefix length.
	 */
	public static InetAddress getNetworkPart(InetAddress address, int prefixLength) {
		if (address == null) {
			throw new RuntimeException("getNetworkPart doesn't accept null address");
		}

		// The address bytes are masked in place and turned back into an address; their length, 4
		// or 16, sets the allowed prefix range.
		byte[] array = address.getAddress();

		if (prefixLength < 0 || prefixLength > array.length * 8) {
			throw new RuntimeException("getNetworkPart - bad prefixLength");
		}

		int offset = prefixLength / 8;
		int reminder = prefixLength % 8;
		// With remainder 0 the shifted value 0xFF00 truncates to a zero byte, so the byte at
		// offset is cleared entirely.
		byte mask = (byte)(0xFF << (8 - reminder));

		// At a full-length prefix the offset equals the array length, so no byte is masked and the
		// address comes back unchanged.
		if (offset < array.length) array[offset] = (byte)(mask & array[offset]);

		offset++;

		for (; offset < array.length; offset++) {
			array[offset] = 0;
		}

		InetAddress netPart = null;
		try {
			netPart = InetAddress.getByAddress(array);
		} catch (UnknownHostException e) {
			throw new RuntimeException("getNetworkPart error - " + e.toString());
		}

		return netPart;
	}

	/**
	 * Converts a numeric IP address string into an InetAddress using
	 * InetAddress.parseNumericAddress(), falling back to InetAddress.getByName().
	 */
	public static InetAddress numericToInetAddress(String address) throws IllegalArgumentException {
		InetAddress inetAddress = null;
		Class<InetAddress> clazz = InetAddress.class;

		// parseNumericAddress is looked up reflectively. When it cannot be found or invoked, or
		// throws for the given text, getByName is used instead, and getByName may also resolve a
		// hostname.
		try {
			Method parseNumericAddress = clazz.getMethod("parseNumericAddress", String.class);
			inetAddress = (InetAddress) parseNumericAddress.invoke(null, address);
		} catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException nsme) {
			nsme.printStackTrace();
			try {
				inetAddress = InetAddress.getByName(address);
			} catch (UnknownHostException e) {
				// isValidIpAddress catches this unchecked exception and reports the address as
				// invalid.
				throw new IllegalArgumentException(e);
			}

		}

		return inetAddress;
	}

	/**
	 * Tries to convert address to InetAddress.
	 */
	public static InetAddress stringToInetAddress(String address) {
		// Empty input or any resolution failure returns null instead of throwing.
		if (StringEx.isEmpty(address)) return null;

		try {
			return InetAddress.getByName(address);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Tries to convert address to InetAddress.
	 */
	public static InetAddress stringToInetAddress(Editable editable) {
		return stringToInetAddress(String.valueOf(editable));
	}

	/**
	 * Calculate Gateway.
	 * @param address IP Address.
	 * @param netMask Network Mask.
	 * @return Gateway address.
	 */
	public static InetAddress getGateway(InetAddress address, InetAddress netMask) {
		byte[] netAddress = address.getAddress();
		byte[] netMaskAddress = netMask.getAddress();

		byte[] bytes = new byte[4];
		bytes[0] = (byte) (netAddress[0] & netMaskAddress[0]);
		bytes[1] = (byte) (netAddress[1] & netMaskAddress[1]);
		bytes[2] = (byte) (netAddress[2] & netMaskAddress[2]);
		bytes[3] = (byte) 1;

		try {
			return InetAddress.getByAddress(bytes);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static boolean isValidGatewayAddress(String address) {
		return isValidIpAddress(address);
	}

	/**
	 * Any valid dotted quad passes here, including one whose set bits are not contiguous.
	 */
	public static boolean isValidNetmaskAddress(String address) {
		return isValidIpAddress(address);
	}

	public static boolean isValidDnsAddresses(String[] addresses) {
		// An absent or empty DNS list counts as valid; otherwise every entry must pass.
		if (ListsEx.isEmpty(addresses)) {
			return true;
		}

		for (String address : addresses) {
			if (!isValidIpAddress(address)) {
				return false;
			}
		}

		return true;
	}

	public static boolean isValidDnsAddress(String address) {
		return isValidIpAddress(address);
	}

	/**
	 * Matches exactly four decimal octets from 0 to 255 without leading zeros. The lookahead after
	 * each dot rejects a trailing dot, so "1.2.3.4." fails.
	 */
	private static final Pattern IPV4_PATTERN =  Pattern.compile("^(([0-9]|[1-9][0-9]|1[0-9][0-9]|2[0-4][0-9]|25[0-5])(\\.(?!$)|$)){4}$");

	public static boolean isValidIpAddress(String address) {
		try {
			// A null address makes matcher throw, and the catch turns that into false, as it does
			// for any failure in numericToInetAddress.
			if (!IPV4_PATTERN.matcher(address).matches()) {
				return false;
			}

			return (numericToInetAddress(address) != null);
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean isValidIpAddress(Editable editable) {
		try {
			// A null Editable also ends in false through the catch.
			return isValidIpAddress(editable.toString());
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean isValidProxyAddress(String proxyAddress) {
		if (StringEx.isEmpty(proxyAddress)) return false;

		String lowerCaseProxyAddress = proxyAddress.toLowerCase();

		Pattern pattern = Patterns.WEB_URL;
		// The whole lowercased string must match Android's WEB_URL pattern; a partial match is
		// rejected.
		Matcher matcher = pattern.matcher(lowerCaseProxyAddress);
		if (!matcher.matches()) return false;

		return true;
	}

	public static boolean isValidProxyAddress(Editable editable) {
		return isValidProxyAddress(String.valueOf(editable));
	}

	public static boolean isValidProxyPort(String proxyPort) {
		// The text must equal the string form of what IntegerEx.valueOf returns for it, so input
		// that does not round-trip unchanged is rejected before the range check.
		if (!StringEx.equals(String.valueOf(IntegerEx.valueOf(proxyPort)), proxyPort)) return false;

		return isValidProxyPort(IntegerEx.valueOf(proxyPort).intValue());
	}

	public static boolean isValidProxyPort(Editable editable) {
		return isValidProxyPort(String.valueOf(editable));
	}

	public static boolean isValidProxyPort(int port) {
		return port >= 0 && port <= 65535;
	}

	public static boolean isValidWifiPassword(String password) {
		return !StringEx.isEmpty(password);
	}

	public static boolean isValidWifiPassword(String password, SecurityType securityType) {
		if (!isValidWifiPassword(password)) return false;

		// EAP networks skip the length rule. Every other security type needs at least eight
		// characters, so the seven-character "secret1" fails for them.
		return securityType == SecurityType.EAP || password.length() >= 8;
	}

	public static List<WifiConfiguration> getWifiConfigurations() {
		WifiManager wifiManager = (WifiManager)ContextEx.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return wifiManager.getConfiguredNetworks();
	}

	public static String hardwareAddrToString(byte[] addr) {
		// Only the first six bytes are printed, as lowercase colon-separated hex; a non-empty
		// array shorter than six bytes throws ArrayIndexOutOfBoundsException.
		if (ListsEx.isEmpty(addr)) return null;

		String hardwareAddr = String.format("%02X:%02X:%02X:%02X:%02X:%02X",
				addr[0] & 0xff,
				addr[1] & 0xff,
				addr[2] & 0xff,
				addr[3] & 0xff,
				addr[4] & 0xff,
				addr[5] & 0xff).toLowerCase();

		return hardwareAddr;
	}

	public static String getMacAddressFromIpv6(final Inet6Address ipv6Address) {
		byte[] macAddress = null;

		if (ipv6Address != null) {
			byte[] ipv6 = ipv6Address.getAddress();
			if ((ipv6 != null) && (ipv6.length == 16)) {
				// Only an fe80-prefixed address with ff:fe in bytes 11 and 12, which marks a
				// modified EUI-64 interface identifier, is converted; anything else returns null.
				if (ipv6[0] == (byte) 0xfe
						&& ipv6[1] == (byte) 0x80
						&& ipv6[11] == (byte) 0xff
						&& ipv6[12] == (byte) 0xfe) {
					macAddress = new byte[6];
					// Flipping bit 0x02 of byte 8 undoes the EUI-64 universal/local inversion:
					// fe80::211:22ff:fe33:4455 gives 00 11 22 33 44 55.
					macAddress[0] = (byte) (ipv6[8] ^ 0x02);
					macAddress[1] = ipv6[9];
					macAddress[2] = ipv6[10];
					macAddress[3] = ipv6[13];
					macAddress[4] = ipv6[14];
					macAddress[5] = ipv6[15];
				}
			}
		}

		if (macAddress == null) return null;

		// The output has no separators, for example "001122334455", which is the 12-digit form
		// NetworkUtilsEx.isIpLocallyAdministered matches.
		StringBuilder sb = new StringBuilder();
		for (byte b: macAddress) {
			// If it is a single digit, make sure it have 0 in front (proper padding)
			if (Integer.toHexString(b & 0xFF).length() == 1) sb.append("0");

			// Add number to string
			sb.append(Integer.toHexString(b & 0xFF));
		}

		return sb.toString();
	}

	/**
	 * Get the link-local IPv6 address of the first up, non-loopback interface.
	 * @param useIPv6  true=look for the ipv6 address, false=return null
	 * @return  address or null
	 */
	public static Inet6Address getIPAddress(boolean useIPv6) throws SocketException {
		// Returns the first link-local IPv6 address in interface enumeration order. With useIPv6
		// false, every interface is still walked but nothing matches, so the result is null.
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			if (!ni.isUp() || ni.isLoopback()) {
				continue;
			}

			for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
				if (useIPv6 && addr instanceof Inet6Address) {
					if (addr.isLinkLocalAddress()) return (Inet6Address) addr;
				}
			}
		}

		return null;
	}

	public static String getMacHardwareAdrr() {
		WifiManager wifiManager = (WifiManager) ContextEx.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		if (wifiInfo == null) return null;

		return wifiInfo.getMacAddress();
	}

	private static NetworkTypeConstants getNetworkInterfaceType(NetworkInterface ni) {
		// Interfaces are classified by substrings of their names, tested in this order, so a name
		// containing both "wlan" and "eth" counts as Wi-Fi; unmatched names give null.
		String name = ni.getName();
		if (StringUtils.containsIgnoreCase(name, "wlan")) return NetworkTypeConstants.WIFI;
		if (StringUtils.containsIgnoreCase(name, "eth")) return NetworkTypeConstants.ETHERNET;
		if (StringUtils.containsIgnoreCase(name, "ppp")) return NetworkTypeConstants.MOBILE;
		return null;
	}

	private static boolean isValidMacAddress(String mac) {
		if (mac == null) return false;
		if (StringUtils.isEmpty(StringUtils.trim(mac))) return false;
		// The fixed rejected values are compared case-sensitively in lowercase; the final pattern
		// allows colon or dash separators.
		if ("00:e0:4c:81:88:02".equals(mac)) return false;
		if ("00:90:4c:11:22:33".equals(mac)) return false;
		if ("00:00:00:00:00:00".equals(mac)) return false;
		if ("02:00:00:00:00:00".equals(mac)) return false;
		if (!mac.matches("^([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})$")) return false;
		return true;
	}

	public static boolean isValidPelnoRoID(String id) {
		// Trimming is used only for the emptiness test, and the pattern below runs on the
		// untrimmed text. A null id fails here because trimming null gives null.
		if (StringUtils.isEmpty(StringUtils.trim(id))) return false;
		if (StringUtils.equals(id, "020000000003")) return false;
		if (StringUtils.equals(id, "020000000000")) return false;
		if (StringUtils.equals(id, "000000000000")) return false;

		if (!id.matches("^([0-9A-Fa-f]{12})$")) return false;
		return true;
	}

	public static String getEthernetMacHardwareAddr() {
		try {
			// Takes the first Ethernet-classified interface whose hardware address formats to a
			// valid MAC. Any exception during enumeration abandons this search and moves on to the
			// sysfs fallback.
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				NetworkTypeConstants networkInterfaceType = getNetworkInterfaceType(ni);
				if (!NetworkTypeConstants.equals(NetworkTypeConstants.ETHERNET, networkInterfaceType)) continue;

				byte[] hardwareAddress = ni.getHardwareAddress();
				if (hardwareAddress == null) continue;

				// HW address to string.
				StringBuilder result = new StringBuilder();
				for (byte mac : hardwareAddress) {
					// %02X prints each byte as its unsigned two-digit value; the trailing colon is
					// removed below before lowercasing.
					result.append(String.format("%02X:", mac));
				}

				if (result.length() > 0) result.deleteCharAt(result.length() - 1);

				String macAddress = result.toString().toLowerCase();
				if (!isValidMacAddress(macAddress)) continue;

				return macAddress;
			}
		} catch (Exception e) {
			// Ignore it
		}

		try {
			// The fallback reads eth0's address from sysfs and returns it as read, provided it
			// passes isValidMacAddress.
			String macAddress = FileEx.readString(new File("/sys/class/net/eth0/address"));
			if (isValidMacAddress(macAddress)) return macAddress;
		} catch (Exception e) {
		}

		return null;
	}
}
