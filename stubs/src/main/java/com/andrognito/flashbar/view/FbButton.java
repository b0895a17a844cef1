// Stand-in for Flashbar (not served by any registry): the action button view of the flash bar layout.
package com.andrognito.flashbar.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** Text button used for the flash bar's actions. */
public class FbButton extends TextView {

    public FbButton(Context context) {
        super(context);
    }

    public FbButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
