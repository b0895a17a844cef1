/*
 * Holds one page request used for cropping: its URL, method, body encoding, form params and
 * credentials, plus display settings. Those settings are a scale percent defaulting to 100, a
 * timeout, a crop rectangle and a viewport. getAuth builds credentials from the explicit fields or
 * from common form parameter names.
 */
package com.pelnoro.media_unit.objects;

import com.pelnoro.shared.objects.MapEx;
import com.pelnoro.shared.objects.RectEx;
import com.pelnoro.shared.objects.SizeEx;
import com.pelnoro.shared.objects.StringEx;

import java.util.Map;

import okhttp3.MediaType;

import org.apache.commons.lang3.StringUtils;

public class HtmlCropPage {
    public String url;
    public Map<String, Object> params;

    public String username;
    public String password;

    public HtmlCropPageMethod method;
    public MediaType encoding;

    public int scale                    = 100;
    public int timeout                  = 0;
    public RectEx crop                  = null;
    public SizeEx viewport              = null;

    public HtmlCropPage()
    {}

    public HtmlCropPage(HtmlCropPageMethod method, String url)
    {
        this.url = url;
        this.method = method;
    }

    public HtmlCropPage(String url)
    {
        this.url = url;
    }

    public static StringEx.UriAuth getAuth(HtmlCropPage htmlCropPage) {
        return htmlCropPage != null ? htmlCropPage.getAuth() : null;
    }

    public StringEx.UriAuth getAuth()
    {
        // Explicit fields win, and each one falls back to the params independently. Example:
        // username set and password empty with params {"pwd": "x"} uses "x". The cast assumes the
        // matched param value is a String. The result is null unless both the username and the
        // password end up non-empty.
        String username = this.username;
        String password = this.password;
        // fall back to well-known form parameter names
        if(StringUtils.isEmpty(username))
            username = (String)MapEx.getAny(this.params, "username", "user", "name");
        if(StringUtils.isEmpty(password))
            password = (String)MapEx.getAny(this.params, "password", "pass", "passwd", "pw", "pwd");
        return !StringEx.isEmpty(username) && !StringEx.isEmpty(password) ? new StringEx.UriAuth(username, password) : null;
    }
}
