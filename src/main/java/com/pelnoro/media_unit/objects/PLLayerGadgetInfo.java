/*
 * Holds a gadget's name and endpoint, given directly or read from JSON, where a failed read
 * becomes an unchecked exception.
 */
package com.pelnoro.media_unit.objects;

import com.pelnoro.shared.objects.JSONObjectEx;

import org.json.JSONException;

class PLLayerGadgetInfo
{
    public PLLayerGadgetInfo(String name, String endpoint)
    {
        this.name = name;
        this.endpoint = endpoint;
    }

    public PLLayerGadgetInfo(JSONObjectEx data)
    {
        onDataJson(data);
    }

    public String name;
    public String endpoint;

    public void onDataJson(JSONObjectEx data)
    {
        try
        {
            this.name = data.getString("name");
            this.endpoint = data.getString("endpoint");
        }
        catch (JSONException e)
        {
            // Unchecked, so the JSON constructor can throw without declaring it.
            throw new RuntimeException(e);
        }
    }
}
