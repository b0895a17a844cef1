/*
 * Describes how one item view is replaced by another: a kind and a duration. It is built directly,
 * or from JSON where a missing or unknown kind and a missing or zero duration fall back to
 * resource defaults. animate() maps the kind to the matching TransitionEx call. The nested enum
 * resolves text codes to kinds without regard to case.
 */
package com.pelnoro.media_unit.objects;

import android.animation.AnimatorListenerAdapter;
import android.util.Log;
import android.view.ViewGroup;

import com.pelnoro.media_unit.R;
import com.pelnoro.media_unit.utils.transitions.TransitionEx;
import com.pelnoro.media_unit.views.PLItemViewBase;
import com.pelnoro.shared.objects.CaseInsenstiveHashMap;
import com.pelnoro.shared.objects.JSONObjectEx;
import com.pelnoro.shared.objects.ResourcesEx;

import java.util.EnumSet;
import java.util.Map;

import org.json.JSONException;

public class PLTransition {
    private static final String TAG = "PLTransition";
    /**
     * Zero counts as no transition in isEmpty().
     */
    public int duration;
    public PLTransitionKindConstants kind;

    public enum PLTransitionKindConstants {
        NONE("none"),
        FADE("fade"),
        FADEIN("fadein"),
        CROSSFADE("crossfade"),
        SLIDEIN_FROM_LEFT("slideinfromleft"),
        SLIDEIN_FROM_RIGHT("slideinfromright"),
        SLIDEIN_FROM_TOP("slideinfromtop"),
        SLIDEIN_FROM_BOTTOM("slideinfrombottom");
        private final String code;
        /**
         * Filled once from every constant's code when the enum loads; the map ignores case, and
         * get() also lowercases its input.
         */
        private static final Map<String, PLTransitionKindConstants> lookup =
                new CaseInsenstiveHashMap<>();
        static {
            for (PLTransitionKindConstants s : EnumSet.allOf(PLTransitionKindConstants.class))
                lookup.put(s.getCode(), s);
        }
        private PLTransitionKindConstants(String code) {this.code = code;}
        public String getCode() {return code;}
        public static PLTransitionKindConstants get(String code) {
            // Returns null for a code that matches no constant.
            return lookup.get(code.toLowerCase());
        }
    }

    public PLTransition(PLTransitionKindConstants kind, int duration) {
        this.kind = kind;
        this.duration = duration;
    }

    public PLTransition(JSONObjectEx response) {
        onDataJSON(response);
    }

    public static PLTransition getDefault() {
        // Returns null, which the static isEmpty(PLTransition) treats as empty.
        return null;
    }

    public static boolean isEmpty(PLTransition transition) {
        return transition == null || transition.isEmpty();
    }

    public boolean isEmpty() {
        // A transition needs both a kind and a non-zero duration to count as present.
        return duration == 0 || kind == null;
    }

    public void onDataJSON(JSONObjectEx response) {
        try {
            // A missing "kind" key throws and leaves kind null, as an unrecognised code does, so
            // both fall through to the resource default.
            String code = response.getString("kind");
            kind = code != null ? PLTransitionKindConstants.get(code) : null;
        } catch (JSONException e) {
            kind = null;
        }
        if (kind == null) {
            // If the default resource string is not a known code either, kind stays null and
            // isEmpty() reports true.
            kind = PLTransitionKindConstants.get(ResourcesEx.getString(R.string.TransitionDefaultKind));
        }
        try {
            duration = response.getInt("duration");
        } catch (JSONException e) {
            duration = 0;
        }
        // After this, duration is non-zero unless the resource default itself is zero.
        if (duration == 0) {
            duration = ResourcesEx.getInteger(R.integer.TransitionDefaultDuration);
        }
    }

    public static void animate(final PLTransition transition,
            final PLItemViewBase<?> fromView, final PLItemViewBase<?> toView,
            final ViewGroup parent) {
        animate(transition, fromView, toView, parent, null);
    }

    public static void animate(PLTransition transition, PLItemViewBase<?> fromView,
            PLItemViewBase<?> toView, ViewGroup parent, AnimatorListenerAdapter listener) {
        // transition and its kind must be non-null, since switching on a null enum value throws
        // NullPointerException.
        switch (transition.kind) {
            case FADE:
                TransitionEx.fade(fromView, toView, parent, transition.duration, listener);
                break;
            case FADEIN:
                TransitionEx.fadeIn(fromView, toView, parent, transition.duration, listener);
                break;
            case CROSSFADE:
                TransitionEx.crossFade(fromView, toView, parent, transition.duration, listener);
                break;
            case SLIDEIN_FROM_RIGHT:
                TransitionEx.slideInFromRight(fromView, toView, parent, transition.duration, listener);
                break;
            case SLIDEIN_FROM_LEFT:
                TransitionEx.slideInFromLeft(fromView, toView, parent, transition.duration, listener);
                break;
            case SLIDEIN_FROM_TOP:
                TransitionEx.slideInFromTop(fromView, toView, parent, transition.duration, listener);
                break;
            case SLIDEIN_FROM_BOTTOM:
                TransitionEx.slideInFromBottom(fromView, toView, parent, transition.duration, listener);
                break;
            default:
                // NONE has no case and ends here, so nothing animates and the listener is not
                // handed to TransitionEx.
                Log.e(TAG, "Unknown transition");
                break;
        }
    }
}
