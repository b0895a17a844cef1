/*
 * Holds one display view of a playlist response, filled from JSON by onDataJSON. onDataJSON reads
 * the plain fields, derives a capped width and height from the resolution, and settles the
 * transition from several sources, each later source overriding the earlier ones. The
 * isScheduledAt overloads delegate to schedules and treat a missing schedule as always on. Two
 * notions of identity exist: the equals comparator matches views by key, while the static equals
 * matches them by id.
 */
package com.pelnoro.media_unit.objects;

import com.pelnoro.media_unit.R;
import com.pelnoro.media_unit.utils.NTPDate;
import com.pelnoro.shared.objects.DateComponents;
import com.pelnoro.shared.objects.EqualComparator;
import com.pelnoro.shared.objects.JSONObjectEx;
import com.pelnoro.shared.objects.MapEx;
import com.pelnoro.shared.objects.ResourcesEx;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;

public class PLView {
    public String backgroundColor;
    public boolean ismain;
    public int id;
    public String name;
    public int xres;
    public int yres;
    public int slaveof;
    public int width;
    public int height;
    public int newPlaylistMaxLength;
    public PLTransition transition;
    public int priority;
    public PLSchedules schedules;
    public String rotation;
    public float volumeLevel;
    public boolean overlay;
    public String key;
    public int cornerRadius;
    public boolean splashContainer;
    public String tag;
    public WeakReference<PLResponse> parent;
    public Map<String, String> experimentalOptions;
    public List<PLLayer> layers = new ArrayList<>();

    /**
     * Matches views by key through StringUtils.equals, so two views with null keys count as equal.
     * The static equals below compares by id instead.
     */
    public final static EqualComparator<PLView> equals = (a, b) -> StringUtils.equals(a.key,b.key);
    /**
     * Sorts ascending by priority. Views whose JSON had no priority get -1 and so sort ahead of
     * any view with priority 0 or more.
     */
    public final static Comparator<PLView> comparatorByPriority = (a, b) -> Integer.compare(a.priority,b.priority);

    public PLView() {
        // NOP
    }

    /**
     * Delegates to onDataJSON, so a JSONException there leaves a partly filled view rather than
     * reaching the caller.
     */
    public PLView(JSONObjectEx json) {
        onDataJSON(json);
    }

    /**
     * Assigns fields in order. When a read throws JSONException, the remaining assignments are
     * skipped and the fields set so far keep their values. A non-numeric cornerRadius or
     * transitionDuration option makes Integer.valueOf throw NumberFormatException, which this
     * catch does not take, so that exception leaves the method.
     */
    public void onDataJSON(JSONObjectEx json) {
        try {
            backgroundColor = json.getString("backgroundColor", null);
            experimentalOptions = ExperimentalOptions.parse(json);
            ismain = json.getBoolean("ismain", false);
            id = json.getInt("id");
            name = json.getString("name");
            rotation = json.getString("rotation");
            slaveof = json.getInt("slaveof", -1);
            xres = json.getInt("xres", -1);
            yres = json.getInt("yres", -1);
            priority = json.getInt("priority", -1);
            newPlaylistMaxLength = json.getInt("newPlaylistMaxLength");
            volumeLevel = json.getFloat("volumeLevel", 1f);

            // Sets a side only when it exceeds the limit for its orientation. For 3840×2160 the
            // first two checks give width 1920 and height 1080, and for 2160×3840 the last two
            // give height 1920 and width 1080. For 1920×1080 or smaller, or a square resolution,
            // none apply, and width and height keep their current values (0 on a new view).
            if(xres > yres && xres > 1920) {
                width = 1920;
            }
            if(xres > yres && yres > 1080) {
                height = 1080;
            }
            if(yres > xres && yres > 1920) {
                height = 1920;
            }
            if(yres > xres && xres > 1080) {
                width = 1080;
            }
            // A string transition selects the default kind and duration from resources, and an
            // object is parsed by PLTransition. Any exception here is swallowed and leaves
            // transition as it was.
            try {
                if (json.has("transition")) {
                    if (json.isString("transition")) {
                        transition = new PLTransition(PLTransition.PLTransitionKindConstants.get(ResourcesEx.getString(R.string.TransitionDefaultKind)), ResourcesEx.getInteger(R.integer.TransitionDefaultDuration));
                    } else {
                        transition = new PLTransition(json.getJSONObject("transition"));
                    }
                }
            } catch (Exception error) {
                // invalid transition
            }
            // A transitionKind key replaces whatever the transition block produced with the same
            // resource defaults.
            if(json.has("transitionKind")) {
                transition = new PLTransition(PLTransition.PLTransitionKindConstants.get(ResourcesEx.getString(R.string.TransitionDefaultKind)), ResourcesEx.getInteger(R.integer.TransitionDefaultDuration));
            }
            if(!MapEx.isEmpty(experimentalOptions)) {
                if(experimentalOptions.containsKey("cornerRadius")) {
                    cornerRadius = Integer.valueOf(experimentalOptions.get("cornerRadius"));
                }
                // Experimental options are applied last, but only when both transitionKind and
                // transitionDuration are present. One without the other leaves the earlier
                // transition in place.
                if(experimentalOptions.containsKey("transitionKind") && experimentalOptions.containsKey("transitionDuration")) {
                    transition = new PLTransition(PLTransition.PLTransitionKindConstants.get(experimentalOptions.get("transitionKind")), Integer.valueOf(experimentalOptions.get("transitionDuration")));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean isScheduledNow() {
        return isScheduledAt(new Date());
    }

    /**
     * A view with no schedules counts as scheduled at any moment. The other overloads follow the
     * same rule for their date types.
     */
    public boolean isScheduledAt(Date date) {
        return schedules == null || schedules.contains(date);
    }

    public boolean isScheduledAt(DateComponents components) {
        return schedules == null || schedules.contains(components);
    }

    public boolean isScheduledAt(NTPDate date) {
        return schedules == null || schedules.contains(date);
    }

    /**
     * XOR returns false when exactly one side is null. Two nulls pass through a == b as identical,
     * so only non-null, distinct views reach the id comparison.
     */
    public static boolean equals(PLView a, PLView b) {
        if (a == null ^ b == null)
            return false;
        if (a == b)
            return true;
        return !(a.id != b.id);
    }

    public String getTitle() {
        return name;
    }

    public String getKey() {
        return key;
    }

    public boolean isSplashContainer() {
        return splashContainer;
    }
}
