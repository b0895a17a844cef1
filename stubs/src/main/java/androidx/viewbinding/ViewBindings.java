// Stand-in for androidx.viewbinding (not served by any registry): the id lookup generated bindings use.
package androidx.viewbinding;

import android.view.View;
import android.view.ViewGroup;

/** Lookup helper for generated view bindings. */
public final class ViewBindings {

    private ViewBindings() {
    }

    /** Finds the view with the id among the descendants of rootView, not rootView itself; null if none. */
    @SuppressWarnings("unchecked")
    public static <V extends View> V findChildViewById(View rootView, int id) {
        if (!(rootView instanceof ViewGroup)) {
            return null;
        }
        ViewGroup group = (ViewGroup) rootView;
        for (int i = 0; i < group.getChildCount(); i++) {
            View view = group.getChildAt(i).findViewById(id);
            if (view != null) {
                return (V) view;
            }
        }
        return null;
    }
}
