/*
 * Shows a quick note as a web page through PLItemViewWeb by loading a local HTML file with query
 * parameters. The file is the dynamic importer's target when that importer supports the item, and
 * the item's base file otherwise. getAddress adds a CSS switch, the local storage prefix and the
 * quick note library info as JSON. Opacity comes from the importer's metadata and feeds both the
 * web control and hasOverlappingRendering. reload only schedules onRender and does not reload the
 * page.
 */
package com.pelnoro.media_unit.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.pelnoro.media_unit.enums.UnitTypeConstants;
import com.pelnoro.media_unit.objects.PLResponse;
import com.pelnoro.media_unit.objects.PLSyncJob;
import com.pelnoro.media_unit.utils.importers.PLImporterQuicknoteDynamic;
import com.pelnoro.media_unit.utils.importers.PLImporterQuicknoteMetadata;
import com.pelnoro.shared.objects.URI;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class PLItemViewQuickNote extends PLItemViewWeb
{
    ///////////////////////////////////////////////
    // Variables
    ///////////////////////////////////////////////

    private static final String TAG = "PLItemViewQuickNote";

    ///////////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////////

    public PLItemViewQuickNote(Context context) {
        super(context);
    }

    public PLItemViewQuickNote(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PLItemViewQuickNote(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    ///////////////////////////////////////////////
    // File (Base)
    ///////////////////////////////////////////////

    @Override
    protected File getFile() {
        if (PLImporterQuicknoteDynamic.isItemSupported(this.object)) {
                return (PLImporterQuicknoteDynamic.getTarget(this.object).getFile());
        }
        return this.object.getBaseFile();
    }

    ///////////////////////////////////////////////
    // Disable CSS Animations
    ///////////////////////////////////////////////

    private boolean isCssAnimationSupported() {
        // CSS animations are off when the global experimental options or the item's own options
        // set nocss, or on one specific unit type; any of these returns false.
        if (PLResponse.getExperimentalOptions(PLResponse.getInstance()).getBool("nocss")) {
            return (false);
        }
        if (this.object.getExperimentalOptions().getBool("nocss")) {
            return (false);
        }
        // Only the listed unit type returns false; every other type falls through to true.
        switch (UnitTypeConstants.getUnitType()) {
            case PHILIPS_3550Q:
                return (false);
        }
        return (true);
    }

    ///////////////////////////////////////////////
    // Address
    ///////////////////////////////////////////////

    @Override
    protected String getAddress() {
        Map<String, String> params = new HashMap<>();
        if (!this.isCssAnimationSupported()) {
            // nocss=1 is sent only when animations are off; otherwise the parameter is left out.
            params.put("nocss", "1");
        }
        params.put("localStoragePrefix","file://" + PLSyncJob.getLocalStoragePrefix());
        params.put("qnlibinc", PLResponse.getInstance().getQuicknoteLibraryInfo().toJSON().toString());
        // Uses the file's URI as the base and lets URI.createURL attach the parameters; getFile
        // must return a file here.
        return (URI.createURL(getFile().toURI().toString(), params));
    }

    ///////////////////////////////////////////////
    // Control
    ///////////////////////////////////////////////

    @Override
    protected void onControl(PLWebView control) {
        super.onControl(control);
        // Set after super.onControl, so these values replace any the base class set.
        control.injectViewportAtLoadTime = true;
        control.isAutoRenderScriptInjected = true;

    }

    ///////////////////////////////////////////////
    // Properties
    ///////////////////////////////////////////////

    @Override
    public boolean shouldInjectViewportAtRunTime(String url) { return true; }

    @Override
    public boolean shouldInjectMuteScript() {
        return (false);
    }

    ///////////////////////////////////////////////
    // Events
    ///////////////////////////////////////////////

    @Override
    public void reload() {
        // Posts onRender 10 ms later on the view's queue instead of reloading, so the loaded note
        // stays in place.
        this.postDelayed(this::onRender,10);
    }

    @Override
    public void reloadWeb() {
        Log.d(TAG, "Reloaded quick note at " + getAddress());
        // Opacity is passed to the control before super.reloadWeb loads the address.
        getControl().setIsOpaque(this.isOpaque());
        super.reloadWeb();
    }


    ///////////////////////////////////////////////
    // Rendering (Opaque)
    ///////////////////////////////////////////////

    @Override
    public boolean hasOverlappingRendering() {
        // Mirrors isOpaque: a transparent note reports overlapping rendering.
        return (!this.isOpaque());
    }

    @Override
    public boolean isOpaque() {
        return ((PLImporterQuicknoteMetadata.isOpaque(this.object)));
    }

    ///////////////////////////////////////////////
    // isReloadNoop
    ///////////////////////////////////////////////

    public static boolean isReloadNoop() { return true; }

    ///////////////////////////////////////////////
    // Abstracts
    ///////////////////////////////////////////////

    @Override
    protected boolean isErrorSuppressed() { return (true); }

    @Override
    protected boolean willCheckRedirects() {
        return (false);
    }

    @Override
    protected boolean isBypassingCache() { return (true); }

    @Override
    public boolean isDesktopMode() { return (true); }

    @Override
    protected void loadPlayer() { /* do nothing */ }

    @Override
    protected boolean isWidget() { return (false); }
}
