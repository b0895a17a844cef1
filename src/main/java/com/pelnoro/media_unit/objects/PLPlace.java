/*
 * Describes a location as three numeric ids plus a realm, with value equality over all four fields
 * and a JSON form carrying the same fields. The static helper handles nulls, equals(Object)
 * narrows the type, and both end in the field comparison of equals(PLPlace).
 */
package com.pelnoro.media_unit.objects;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PLPlace
{
    public int regionID;
    public int channelID;
    public int companyID;
    public String realm;
    
    /**
     * Two nulls compare equal and a single null compares unequal. Otherwise the call goes to
     * equals(PLPlace), because value2's static type selects that overload.
     */
    public static boolean equals(PLPlace value1, PLPlace value2)
    {
        if (value1 == null && value2 == null)
        	return true;
        
        if ((value1 == null) != (value2 == null))
        	return false;
        
        return value1.equals(value2);
    }
    
    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof PLPlace))
            return false;
        
        PLPlace other = (PLPlace)obj;
        
        return equals(other);
    }
    
    /**
     * All four fields must match, and every check runs even after a mismatch. realm is compared
     * ignoring case, and two null realms count as equal.
     */
    public boolean equals(PLPlace other)
    {
        boolean result;
        result = true;
        
        if (regionID != other.regionID)
            result = false;
        
        if (channelID != other.channelID)
            result = false;
        
        if (companyID != other.companyID)
            result = false;
        
        if (!StringUtils.equalsIgnoreCase(realm, other.realm))
            result = false;
        
        return result;
    }

    public JSONObject toJSON()
    {
        JSONObject json = new JSONObject();
        
        try
        {
            json.put("regionID", regionID);
            json.put("channelID", channelID);
            json.put("companyID", companyID);
            // org.json drops the key when realm is null, so the object then holds only the three
            // ids.
            json.put("realm", realm);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        
        return json;
    }
}
