/*
 * Mirrors the IP assignment choices DHCP and STATIC, each with a code equal to its name. get looks
 * a code up in a map filled once in the static block, and returns null for a code it does not
 * hold.
 */
package com.pelnoro.network_manager.util;

import com.pelnoro.shared.objects.CaseInsenstiveHashMap;

import java.util.EnumSet;
import java.util.Map;

public enum IpAssignmentEx
{
    DHCP("DHCP"),STATIC("STATIC");

    private static final Map<String,IpAssignmentEx> lookup = new CaseInsenstiveHashMap<String,IpAssignmentEx>();

    static
    {
        for (IpAssignmentEx s : EnumSet.allOf(IpAssignmentEx.class))
            lookup.put(s.getCode(), s);
    }

    private final String code;

    IpAssignmentEx(String code) {
        this.code = code;
    }

    public String getCode() { return code; }

    public static IpAssignmentEx get(String code)
    {
        return lookup.get(code);
    }
}
