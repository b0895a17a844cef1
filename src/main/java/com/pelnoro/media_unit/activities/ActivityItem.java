package com.pelnoro.media_unit.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.pelnoro.media_unit.R;
import com.pelnoro.media_unit.enums.PLIntentActionConstants;
import com.pelnoro.media_unit.interfaces.OnFirstSurfaceTextureUpdatedListener;
import com.pelnoro.media_unit.objects.PLItemBase;
import com.pelnoro.media_unit.utils.NTPDate;
import com.pelnoro.media_unit.views.PLItemViewBase;
import com.pelnoro.shared.objects.DateEx;
import com.pelnoro.shared.objects.JSONObjectEx;
import com.pelnoro.shared.objects.RectEx;
import com.pelnoro.shared.objects.ThreadEx;

import java.lang.ref.WeakReference;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one item in a window placed by x, y, width and height intent extras. Visibility, timeout
 * and the current instance are static, so all subclasses share them.
 */
public class ActivityItem extends Activity {
    private final static String TAG = ActivityItem.class.getSimpleName();

    public static final String ACTIVITY_EXTRA_KEY_CODE = "keyCode";

    /**
     * Weak, so a finished activity can still be collected. getInstance then returns null.
     */
    private static WeakReference<ActivityItem> instance;
    private static int visibility = View.GONE;
    /**
     * A single static Runnable, so removeCallbacks can cancel the exact hide that was posted
     * earlier.
     */
    private static final Runnable onHide = new Runnable() {
        @Override
        public void run() {
            ActivityItem.onHide();
        }
    };
    public static int timeout = 0;

    public Date startDate;
    public Date endDate;

    protected FrameLayout vwContents;
    protected PLItemViewBase vwItem;
    private RectEx _rect;

    private BroadcastReceiver hidePlayersReceiver;
    private final OnFirstSurfaceTextureUpdatedListener onFirstSurfaceTextureUpdatedListener = new OnFirstSurfaceTextureUpdatedListener() {
        @Override
        public void onSurfaceTextureUpdated(Object owner) {
            vwItem.setVisibility(View.VISIBLE);
        }
    };

    public ActivityItem() {
        // The most recently constructed instance of any subclass replaces the previous one.
        instance = new WeakReference<>(this);
    }

    public static ActivityItem getInstance() {
        return instance != null
            ? instance.get()
            : null;
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Clears the cached rect so the next getRect reads position and size from the new intent.
        _rect = null;
    }

    public static void onLoad(Intent intent, Context context) {
        ActivityItem activity = ActivityItem.getInstance();
        if (activity == null)
            return;
        activity.setIntent(intent);
        activity.reloadData();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.activity_item);
        this.vwContents = findViewById(R.id.vwItemContents);
        // Loads data before applying the stored visibility, so a pending show reaches the new item
        // view.
        this.reloadData();
        this.setVisibility(ActivityItem.visibility);

        hidePlayersReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ActivityItem.onHide();
            }
        };
        // From API 33 on, a runtime receiver must declare whether it is exported.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(hidePlayersReceiver, new IntentFilter(PLIntentActionConstants.HIDE_BACKGROUND_PLAYERS), Context.RECEIVER_EXPORTED);
        } else {
            this.registerReceiver(hidePlayersReceiver, new IntentFilter(PLIntentActionConstants.HIDE_BACKGROUND_PLAYERS));
        }
    }

    @Override
    protected void onDestroy() {
        if (hidePlayersReceiver != null) {
            // Must match the registration in onCreate, or the receiver leaks past this activity.
            this.unregisterReceiver(hidePlayersReceiver);
            hidePlayersReceiver = null;
        }
        super.onDestroy();
    }

    public static void onShow() {
        ActivityItem.visibility = View.VISIBLE;
        ActivityItem activity = ActivityItem.getInstance();
        if (activity != null)
            activity.onState(1);
    }

    public static void onHide() {
        ActivityItem.visibility = View.GONE;
        ActivityItem activity = ActivityItem.getInstance();
        if (activity != null)
            activity.onState(0);
    }

    /**
     * State 0 finishes the activity. State 1 shows it and, when timeout is positive, re-arms a
     * single hide that fires after timeout ms.
     */
    protected void onState(int state) {
        switch (state) {
            case 0:
                ThreadEx.removeCallbacks(onHide);
                this.finish();
                break;
            case 1:
                if (timeout > 0) {
                    // Removes any pending hide first, so repeated shows leave only one hide
                    // queued.
                    ThreadEx.removeCallbacks(onHide);
                    ThreadEx.runOnUIThread(onHide, timeout);
                }
                this.setVisibility(ActivityItem.visibility);
                break;
        }
    }

    private void reloadVisibility() {
        vwContents.setVisibility(visibility);
        if (vwItem != null)
            vwItem.setVisibility(visibility);
    }

    /**
     * The views take the static visibility field. The argument only decides whether onShow and
     * onActivate are called.
     */
    private void setVisibility(int visibility) {
        reloadVisibility();
        if (visibility == View.VISIBLE && vwItem != null) {
            vwItem.onShow();
            vwItem.onActivate();
        }
    }

    private void reloadData() {
        try {
            Log.d(TAG, "reloadData");

            Intent intent = getIntent();
            // Nothing loads until onCreate has set vwContents and the intent carries an item.
            if (intent.hasExtra("item") && this.vwContents != null) {
                this.endDate = DateEx.convertFromUTCString(intent.getStringExtra("endDate"));
                this.startDate = DateEx.convertFromUTCString(intent.getStringExtra("startDate"));
                ActivityItem.timeout = intent.getIntExtra("timeout", 0);
                if (this.endDate != null) {
                    Date now = new Date();
                    // Caps the timeout at the time left until endDate. For example, a 30000 ms
                    // timeout with endDate 10 s away becomes 10000. If endDate has passed, the
                    // value is zero, and no hide is scheduled.
                    ActivityItem.timeout = (int)Math.max(0L, Math.min(ActivityItem.timeout, this.endDate.getTime() - now.getTime()));
                }

                RectEx rect = this.getRect();
                JSONObjectEx data = new JSONObjectEx(new JSONObject(intent.getStringExtra("item")));
                PLItemBase item = PLItemBase.createFromJSON(data);

                if (item != null) {
                    item.outWidth = rect.width;
                    item.outHeight = rect.height;
                    item.layerWidth = rect.width;
                    item.layerHeight = rect.height;
                    item.sound = intent.getBooleanExtra("sound", false);
                    // The item view is created only once. Later reloads reuse it through setObject
                    // and onLoad.
                    if (this.vwItem == null) {
                        this.vwItem = PLItemViewBase.createFromObject(this.vwContents, item);
                        if (this.vwItem != null) {
                            if (this.startDate != null) {
                                // Seeks by the milliseconds already elapsed since startDate, so
                                // playback joins in progress.
                                this.vwItem.seek(((new Date()).getTime() - startDate.getTime()));
                                this.vwItem.startDate = new NTPDate(startDate);
                            }
                            this.vwItem.isChild = true;
                        }
                    }

                    if (this.vwItem != null) {
                        this.vwItem.setObject(item);
                        this.vwItem.onLoad();
                    }

                    this.setVisibility(ActivityItem.visibility);
                }
            }
        } catch (JSONException e) {
            // A malformed item only logs. The current view stays as it is.
            e.printStackTrace();
        }
    }

    @Override
    public void onAttachedToWindow() {
        RectEx rect = this.getRect();

        View view = getWindow().getDecorView();
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        WindowManager.LayoutParams wrapper = (WindowManager.LayoutParams)lp;

        // Left/top gravity makes x and y offsets from the screen's top-left corner.
        wrapper.gravity = Gravity.LEFT | Gravity.TOP;
        wrapper.x = rect.x;
        wrapper.y = rect.y;
        wrapper.width  = rect.width;
        wrapper.height = rect.height;

        Log.d(TAG, String.format("Rendering window at (%d,%d)+(%d,%d)", wrapper.x, wrapper.y, wrapper.width, wrapper.height));
        getWindowManager().updateViewLayout(view, wrapper);

        super.onAttachedToWindow();
    }

    private RectEx getRect() {
        RectEx rect = _rect;
        if (rect == null) {
            rect = new RectEx();
            Intent intent = getIntent();
            rect.x      = intent.getIntExtra("x", 0);
            rect.y      = intent.getIntExtra("y", 0);
            // With no size extras, the window defaults to 550 by 550 at 0,0.
            rect.width  = intent.getIntExtra("width", 550);
            rect.height = intent.getIntExtra("height", 550);
            // Cached until setIntent clears it.
            _rect = rect;
        }
        return rect;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();
            // F2 and F6 close this window and forward the key as a broadcast. The event still
            // passes on to super.
            if (keyCode == KeyEvent.KEYCODE_F2 || keyCode == KeyEvent.KEYCODE_F6) {
                this.finish();

                Intent broadcastEvent = new Intent();
                broadcastEvent.setAction("pelnoro.intent.SEND_KEYS");
                broadcastEvent.putExtra("action", event.getAction());
                broadcastEvent.putExtra(ACTIVITY_EXTRA_KEY_CODE, event.getKeyCode());
                // Lets receivers in stopped packages get the broadcast.
                broadcastEvent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                this.sendBroadcast(broadcastEvent);
            }
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Left empty, so the back key does not close the window.
     */
    @Override
    public void onBackPressed() {
    }
}
