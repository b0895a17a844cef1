/*
 * Wraps a hidden android.net.StaticIpConfiguration, either newly created or an existing object
 * passed in. It reads and writes the ipAddress, gateway and dnsServers fields by reflection,
 * taking and returning addresses as strings. Setters convert strings through LinkAddressEx or
 * NetworkUtils.stringToInetAddress. The ipAddress and gateway setters print reflection failures
 * instead of throwing and leave the field as it was.
 */
package com.pelnoro.network_manager.util;

import com.pelnoro.shared.objects.ClassEx;
import com.pelnoro.shared.objects.HiddenClass;
import com.pelnoro.shared.objects.ListsEx;

import java.lang.reflect.Field;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * This class provides a hidden constructor and a way to save/restore configs from outside of the
 * android.net package.
 * This class contains configuration that is specific to statically configured IP connections.
 *
 * 1. IP/netmask
 * 2. default gateway. (for the subnet, [ipAddress + netmask])
 * 3. DNS's.
 *
 */
public class StaticIpConfigurationEx {
	private final HiddenClass staticIpConfiguration;

	public StaticIpConfigurationEx() {
		staticIpConfiguration = HiddenClass.createInstance("android.net.StaticIpConfiguration");
	}

	public static <T> StaticIpConfigurationEx wrapInstance(T object) {
		// A null object yields null rather than a wrapper around nothing.
		return (object != null) ? new StaticIpConfigurationEx(object) : null;
	}

	private StaticIpConfigurationEx(Object object) {
		staticIpConfiguration = HiddenClass.wrapInstance(object);
	}

	public Object getObject() {
		return staticIpConfiguration.getObject();
	}

	public void setIpAddress(String address, String netmask) {
		try {
			Field field = getField("ipAddress");
			// Address and netmask are stored together as one link address, which getIpAddress and
			// getNetmask both read back.
			field.set(getObject(), (new LinkAddressEx(address, netmask).getObject()));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getIpAddress() {
		LinkAddressEx linkAddressEx = LinkAddressEx.wrapInstance(ClassEx.getDeclaredFieldValue(getObject(), "ipAddress"));
		return (linkAddressEx != null) ? linkAddressEx.getHostAddress() : null;
	}

	public String getNetmask() {
		LinkAddressEx linkAddressEx = LinkAddressEx.wrapInstance(ClassEx.getDeclaredFieldValue(getObject(), "ipAddress"));
		return (linkAddressEx != null) ? linkAddressEx.getNetmask() : null;
	}

	public void setGateway(String gateway) {
		// Text that fails to parse becomes null, so an invalid or empty gateway clears the field.
		InetAddress inetAddress = NetworkUtils.stringToInetAddress(gateway);
		setField("gateway", inetAddress);
	}

	public String getGateway() {
		Inet4Address gateway = (Inet4Address)ClassEx.getDeclaredFieldValue(getObject(), "gateway");
		return (gateway != null) ? gateway.getHostAddress() : null;
	}

	public void setDns(List<String> dnsServerStrs) {
		try {
			Field dnsServersField = getField("dnsServers");
			// The existing list is cleared in place and refilled in input order, skipping null and
			// unparsable entries, so the first usable entry is what getDns1 returns.
			ArrayList<InetAddress> dnsServers = (ArrayList<InetAddress>)dnsServersField.get(getObject());
			dnsServers.clear();

			for (String dnsServerStr : dnsServerStrs) {
				if (dnsServerStr == null) continue;

				InetAddress inetAddress = NetworkUtils.stringToInetAddress(dnsServerStr);
				if (inetAddress == null) continue;

				dnsServers.add(inetAddress);
			}
		} catch (IllegalAccessException iae) {
			iae.printStackTrace();
		}
	}

	public String getDns1() {
		// When ListsEx.get returns null for index 0, this method returns null too.
		Inet4Address inetAddress = ListsEx.get(getDnsServers(), 0);
		return (inetAddress != null) ? inetAddress.getHostAddress() : null;
	}

	public String getDns2() {
		Inet4Address inetAddress = ListsEx.get(getDnsServers(), 1);
		return (inetAddress != null) ? inetAddress.getHostAddress() : null;
	}

	public List<Inet4Address> getDnsServers() {
		return (List<Inet4Address>)ClassEx.getDeclaredFieldValue(getObject(), "dnsServers");
	}

	private static final String CLASS = "android.net.StaticIpConfiguration";
	private static final String TAG = StaticIpConfigurationEx.class.getCanonicalName();

	public Field getField(String fieldName) {
		try {
			// Fields are looked up by name on the hidden class. A failed lookup returns null, and
			// the resulting exception in setField is caught and printed there.
			return ClassEx.getField(CLASS, fieldName);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public void setField(String fieldName, Object object) {
		try {
			Field field = getField(fieldName);

			field.set(getObject(), object);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
