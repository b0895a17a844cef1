/*
 * Static address settings, serialized to a JSON object.
 */
package com.pelnoro.network_manager.objects;

import org.json.JSONException;
import org.json.JSONObject;

public class StaticIp {
    public String ipAddress;
    public String netmask;
    public String gateway;
    public String dns1;
    public String dns2;

    /**
     * ipAddress is written under "address"; the other keys match the field names. A null field
     * leaves its key out, and a JSONException returns whatever was put so far.
     */
    public JSONObject toJSON() {
        JSONObject output = new JSONObject();

        try {
            output.put("address", this.ipAddress);
            output.put("netmask", this.netmask);
            output.put("gateway", this.gateway);
            output.put("dns1", this.dns1);
            output.put("dns2", this.dns2);
        }
        catch (JSONException ex) {
        }

        return output;
    }
}
