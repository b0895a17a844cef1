/*
 * Plain holder of Wi-Fi credentials and security options; the EAP fields default to null or zero.
 */
package com.pelnoro.network_manager.objects;

public class WifiSecurity {
    public String password;
    public SecurityType securityType;
    public boolean hiddenSSID;
    public String identity = null;
    public String anonidentity = null;
    public int eapMethod = 0;
    public int phase2auth = 0;
}
