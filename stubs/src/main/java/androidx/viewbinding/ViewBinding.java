// Stand-in for androidx.viewbinding (not served by any registry): the interface generated view bindings implement.
package androidx.viewbinding;

import android.view.View;

/** A generated binding for one layout. */
public interface ViewBinding {

    /** The outermost view of the bound layout. */
    View getRoot();
}
