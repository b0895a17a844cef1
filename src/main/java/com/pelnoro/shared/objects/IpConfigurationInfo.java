/*
 * Holds an IP assignment mode plus optional static address, gateway, netmask and DNS list as
 * public fields.
 */
package com.pelnoro.shared.objects;

import java.util.List;

public class IpConfigurationInfo {
  public enum IpAssignment {
    STATIC,
    DHCP,
    UNASSIGNED
  }

  /**
   * One shared instance with only ipAssignment set; all other fields are null.
   */
  public static IpConfigurationInfo DHCP = new IpConfigurationInfo(IpAssignment.DHCP);

  public IpAssignment ipAssignment;
  public String ip;
  public String gateway;
  public String netmask;
  public List<String> dns;

  public IpConfigurationInfo() {

  }

  public IpConfigurationInfo(IpAssignment ipAssignment) {
    this.ipAssignment =ipAssignment;
  }
}
