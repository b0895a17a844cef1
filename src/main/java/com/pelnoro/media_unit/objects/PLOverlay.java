/*
 * A website item whose link points to an overlay page, with colour and size options appended as
 * query parameters. The base link is taken first from the "overlayUrl" experimental option in
 * PLResponse, then from an asset file named "overlay_3" (any case), then from
 * assets/overlay_2/index.html if that file exists. With none of these, getLink returns null. The
 * constructor fixes the item as a website with mobile disabled and network-only caching.
 */
package com.pelnoro.media_unit.objects;

import android.util.Log;

import com.pelnoro.media_unit.enums.PLItemTypeConstants;
import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.utils.PLStorage;
import com.pelnoro.media_unit.utils.web.WebCacheStrategyConstants;
import com.pelnoro.shared.objects.CollectionsEx;
import com.pelnoro.shared.objects.MapEx;
import com.pelnoro.shared.objects.Predicate;
import com.pelnoro.shared.objects.URI;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

public class PLOverlay extends PLItemWeb
{
    private static final String TAG = PLOverlay.class.getName();

    private String getBaseLink()
    {
        if (PLResponse.getInstance().getExperimentalOptions().has("overlayUrl"))
        {
            return PLResponse.getInstance().getExperimentalOptions().get("overlayUrl");
        }

        final PLAdditionalFile item = CollectionsEx.search(this.assetFiles, new Predicate<PLAdditionalFile>()
        {
            @Override
            public boolean apply(PLAdditionalFile item)
            {
                return StringUtils.equalsIgnoreCase(item.name, "overlay_3");
            }
        });

        if (item != null)
        {
            return item.getFile().toURI().toString();
        }

        return null;
    }

    @Override
    public String getLink()
    {
        String link = this.getBaseLink();

        if (link == null)
        {
            final File file = PLStorage.getFile(PLStorageFolderConstants.ASSETS, "overlay_2/index.html");
            if (file.exists())
                link = file.toURI().toString();
        }

        if (link == null)
        {
            return null;
        }

        // The case-insensitive TreeMap sorts parameters by name, for example backgroundColor
        // before color before outlineColor, and merges keys that differ only in case.
        final Map<String, String> params = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        final ExperimentalOptions options = PLResponse.getInstance().getExperimentalOptions();

        if (options.containsKey("overlayOutlineColor"))
        {
            params.put("outlineColor", options.get("overlayOutlineColor"));
        }

        if (options.containsKey("overlayBackgroundColor"))
        {
            params.put("backgroundColor", options.get("overlayBackgroundColor"));
        }

        if (options.containsKey("overlayColor"))
        {
            params.put("color", options.get("overlayColor"));
        }

        if (options.containsKey("overlayTrailColor"))
        {
            params.put("trailColor", options.get("overlayTrailColor"));
        }

        if (options.containsKey("overlaySize"))
        {
            params.put("size", options.get("overlaySize"));
        }

        // With no overlay options set, the base link is returned unchanged.
        if (!MapEx.isEmpty(params))
        {
            return URI.createURL(link, params);
        }

        return link;
    }

    public PLOverlay()
    {
        Log.d(TAG, "Overlay created");

        this.mobileDisabled = true;
        this.type = PLItemTypeConstants.WEBSITE;

        // Ensures experimentalOptions is non-null for the inherited code that reads it.
        if (this.experimentalOptions == null)
        {
            this.experimentalOptions = new ExperimentalOptions();
        }

        this.cacheStrategy = WebCacheStrategyConstants.NETWORK_ONLY;
    }
}
