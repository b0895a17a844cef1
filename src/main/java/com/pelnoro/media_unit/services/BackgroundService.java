/*
 * Shows a media item in an overlay window whose position and size come from Intent extras, with
 * show, hide and an optional auto-hide timeout. Static onLoad stores the context and intent on the
 * single shared instance and calls reloadData. reloadData adds the FrameLayout overlay through the
 * WindowManager once, then parses the "item" extra into a PLItemBase and builds or updates the
 * item view inside it. Static onShow and onHide route through the same instance to onState.
 * Showing posts timeoutRunnable, which calls onHide after the timeout.
 */
package com.pelnoro.media_unit.services;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.pelnoro.media_unit.R;
import com.pelnoro.media_unit.interfaces.OnFirstSurfaceTextureUpdatedListener;
import com.pelnoro.media_unit.objects.PLItemBase;
import com.pelnoro.media_unit.utils.NTPDate;
import com.pelnoro.media_unit.views.PLItemViewBase;
import com.pelnoro.shared.objects.ContextEx;
import com.pelnoro.shared.objects.DateEx;
import com.pelnoro.shared.objects.JSONObjectEx;
import com.pelnoro.shared.objects.RectEx;
import com.pelnoro.shared.objects.ResourcesEx;
import com.pelnoro.shared.objects.ThreadEx;

