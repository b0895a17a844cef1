/*
 * Lists the network connection types and offers a comparison that accepts nulls.
 */
package com.pelnoro.media_unit.enums;

public enum NetworkTypeConstants {
	WIFI,
	ETHERNET,
	MOBILE;
	
    /**
     * Two nulls count as equal and exactly one null as unequal, so the instance equals call is
     * only reached with both values non-null.
     */
    public static boolean equals(NetworkTypeConstants type1, NetworkTypeConstants type2) {
        if (type1 == null && type2 == null)
            return true;
        
        if ((type1 == null) != (type2 == null))
            return false;
        
        if (!type1.equals(type2))
            return false;
        
        return true;
    }	
}
