package com.pelnoro.media_unit.utils;

import com.pelnoro.media_unit.enums.NetworkTypeConstants;

/**
 * Sources the PelnoRo ID and credentials can come from
 */
public enum PLCredentialSourceConstants {
    /**
     * Ethernet adapter MAC
     */
    ETHERNET,
    /**
     * WiFi adapter MAC
     */
    WIFI,
    /**
     * Generated MAC address
     */
    VIRTUAL_MAC,
    /**
     * ID provided by a system app
     */
    SYSTEM_APP,
    /**
     * ID and credentials kept by the media unit itself
     */
    MEDIA_UNIT;
    /**
     * Only the two adapter MAC sources map to a network type. VIRTUAL_MAC, SYSTEM_APP and
     * MEDIA_UNIT return null.
     */
    public static NetworkTypeConstants getNetworkSource(PLCredentialSourceConstants credentialSource)
    {
        switch (credentialSource)
        {
            case ETHERNET:
                return NetworkTypeConstants.ETHERNET;
            case WIFI:
                return NetworkTypeConstants.WIFI;
        }
        return null;
    }
}