import java.lang.ref.WeakReference;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundService
{
    private final static String TAG = BackgroundService.class.getSimpleName();

    //region DECLARATIONS
    private static WeakReference<BackgroundService> instance;
    private static BackgroundService retainedInstance;
    /**
     * Parsed from the "startDate" and "endDate" extras on each reload; startDate also sets the
     * item's initial seek position.
     */
    public Date startDate;
    public Date endDate;
    /**
     * Auto-hide delay, static and shared by every instance, reread from the "timeout" extra on
     * each reload and clamped against endDate; zero or less means no auto-hide.
     */
    public static int timeout;

    /**
     * Geometry cached by getRect from the first intent it sees.
     */
    private RectEx _rect;

    public Context context;

    /**
     * Last requested visibility, stored even when no views exist yet and applied by
     * reloadVisibility.
     */
    private int visibility = View.GONE;

    protected Intent intent;

    protected FrameLayout vwContents;

    protected PLItemViewBase vwItem;
    //endregion

    //region RUNNABLES
    private static Runnable timeoutRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            onHide();
        }
    };

    private OnFirstSurfaceTextureUpdatedListener onFirstSurfaceTextureUpdatedListener = new OnFirstSurfaceTextureUpdatedListener()
    {
        @Override
        public void onSurfaceTextureUpdated(Object object)
        {
            Log.d(TAG, "onSurfaceTextureUpdated");
            vwContents.setVisibility(View.VISIBLE);
            vwItem.setVisibility(View.VISIBLE);
        }
    };
    //endregion

    //region LIFECYCLE
    private static BackgroundService getInstance()
    {
        // A strong reference is kept alongside the weak one, so the instance and its views,
        // intent and rect survive between calls.
        BackgroundService result = null;
        if(instance != null)
        {
            result = instance.get();
        }

        // A cleared or never-set reference yields a fresh instance with no views, intent or rect,
        // so onLoad must run again before anything shows.
        if(result == null)
        {
            result = new BackgroundService();
            retainedInstance = result;
            instance = new WeakReference<>(result);
        }

        return result;
    }

    public static void onShow()
    {
        Log.d(TAG, "OnShow!!");

        BackgroundService instance = getInstance();
        if(instance != null)
        {
            Log.d(TAG, "OnShow!!!!!!!");
            instance.onState(1);
        }
    }

    public static void onHide()
    {
        Log.d(TAG, "OnHide!!");

        BackgroundService instance = getInstance();
        if(instance != null)
        {
            instance.onState(0);
        }
    }

    // state: 1 = show, 0 = hide
    protected void onState(int state)
    {
        Log.d(TAG, getClass().getName() + " : onState : " + state);

        switch(state)
        {
            case 1:
                // Removing before posting restarts the countdown, so repeated shows leave a single
                // pending hide timed from the latest show.
                if(timeout>0) {
                    ThreadEx.removeCallbacks(timeoutRunnable);
                    ThreadEx.runOnUIThread(timeoutRunnable, timeout);
                }
                Log.d(TAG, getClass().getName() + " : Show!");
                setVisibility(View.VISIBLE);
                break;
            case 0:
                // Cancels any pending auto-hide so it cannot fire after a manual hide.
                ThreadEx.removeCallbacks(timeoutRunnable);
                Log.d(TAG, getClass().getName() + " : Hide!");
                setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Null views are skipped, so a visibility set before reloadData builds them is only recorded.
     */
    private void reloadVisibility()
    {
        if(vwContents != null)
        {
            vwContents.setVisibility(visibility);
        }

        if(vwItem != null)
        {
            vwItem.setVisibility(visibility);
        }
    }

    /**
     * Stores the value, applies it to both views, and on VISIBLE also calls the item's onShow then
     * onActivate; hiding only changes visibility.
     */
    public void setVisibility(int value)
    {
        visibility = value;
        reloadVisibility();
        if(value == View.VISIBLE)
        {
            if(vwItem != null)
            {
                Log.d(TAG, "vwItem:OnShow!");
                vwItem.onShow();
                Log.d(TAG, "vwItem:OnActivate! " + vwItem.getClass().getName());
                vwItem.onActivate();
            }
        }
    }
    //endregion

    //region ROUTINE
    private void reloadData()
    {
        Log.d(TAG, "reloadData");
        try
        {
            Intent intent = getIntent();
            if(vwContents == null)
            {
                RectEx rect = getRect();

                Log.d(TAG, String.format("Creating contents view at (%d,%d)+(%d,%d)", rect.x, rect.y, rect.width, rect.height));
                vwContents = new FrameLayout(getContext());
                vwContents.setBackgroundColor(ResourcesEx.getInstance().getColor(R.color.settings_dark_gray));
                ViewGroup.LayoutParams lpParams = vwContents.getLayoutParams();
                if(lpParams == null)
                {
                    // a freshly created view has no layout params yet
                    lpParams = new ViewGroup.LayoutParams(rect.width, rect.height);
                }
                lpParams.width = rect.width;
                lpParams.height = rect.height;
                vwContents.setLayoutParams(lpParams);

                // The window manager comes from ContextEx, not from the stored context; if it is
                // null the FrameLayout exists but is never attached.
                WindowManager windowManagerEx = (WindowManager) ContextEx.getInstance().getSystemService(Context.WINDOW_SERVICE);
                if(windowManagerEx != null)
                {
                    // Toast-type overlay that never takes focus; with FLAG_NOT_TOUCH_MODAL,
                    // touches outside its bounds go to the windows behind it.
                    WindowManager.LayoutParams overlayWindowLayoutParams = new WindowManager.LayoutParams(rect.width, rect.height, WindowManager.LayoutParams.TYPE_TOAST, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.OPAQUE);
                    // With TOP|LEFT gravity, x and y are offsets from the top-left corner of the
                    // screen.
                    overlayWindowLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
                    overlayWindowLayoutParams.x = rect.x;
                    overlayWindowLayoutParams.y = rect.y;
                    windowManagerEx.addView(vwContents, overlayWindowLayoutParams);
                    Log.d(TAG, String.format("Added contents view at (%d,%d)+(%d,%d)", rect.x, rect.y, rect.width, rect.height));
                }
            }

            // Without an "item" extra only the overlay is prepared and no timeout or dates are
            // read.
            if(intent.hasExtra("item") && vwContents != null)
            {
                timeout = intent.getIntExtra("timeout", 0);
                // A null endDate skips the clamp below and leaves the raw timeout.
                endDate = DateEx.convertFromUTCString(intent.getStringExtra("endDate"));
                startDate = DateEx.convertFromUTCString(intent.getStringExtra("startDate"));
                if(endDate != null)
                {
                    Date start = new Date();
                    // Clamps the auto-hide to the time left until endDate: a timeout of 30000 with
                    // endDate 10 s away gives 10000. A past endDate gives zero, which onState
                    // treats as no timeout.
                    timeout = (int) Math.max(0L, Math.min(timeout, endDate.getTime() - start.getTime()));
                }

                Log.d(TAG, getClass().getName() + " : Reload!");

                RectEx rect = getRect();
                String strItem = intent.getStringExtra("item");
                // Malformed JSON throws JSONException, which the catch below logs, leaving the
                // current views unchanged.
                JSONObjectEx joItem = new JSONObjectEx(new JSONObject(strItem));
                PLItemBase obj = PLItemBase.createFromJSON(joItem);
                if(obj != null)
                {
                    // The item is sized to fill the whole overlay rect.
                    obj.outWidth = rect.width;
                    obj.outHeight = rect.height;
                    obj.layerWidth = rect.width;
                    obj.layerHeight = rect.height;
                    // Sound stays off unless the "sound" extra is true.
                    obj.sound = intent.getBooleanExtra("sound", false);

                    // The item view is built only for the first item; later loads reuse it and
                    // hand it the new object through setObject.
                    if(vwItem == null)
                    {
                        vwItem = PLItemViewBase.createFromObject(vwContents, obj);
                        if(vwItem != null)
                        {
                            if(startDate != null)
                            {
                                Date date = new Date();
                                // Elapsed time since startDate, e.g. a start 5 s ago seeks 5000 ms
                                // into the item. This seek happens only when the view is first
                                // created.
                                long position = date.getTime() - startDate.getTime();
                                vwItem.seek(position);
                                vwItem.startDate = new NTPDate(startDate);
                            }
                            vwItem.isChild = true;
                        }
                    }

                    if(vwItem != null)
                    {
                        // Runs on every reload, so a reused view picks up the new object and
                        // reloads it.
                        vwItem.setObject(obj);
                        vwItem.onLoad();
                    }
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Reads x and y (default 0) and width and height (default 550) from the intent once; later
     * intents with other geometry are ignored while the cache is set.
     */
    private RectEx getRect()
    {
        RectEx result = _rect;
        if (result == null)
        {
            result = new RectEx();
            Intent intent = getIntent();
            result.x = intent.getIntExtra("x", 0);
            result.y = intent.getIntExtra("y", 0);
            result.width = intent.getIntExtra("width", 550);
            result.height = intent.getIntExtra("height", 550);
            _rect = result;
        }
        return result;
    }

    public Intent getIntent()
    {
        return intent;
    }


    /**
     * Must run before onShow so the instance has an intent, context and views.
     */
    public static void onLoad(Intent extras, Context activity) {
        Log.d(TAG, "OnLoad!!!!!!! 1");
        BackgroundService instance = getInstance();
        Log.d(TAG, "OnLoad!!!!!!! 2");
        if(instance != null) {
            // Set before reloadData because creating the FrameLayout uses this context.
            instance.context = activity;
            Log.d(TAG, "OnLoad!!!!!!! 3");
            instance.intent = extras;
            instance.reloadData();
            Log.d(TAG, "OnLoad!!!!!!! 4");
        }
    }

    private Context getContext(){
        return context;
    }
    //endregion
}
