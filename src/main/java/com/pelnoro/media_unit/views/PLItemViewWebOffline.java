/*
 * Displays a web item from content stored on the device instead of fetching it live. Loading first
 * asks the offline renderer to prepare this item, then lets the base web view load the page.
 * getAddress supplies that page: a file URL for the main offline target, extended with the saved
 * "args" read as JSON from the offline target file, then with the current NTP time and this view's
 * UUID. Reloading is turned off and load errors are suppressed.
 */
package com.pelnoro.media_unit.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.pelnoro.media_unit.objects.PLOffline;
import com.pelnoro.media_unit.utils.NTPDate;
import com.pelnoro.media_unit.utils.PLWebOfflineRenderer;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.JSONObjectEx;
import com.pelnoro.shared.objects.MapEx;
import com.pelnoro.shared.objects.URI;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PLItemViewWebOffline extends PLItemViewWeb {
    private static final String TAG = "PLItemViewWebOffline";

    public PLItemViewWebOffline(Context context) { super(context); }
    public PLItemViewWebOffline(Context context, AttributeSet attrs)  { super(context, attrs); }
    public PLItemViewWebOffline(Context context, AttributeSet attrs, int defStyle)  { super(context, attrs, defStyle); }

    @Override
    protected void loadWebsite() {
        Log.d(TAG, "reloadWeb");
        // Requests offline rendering for this item before the base class starts loading the
        // address.
        PLWebOfflineRenderer.createFor(object).request();

        super.loadWebsite();
    }

    @Override
    protected boolean canReload() {
        return false;
    }

    @Override
    protected boolean isErrorSuppressed() {
        return true;
    }

    @Override
    public String getAddress() {
        Log.d(TAG, "Offline available?");

        // The main target's file URI is the fallback: it is returned unchanged when the data file
        // reads as null, and if parsing throws JSONException, whatever url holds at that point is
        // returned.
        String url = PLOffline.getMainTarget(object).toURI().toString();

        Log.d(TAG, "Offline available? YES!");

        String data = null;
        try {
            data = FileEx.readString(PLOffline.getTarget(object));

            if (data == null) {
                Log.d(TAG, "Offline data is empty!");
                return url;
            }

            JSONObjectEx json = new JSONObjectEx(new JSONObject(data));
            Map<String, String> attributes = json.getStringMap("args");

            // With no saved args, the address keeps only the file URI before time and uuid are
            // added.
            if (MapEx.isEmpty(attributes))
                Log.d(TAG, "Offline args = (empty)");
            else {
                url = URI.createURL(url, attributes);

                Log.d(TAG, "Offline url with args = " + url);
            }

            // The NTP-corrected time in milliseconds makes loads at different moments produce
            // different addresses.
            attributes = MapEx.of(new HashMap<String, String>(), "time", String.valueOf(NTPDate.now().getTime()));
            url = URI.createURL(url, attributes);

            // The uuid is merged last, after args and time.
            attributes = MapEx.of(new HashMap<String, String>(), "uuid", getUUID());
            url = URI.createURL(url, attributes);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "Offline available? YES! url = " + url);

        return url;
    }
}
