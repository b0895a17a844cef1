/*
 * Shows a locally imported HTML item in the inherited web view. reloadData hands off to reloadWeb,
 * which clears the render and load flags, stamps a new load time and points the control at the
 * file URI of the importer's target. Caching is always bypassed and errors are always suppressed.
 */
package com.pelnoro.media_unit.views;

import android.content.Context;
import android.util.AttributeSet;

import com.pelnoro.media_unit.utils.NTPDate;
import com.pelnoro.media_unit.utils.importers.PLImporterHtml;

public class PLItemViewHtml extends PLItemViewWeb {

    @Override
    protected void reloadWeb() {
        isRendered = false;
        isWebLoaded = false;
        _loadedDateTime = new NTPDate();
        getControl().loadUrl(getAddress());
    }

    @Override
    protected String getAddress() {
        if (object == null) {
            return null;
        }
        // Turns the importer's target file into a file URI string; a null object gives null
        // instead.
        return PLImporterHtml.getTarget(object).getFile().toURI().toString();
    }

    @Override
    protected void reloadData() {
        if (object == null) {
            return;
        }
        reloadWeb();
    }

    @Override
    protected boolean isBypassingCache() {
        return true;
    }

    @Override
    protected boolean isErrorSuppressed() {
        return true; /* Never show errors from local HTML item */
    }

    public PLItemViewHtml(Context context) {
        super(context);
    }

    public PLItemViewHtml(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PLItemViewHtml(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
