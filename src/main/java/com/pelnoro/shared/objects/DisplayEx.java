/*
 * Static helpers for the default display: dp-to-pixel conversion, a diagonal size estimate, view
 * screenshots, and several display sizes and mode lists. Sizes and modes are cached in static
 * fields on the first successful query and then returned as they are. The getLastKnown getters
 * read those caches without querying and return null before that. Capturing tries the view's
 * drawing cache first and falls back to drawing the view into a fresh bitmap.
 */
package com.pelnoro.shared.objects;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

public class DisplayEx {

    /**
     * Values outside int range are truncated by the cast.
     */
    public static int convertDpToPx(long dp) {
        return convertDpToPx((int) dp);
    }

    /**
     * Scales by the screen density and truncates: 3 dp at density 1.5 gives 4.5, returned as 4.
     */
    public static int convertDpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, ApplicationEx.getInstance().getResources().getDisplayMetrics());
    }

    // region size
    private static SizeEx _defaultDisplaySize;
    /**
     * Size from the first supported mode on API 23 and up, otherwise the real size.
     */
    private static SizeEx _defaultDisplaySize2;
    /**
     * Size from Display.getSize, which may leave out system decorations, unlike the real size.
     */
    private static SizeEx _defaultDisplayActualSize;
    private static List<DisplayModeInfo> _defaultDisplayModes;
    private static DisplayModeInfo _defaultDisplayMode;

    public static Display getDefaultDisplay() {
        WindowManager windowManager = (WindowManager) ApplicationEx.getInstance().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        return windowManager.getDefaultDisplay();
    }

    /**
     * Resets all five caches so each getter queries again on its next call.
     */
    private static void clearCache() {
        _defaultDisplaySize = null;
        _defaultDisplaySize2 = null;
        _defaultDisplayModes = null;
        _defaultDisplayMode = null;
        _defaultDisplayActualSize = null;
    }

    /**
     * Real size including system bars, cached on the first call, so it keeps the orientation the
     * screen had then.
     */
    public static SizeEx getDefaultDisplaySize() {
        if (_defaultDisplaySize == null) {
            Point outSize = new Point();
            getDefaultDisplay().getRealSize(outSize);
            _defaultDisplaySize = new SizeEx(outSize);
        }
        return _defaultDisplaySize;
    }

    public static SizeEx getDefaultTextureSize() {
        return getDefaultDisplaySize();
    }

    /**
     * Prefers the real size, then the mode size, then the Display.getSize size, querying nothing.
     */
    public static SizeEx getLastKnownDisplaySize() {
        SizeEx result = _defaultDisplaySize;
        if (result != null) {
            return result;
        }
        result = _defaultDisplaySize2;
        if (result != null) {
            return result;
        }
        result = _defaultDisplayActualSize;
        if (result != null) {
            return result;
        }
        return null;
    }

    public static SizeEx getDefaultDisplayActualSize() {
        if (_defaultDisplayActualSize == null) {
            WindowManager windowManager = (WindowManager) ApplicationEx.getInstance().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            Point outSize = new Point();
            display.getSize(outSize);
            _defaultDisplayActualSize = new SizeEx(outSize);
        }
        return _defaultDisplayActualSize;
    }

    //region dpi
    public static int getDpi() {
        return ApplicationEx.getInstance().getApplicationContext().getResources().getDisplayMetrics().densityDpi;
    }

    /**
     * Diagonal in inches from pixels over dpi on each axis: 1080 by 1920 at 420 dpi gives about
     * 2.57 and 4.57, and sqrt(6.61 + 20.90) is about 5.245.
     */
    public static double getInches() {
        Context context = ApplicationEx.getInstance().getApplicationContext();
        WindowManager mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = mWindowManager.getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float heightPixels = outMetrics.heightPixels;
        try {
            Point point = new Point();
            // getRealSize by reflection includes system bars; if it fails, the metrics size, which
            // may exclude them, stays.
            Display.class.getMethod("getRealSize", Point.class).invoke(display, point);
            widthPixels = point.x;
            heightPixels = point.y;
        } catch (Exception e) {
        }
        // This second metrics fetch only supplies xdpi and ydpi.
        DisplayMetrics dm = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(dm);
        double x = Math.pow(widthPixels / dm.xdpi, 2);
        double y = Math.pow(heightPixels / dm.ydpi, 2);

        return Math.sqrt(x + y);
    }

    public static Bitmap capture(Activity activity) {
        View view = null;
        try {
            view = activity.getWindow().getDecorView().getRootView();
            if (view != null) {
                view.setDrawingCacheEnabled(true);
                Bitmap bmp = view.getDrawingCache();
                if (bmp != null) {
                    // Copied before the cache is switched off so the result does not rely on the
                    // view's cache.
                    bmp = Bitmap.createBitmap(bmp);
                }
                view.setDrawingCacheEnabled(false);
                if (bmp != null) {
                    return bmp;
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Draws the view into a new bitmap of its current size; a view not yet laid out, with zero
     * width or height, gives null.
     */
    public static Bitmap capture2(View view) {
        try {
            int width = view.getWidth();
            int height = view.getHeight();
            if (width > 0 && height > 0) {
                Bitmap bitmap = Bitmap.createBitmap(width, height, BitmapEx.getDefaultConfig());
                Canvas canvas = new Canvas(bitmap);
                // The view is laid out at its current bounds before drawing.
                view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
                view.draw(canvas);
                return bitmap;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A null view, an empty cache or any exception falls back to capture2, whose catch turns a
     * null view into a null result.
     */
    public static Bitmap capture(View view) {
        Bitmap bmp = null;
        if (view != null) {
            try {
                view.setDrawingCacheEnabled(true);
                view.buildDrawingCache();
                bmp = view.getDrawingCache();
                if (bmp != null) {
                    bmp = Bitmap.createBitmap(bmp);
                }
                view.setDrawingCacheEnabled(false);
                view.destroyDrawingCache();
                if (bmp != null) {
                    return bmp;
                }
            } catch (Exception e) {
            }
        }
        return capture2(view);
    }

    /**
     * The display argument matters only on the first call; afterwards the cached size is returned
     * whatever display is passed.
     */
    public static SizeEx getDefaultDisplaySize2(Display display) {
        if (_defaultDisplaySize2 == null) {
            Point outSize = new Point();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                getDisplaySizeV23(display, outSize);
            } else {
                getDisplaySizeV17(display, outSize);
            }
            _defaultDisplaySize2 = new SizeEx(outSize);
        }
        return _defaultDisplaySize2;
    }

    public static SizeEx getLastKnownDisplaySize2() {
        return _defaultDisplaySize2;
    }

    /**
     * Physical size and refresh rate copied from a Display.Mode, an API 23 type.
     */
    public static class DisplayModeInfo {
        public int width;
        public int height;
        public float refreshRate;

        public DisplayModeInfo(Display.Mode mode) {
            this.width = mode.getPhysicalWidth();
            this.height = mode.getPhysicalHeight();
            this.refreshRate = mode.getRefreshRate();
        }
    }

    /**
     * Takes the first supported mode. Below API 23, with no modes or on an exception, the cache
     * stays null and the next call queries again.
     */
    public static DisplayModeInfo getDefaultDisplayMode() {
        if (_defaultDisplayMode == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    Display.Mode[] modes = getDefaultDisplay().getSupportedModes();
                    if (!ListsEx.isEmpty(modes)) {
                        _defaultDisplayMode = new DisplayModeInfo(modes[0]);
                    }
                } catch (Exception e) {
                }
            }
        }
        return _defaultDisplayMode;
    }

    public static DisplayModeInfo getLastKnownDisplayMode() {
        return _defaultDisplayMode;
    }

    /**
     * Same caching and retry rules as getDefaultDisplayMode, applied to the whole mode list.
     */
    public static List<DisplayModeInfo> getDefaultDisplayModes() {
        if (_defaultDisplayModes == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    Display.Mode[] modes = getDefaultDisplay().getSupportedModes();
                    if (!ListsEx.isEmpty(modes)) {
                        _defaultDisplayModes = new ArrayList<DisplayModeInfo>();
                        for (Display.Mode v : modes) {
                            _defaultDisplayModes.add(new DisplayModeInfo(v));
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
        return _defaultDisplayModes;
    }

    public static List<DisplayModeInfo> getLastKnownDisplayModes() {
        return _defaultDisplayModes;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static void getDisplaySizeV23(Display display, Point outSize) {
        Display.Mode[] modes = display.getSupportedModes();
        // With no modes outSize stays 0 by 0, and that zero size is what gets cached.
        if (modes.length > 0) {
            Display.Mode mode = modes[0];
            outSize.x = mode.getPhysicalWidth();
            outSize.y = mode.getPhysicalHeight();
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private static void getDisplaySizeV17(Display display, Point outSize) {
        display.getRealSize(outSize);
    }
    //endregion
}
