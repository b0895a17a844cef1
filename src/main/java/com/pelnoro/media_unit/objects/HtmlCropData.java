/*
 * Describes how to scale and crop a web page and how to log in to it first. It is built from JSON,
 * or from a comma-separated query string converted into that JSON. main always gets the given url;
 * its scale comes from actualZoom as a percentage, and its viewport and crop rectangle come from
 * "cropping". If present, login gets a method, form URL, encoding, credentials and numbered form
 * params. Each section is parsed in its own try, so a bad section is logged and skipped while the
 * others still apply.
 */
package com.pelnoro.media_unit.objects;

import com.pelnoro.shared.objects.DoubleEx;
import com.pelnoro.shared.objects.IntegerEx;
import com.pelnoro.shared.objects.JSONObjectEx;
import com.pelnoro.shared.objects.RectEx;
import com.pelnoro.shared.objects.SizeEx;
import com.pelnoro.shared.objects.StringEx;
import com.pelnoro.shared.objects.URI;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HtmlCropData {
    public HtmlCropPage main;
    public HtmlCropPage logout;
    public HtmlCropPage login;

    public HtmlCropData() {}

    public static StringEx.UriAuth getAuth(HtmlCropData htmlCropData) {
        return htmlCropData != null ? htmlCropData.getAuth() : null;
    }

    public StringEx.UriAuth getAuth() {
        return HtmlCropPage.getAuth(login);
    }

    public static int getScale(HtmlCropData htmlCropData) {
        // A stored scale of 0 or 1 is treated as unset and becomes 100. Example: actualZoom 1.25
        // gives scale 125, so getScaleFactor returns 1.25.
        return htmlCropData != null && htmlCropData.main != null && htmlCropData.main.scale != 0 && htmlCropData.main.scale != 1 ? htmlCropData.main.scale : 100;
    }

    public static float getScaleFactor(HtmlCropData htmlCropData) {
        return getScale(htmlCropData) / 100.0f;
    }

    public static HtmlCropData createFromQueryString(String sQueryString, String url)
    {
        try {
            // Maps the flat parameters onto the layout the JSON constructor reads: actualZoom at
            // the top level, the resolution and crop values inside "cropping", and cropActualZoom
            // as cropping.actualZoom.
            Map<String, String> params = URI.getParams("?" + sQueryString, ",");

            JSONObject jsonHtmlCropData = new JSONObject();
            jsonHtmlCropData.put("actualZoom", DoubleEx.parseDouble(params.get("actualZoom")));
            JSONObject jsonCroppingData = new JSONObject();
            jsonCroppingData.put("defaultResX", IntegerEx.valueOf(params.get("defaultResX")));
            jsonCroppingData.put("defaultResY", IntegerEx.valueOf(params.get("defaultResY")));
            jsonCroppingData.put("cropFromX", IntegerEx.valueOf(params.get("cropFromX")));
            jsonCroppingData.put("cropFromY", IntegerEx.valueOf(params.get("cropFromY")));
            jsonCroppingData.put("cropSizeX", IntegerEx.valueOf(params.get("cropSizeX")));
            jsonCroppingData.put("cropSizeY", IntegerEx.valueOf(params.get("cropSizeY")));
            if(params.containsKey("cropActualZoom"))
                jsonCroppingData.put("actualZoom", DoubleEx.parseDouble(params.get("cropActualZoom")));
            jsonHtmlCropData.put("cropping", jsonCroppingData);

            // Returns null only when building the JSON throws a JSONException.
            return new HtmlCropData(new JSONObjectEx(jsonHtmlCropData), url);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public HtmlCropData(JSONObjectEx jsonData, String url)
    {
        main = new HtmlCropPage(url);
        if(jsonData.has("actualZoom")) {
            try {
                // Stored as a truncated percentage, so a zoom of 1.5 becomes 150.
                main.scale = (int) (jsonData.getFloat("actualZoom") * 100);
            }
            catch (Exception ex){ ex.printStackTrace(); }
        }
        if(jsonData.has("cropping")) {
            try {
                // The cropping zoom is read after the top-level one, so it overrides it. A missing
                // crop key after viewport is set leaves viewport filled but crop null.
                JSONObjectEx jsonCropping = jsonData.getJSONObject("cropping");
                main.viewport = new SizeEx(jsonCropping.getInt("defaultResX"), jsonCropping.getInt("defaultResY"));
                main.crop = new RectEx(jsonCropping.getInt("cropFromX"), jsonCropping.getInt("cropFromY"), jsonCropping.getInt("cropSizeX"), jsonCropping.getInt("cropSizeY"));
                if(jsonCropping.has("actualZoom")) {
                    try {
                        main.scale = (int) (jsonCropping.getFloat("actualZoom") * 100);
                    }
                    catch (Exception ex){ ex.printStackTrace(); }
                }
            }
            catch (Exception ex){ ex.printStackTrace(); }
        }
        if(jsonData.has("login")) {
            try {
                JSONObjectEx jsonHtmlCropLoginData = jsonData.getJSONObject("login");
                String sAutoLoginMethod = jsonHtmlCropLoginData.getString("method");
                String urlCropAutoLogin = jsonHtmlCropLoginData.getString("formUrl");
                // An unrecognised method name gives a null method. login is assigned before the
                // remaining reads, so a later failure leaves a partly filled login page.
                login = new HtmlCropPage(HtmlCropPageMethod.get(sAutoLoginMethod), urlCropAutoLogin);
                login.encoding = MediaType.parse(jsonHtmlCropLoginData.getString("encoding"));
                login.username = jsonHtmlCropLoginData.getString("username");
                login.password = jsonHtmlCropLoginData.getString("password");
                if(jsonHtmlCropLoginData.has("params")) {
                    JSONObjectEx jsonParams = jsonHtmlCropLoginData.getJSONObject("params");
                    login.params = new HashMap<>();
                    // Reads param1, param2 and so on, stopping at the first gap: with param1,
                    // param2 and param4 present, only the first two are read. Entries with an
                    // empty name are skipped.
                    for(int i = 1; jsonParams.has("param" + i); i++){
                        JSONObjectEx jsonParam = jsonParams.getJSONObject("param" + i);
                        String name = jsonParam.getString("name");
                        String value = jsonParam.getString("value");
                        if(!StringUtils.isEmpty(name))
                            login.params.put(name, value);
                    }
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
