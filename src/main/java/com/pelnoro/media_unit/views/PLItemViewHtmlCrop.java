/*
 * Shows a cropped web page region in the inherited web view, with the address built from the item
 * by PLItemHtmlCrop. reloadData fills in the item's crop data from its base file when the item has
 * none, then runs the inherited reload. isBypassingCache reads that crop data. The static
 * isSupported gate turns this view on through a host match or an experimental "htmlcrop" flag.
 */
package com.pelnoro.media_unit.views;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.pelnoro.media_unit.objects.HtmlCropData;
import com.pelnoro.media_unit.objects.PLItemBase;
import com.pelnoro.media_unit.objects.PLItemHtml;
import com.pelnoro.media_unit.objects.PLItemHtmlCrop;
import com.pelnoro.media_unit.objects.PLResponse;
import com.pelnoro.shared.objects.URI;

import org.apache.commons.lang3.StringUtils;

public class PLItemViewHtmlCrop extends PLItemViewWeb {

    @Override
    public boolean isBypassingCache() {
        // Only with the stock WebView class, the login URL and then the main URL are each checked
        // for cache bypass. Any exception, such as absent crop data, skips that check and falls
        // through to the item's cacheOfflineDisabled flag.
        if (PLItemViewWeb.getDefaultWebViewClass() == WebView.class) {
            try {
                if (PLWebView.isBypassingCache(object.webcrop.login.url)) {
                    return true;
                }
            } catch (Exception e) { }
            try {
                if (PLWebView.isBypassingCache(object.webcrop.main.url)) {
                    return true;
                }
            } catch (Exception e) { }
        }
        return object.cacheOfflineDisabled;
    }

    @Override
    protected String getAddress() {
        return PLItemHtmlCrop.getUrl((PLItemHtml) object);
    }

    @Override
    protected void reloadData() {
        // Crop data is loaded once from the base file and kept on the item, so later reloads reuse
        // it.
        if (object != null && object.webcrop == null) {
            object.webcrop = PLItemHtmlCrop.getHtmlCropDataWithCache(object.getBaseFile());
        }
        super.reloadData();
    }

    @Override
    public void reload() {
        super.reload();
    }

    @Override
    protected void reloadWeb() {
        super.reloadWeb();
    }

    public PLItemViewHtmlCrop(Context context) {
        super(context);
    }

    public PLItemViewHtmlCrop(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PLItemViewHtmlCrop(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Needs PLItemHtmlCrop support first. Then any of these gives true, checked in order: a main
     * URL host ending in one of two listed domain suffixes, the global experimental "htmlcrop"
     * option, or the item's own option. Any exception is printed and gives false.
     */
    public static boolean isSupported(PLItemBase item) {
        if (!PLItemHtmlCrop.isSupported()) {
            return false;
        }
        try {
            HtmlCropData data = PLItemHtmlCrop.getCropInfo(item);
            if (data != null) {
                String host = URI.getHost(data.main.url);
                if (StringUtils.endsWith(host, "centiro.com")) {
                    return true;
                }
                if (StringUtils.endsWith(host, "klipfolio.com")) {
                    return true;
                }
            }
            if (PLResponse.getExperimentalOptions(PLResponse.getInstance()).getBool("htmlcrop")) {
                return true;
            }
            if (item.getExperimentalOptions().getBool("htmlcrop")) {
                return true;
            }
        } catch (Exception e) { e.printStackTrace(); }
        return false;
    }
}
