/*
 * Two ways of assigning an IP address: automatically by DHCP, or statically.
 */
package com.pelnoro.network_manager.objects;

public enum IpMode
{
	DHCP,
	STATIC
}
