// Stand-in for Flashbar (not served by any registry): the progress indicator view of the flash bar layout.
package com.andrognito.flashbar.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/** Progress indicator shown beside the flash bar's content. */
public class FbProgress extends ProgressBar {

    public FbProgress(Context context) {
        super(context);
    }

    public FbProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
