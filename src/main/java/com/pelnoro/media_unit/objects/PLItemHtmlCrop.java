/*
 * Extracts crop and login settings for web pages from stored HTML and exposes them per item. Two
 * HTML layouts are recognized: a simple one with a one-pixel iframe and a scripted redirect, and a
 * settings layout whose script block runs in a V8 runtime to produce a pageSettings object. Parsed
 * results go into a static cache keyed by file path or raw text, and the getCropInfo overloads
 * prefer data already stored on an item before parsing its base file.
 */
package com.pelnoro.media_unit.objects;

import android.util.Log;

import com.eclipsesource.v8.V8;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.JSONObjectEx;
import com.pelnoro.shared.objects.RectEx;
import com.pelnoro.shared.objects.SizeEx;
import com.pelnoro.shared.objects.URI;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PLItemHtmlCrop extends PLItemWeb {
    private static final String TAG = "PLItemHtmlCrop";
    /**
     * Keys are prefixed with "file:" or "data:" so a path and identical raw text cannot collide;
     * only non-null results are stored, so unparsable input is parsed again on every lookup.
     */
    private static Map<Object, HtmlCropData> htmlCropDataCache;
    public HtmlCropData cropInfo;

    /**
     * Falls back to the item's link when the file yields no main page.
     */
    public static String getUrl(PLItemHtml item) {
        HtmlCropData cropData = getHtmlCropDataWithCache(item.getBaseFile());
        if (cropData != null && cropData.main != null) {
            return cropData.main.url;
        }
        return item.link;
    }

    public PLItemHtmlCrop(JSONObjectEx obj) {
        super(obj);
        this.cropInfo = getHtmlCropData(obj);
    }

    public static HtmlCropData getHtmlCropData(JSONObjectEx item) {
        try {
            // Treats the item's "name" value as HTML text; a missing key or any failure yields
            // null.
            return getHtmlCropDataWithCache(item.getString("name"));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static HtmlCropData getHtmlCropDataWithCache(File file) {
        if (htmlCropDataCache == null) {
            htmlCropDataCache = new HashMap();
        }
        HtmlCropData cropData = htmlCropDataCache.get("file:" + file.getAbsolutePath());
        if (cropData == null) {
            cropData = getHtmlCropData(FileEx.readString(file));
            if (cropData != null) {
                htmlCropDataCache.put("file:" + file.getAbsolutePath(), cropData);
            }
        }
        return cropData;
    }

    public static HtmlCropData getHtmlCropDataWithCache(String data) {
        if (htmlCropDataCache == null) {
            htmlCropDataCache = new HashMap();
        }
        HtmlCropData cropData = htmlCropDataCache.get("data:" + data);
        if (cropData == null) {
            cropData = getHtmlCropData(data);
            if (cropData != null) {
                htmlCropDataCache.put("data:" + data, cropData);
            }
        }
        return cropData;
    }

    private static HtmlCropData getHtmlCropData(String data) {
        try {
            // Text without the settings marker is tried as the simple layout, which needs both the
            // iframe and the redirect function to be present.
            if (!StringUtils.contains(data, "BELOW ARE THE SETTINGS AND PARAMETERS TO MODIFY, PLEASE DO NOT REMOVE ANY ROWS, ONLY MODIFY VALUES, USE ON/OFF VALUES TO ENABLE OR DISABLE FEATURES")) {
                if (!StringUtils.containsIgnoreCase(data, "<iframe width=1 height=1 src=\"") || !StringUtils.contains(data, "function redirect() {")) {
                    return null;
                }
                HtmlCropData cropData = new HtmlCropData();
                // Greedy groups take everything up to the last closing quote on the same line,
                // since "." does not cross line breaks.
                Matcher loginMatcher = Pattern.compile("<iframe .* src=\"(.*)\">").matcher(data);
                if (loginMatcher.find()) {
                    // The iframe source becomes a GET login page and the redirect target below
                    // becomes the main page; either stays null when its pattern is not found.
                    cropData.login = new HtmlCropPage(HtmlCropPageMethod.GET, loginMatcher.group(1));
                }
                Matcher redirectMatcher = Pattern.compile("window.location = \"(.*)\"").matcher(data);
                if (redirectMatcher.find()) {
                    cropData.main = new HtmlCropPage(redirectMatcher.group(1));
                }
                return cropData;
            }
            // The script runs from just after the first text/javascript tag to the end-of-values
            // marker; if the marker comes before the tag, substring throws and the outer catch
            // returns null.
            int scriptTagStart = data.indexOf("<script type=\"text/javascript\">");
            if (scriptTagStart == -1) {
                return null;
            }
            int scriptStart = data.indexOf(">", scriptTagStart);
            if (scriptStart == -1) {
                return null;
            }
            int scriptBodyStart = scriptStart + 1;
            int scriptEnd = data.indexOf("/***    END OF VALUES    ***/");
            if (scriptEnd == -1) {
                return null;
            }
            String script = data.substring(scriptBodyStart, scriptEnd);
            // Evaluate the settings script to obtain the pageSettings object as JSON
            V8 v8 = V8.createV8Runtime();
            String jsonString;
            try {
                // The appended line makes the script's final value the JSON text of pageSettings,
                // so the settings script must define that variable.
                jsonString = v8.executeStringScript(script + "\nJSON.stringify(pageSettings);\n");
            } finally {
                // Released in finally so the native runtime is freed even when the script throws.
                v8.release();
            }
            try {
                JSONObjectEx jsonData = new JSONObjectEx(new JSONObject(jsonString));
                HtmlCropData cropData = new HtmlCropData();
                cropData.main = new HtmlCropPage(jsonData.getString("url"));
                if (jsonData.getBoolean("doCrop")) {
                    // A crop rectangle is built from the start and size values only when doCrop is
                    // true; otherwise crop stays unset.
                    cropData.main.crop = new RectEx(jsonData.getInt("cropStartX"), jsonData.getInt("cropStartY"), jsonData.getInt("cropSizeX"), jsonData.getInt("cropSizeY"));
                }
                cropData.main.scale = jsonData.getInt("scale");
                cropData.main.viewport = new SizeEx(jsonData.getInt("origWidth"), jsonData.getInt("origHeight"));
                if (jsonData.getBoolean("doLogin")) {
                    // Login pages from this layout are POSTs, and each login parameter is copied
                    // as a string.
                    cropData.login = new HtmlCropPage(HtmlCropPageMethod.POST, jsonData.getString("loginUrl"));
                    if (jsonData.getJSONObject("loginParameters") != null) {
                        cropData.login.params = new HashMap();
                        JSONObjectEx params = jsonData.getJSONObject("loginParameters");
                        for (String key : params.getAllKeys()) {
                            cropData.login.params.put(key, params.getString(key));
                        }
                    }
                    // A login whose domain equals the fixed domain in this check, ignoring case,
                    // is dropped.
                    if (cropData.login != null && StringUtils.equalsIgnoreCase("example.com", URI.getDomain(cropData.login.url))) {
                        cropData.login = null;
                    }
                }
                try {
                    // When the source has the scale setting commented out, scale is forced to 100
                    // whatever pageSettings held.
                    if (Pattern.compile("/\\*\\s*var scaleStr").matcher(data).find()) {
                        Log.d(TAG, "Scaling disabled!");
                        cropData.main.scale = 100;
                    }
                } catch (Exception e) {
                }
                return cropData;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static HtmlCropPage getCropLoginInfo(PLItemBase item) {
        HtmlCropData cropData = getCropInfo(item);
        if (cropData != null) {
            return cropData.login;
        }
        return null;
    }

    public static HtmlCropPage getCropMainInfo(PLItemBase item) {
        HtmlCropData cropData = getCropInfo(item);
        if (cropData != null) {
            return cropData.main;
        }
        return null;
    }

    /**
     * Returns null for items of any other type.
     */
    public static HtmlCropData getCropInfo(PLItemBase item) {
        if (item instanceof PLItemHtmlCrop) {
            return getCropInfo((PLItemHtmlCrop) item);
        }
        if (item instanceof PLItemHtml) {
            return getCropInfo((PLItemHtml) item);
        }
        return null;
    }

    /**
     * Crop data already on the item wins; otherwise the base file is parsed through the cache.
     */
    public static HtmlCropData getCropInfo(PLItemHtml item) {
        if (item.cropData != null) {
            return item.cropData;
        }
        return getHtmlCropDataWithCache(item.getBaseFile());
    }

    public static HtmlCropData getCropInfo(PLItemHtmlCrop item) {
        if (item.cropInfo != null) {
            return item.cropInfo;
        }
        return getHtmlCropDataWithCache(item.getBaseFile());
    }

    public static boolean isSupported() {
        return true;
    }
}
