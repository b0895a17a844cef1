/*
 * Sends broadcast intents to system-side apps and collects replies that carry the request's UUID.
 * getIntent sets the action, the sender package and the stopped-packages flag, then tries to
 * resolve a component; sendIntent fills in a missing target before broadcasting.
 * sendIntentWithResponse registers a receiver for the reply action and schedules a timeout on the
 * UI thread. It tags the request with a fresh UUID and retries one second after each timeout until
 * retries run out, then reports null. sendIntentWithResponseAndCacheTime puts a per-action reply
 * cache in front of this, and sendIntentOnce uses a marker file holding the build number so an
 * action is sent once per app build.
 */
package com.pelnoro.media_unit.utils;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;
import android.webkit.ValueCallback;

import com.pelnoro.media_unit.enums.PLAppConstants;
import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.enums.PLSystemExtraConstants;
import com.pelnoro.media_unit.enums.PLSystemIntentConstants;
import com.pelnoro.media_unit.enums.PLSystemPermissionConstants;
import com.pelnoro.media_unit.enums.UnitTypeConstants;
import com.pelnoro.shared.objects.BuildConfigEx;
import com.pelnoro.shared.objects.ContextEx;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.MapEx;
import com.pelnoro.shared.objects.StringEx;
import com.pelnoro.shared.objects.ThreadEx;
import com.pelnoro.shared.objects.VersionEx;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;

public class PLAppsAPI {
    private static final String TAG = PLAppsAPI.class.getSimpleName();
    /**
     * Last non-null reply per action, paired with the elapsedRealtime at which it arrived; created
     * lazily and only written by sendIntentWithResponseAndCacheTime, which replaces the entry on
     * each new reply.
     */
    private static Map<PLSystemIntentConstants, Pair<Long,Intent>> cache ;

    /**
     * An action string with no matching constant gives null without checking the unit type.
     */
    public static PLAppConstants getPackage(String action)
    {
        PLSystemIntentConstants constant = PLSystemIntentConstants.get(action);
        if (constant != null)
            return getPackage(constant);
        return null;
    }

    /**
     * True only for the three unit types listed here, as reported by the system provider; every
     * other type falls through to false.
     */
    private static boolean isExplicitBroadcastRequired()
    {
        switch (UnitTypeConstants.getUnitTypeFromSystemProvider())
        {
            case PHILIPS_3550Q:
            case PHILIPS_4551T:
            case PHILIPS_4150D:
                return true;
        }
        return false;
    }

    /**
     * INSTALL always targets the installer, whatever the unit type. On units that need explicit
     * broadcasts, the watchdog ping goes to the watchdog and every other action goes to the system
     * provider; on other units null leaves the target open.
     */
    public static PLAppConstants getPackage(PLSystemIntentConstants action)
    {
        if (action == PLSystemIntentConstants.INSTALL)
            return PLAppConstants.INSTALLER;
        if (isExplicitBroadcastRequired())
        {
            if (action == PLSystemIntentConstants.WATCHDOG_SEND_PING)
                return PLAppConstants.WATCH_DOG;

            return PLAppConstants.SYSTEM_PROVIDER;
        }
        return null;
    }
    public static Intent getIntent(PLSystemIntentConstants action)
    {
        Intent ret = new Intent();
        ret.setAction(action.getCode());
        ret.putExtra(PLSystemExtraConstants.SENDER.getCode(), ContextEx.getInstance().getPackageName());
        // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach receivers in apps that are in the
        // stopped state.
        ret.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        // A freshly built intent has neither a package nor a component, so PackageManagerEx is
        // always consulted; a null result leaves the intent implicit.
        if (ret.getPackage() == null && ret.getComponent() == null)
        {
            ComponentName component = PackageManagerEx.getComponentForIntent(ret);
            if (component != null)
                ret.setComponent(component);
        }
        return ret;
    }

    /**
     * Example: timeoutSeconds 60 and a reply stored at elapsedRealtime 100000. A call at 150000
     * gives 50000 < 60000, so the callback gets the stored intent synchronously. A call at 170000
     * sends a new request with a 1000 ms timeout and 3 retries.
     */
    protected static void sendIntentWithResponseAndCacheTime(final PLSystemIntentConstants action, final ValueCallback<Intent> callback, int timeoutSeconds)
    {
        if (cache == null)
            cache = new HashMap<>();
        Pair<Long,Intent> storedValue = cache.get(action);
        if (storedValue != null)
        {
            // timeoutSeconds * 1000L widens to long before multiplying, so large values do not
            // overflow int.
            if ((SystemClock.elapsedRealtime() - storedValue.first) < (timeoutSeconds * 1000L))
            {
                callback.onReceiveValue(storedValue.second);
                return;
            }
        }
        sendIntentWithResponse(getIntent(action), new ValueCallback<Intent>() {
            @Override
            public void onReceiveValue(Intent value) {
                // A null reply, meaning every try timed out, is not cached, so the next call sends
                // again instead of serving the failure.
                if (value != null)
                {
                    Pair<Long,Intent> pair = new Pair<Long, Intent>(SystemClock.elapsedRealtime(), value);
                    cache.put(action, pair);
                }
                callback.onReceiveValue(value);
            }
        }, 1000, 3, false);
    }



    /**
     * These overloads fill in defaults: a 1000 ms timeout, 3 retries, not from the app store, and
     * RETURN_DATA as the reply action.
     */
    protected static void sendIntentWithResponse(final Intent intent, ValueCallback<Intent> callback)
    {
        sendIntentWithResponse(intent, callback, false);
    }
    protected static void sendIntentWithResponse(final Intent intent, ValueCallback<Intent> callback, boolean isFromAppStore)
    {
        sendIntentWithResponse(intent, callback, 1000, 3, isFromAppStore);
    }
    protected static void sendIntentWithResponse(final Intent intent, final ValueCallback<Intent> callback, final int timeout, final int tryCount)
    {
        sendIntentWithResponse(intent, callback, timeout, tryCount, false);
    }
    protected static void sendIntentWithResponse(final Intent intent, final ValueCallback<Intent> callback, final int timeout, final int tryCount, final boolean isFromAppStore)
    {
        sendIntentWithResponse(intent, callback, timeout, tryCount, isFromAppStore, PLSystemIntentConstants.RETURN_DATA);
    }
    protected static void sendIntentWithResponse(final Intent intent, final ValueCallback<Intent> callback, final int timeout, final int retries, final boolean isFromAppStore, final PLSystemIntentConstants requestType)
    {
        // When the system API is unavailable, non-app-store requests return without calling the
        // callback at all, so callers get neither a reply nor null.
        if ((! PLSystemAPI.isAvailable()) && (! isFromAppStore))
            return;
        // Each attempt, including every retry, gets a new UUID, so a late reply to an earlier
        // attempt does not match this receiver.
        final String uuid = UUID.randomUUID().toString();
        final TimeoutBroadcastReceiver receiver = new TimeoutBroadcastReceiver() {
            // counter counts the parts of a multipart reply. called makes sure only one of the
            // timeout or the final reply finishes the attempt.
            private AtomicInteger counter = new AtomicInteger(0);
            private AtomicBoolean called = new AtomicBoolean(false);

            @Override
            public void onTimeout() {
                ContextEx.unregisterReceiver(this);
                // A timeout that fires after the reply has completed stops here.
                if (called.get())
                    return;
                called.set(true);
                // Example: retries 3 allows up to four sends, each waiting timeout ms and then one
                // more second before the next; after the fourth times out the callback gets null.
                if (retries > 0)
                {
                    ThreadEx.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            sendIntentWithResponse(intent, callback, timeout, retries - 1, isFromAppStore, requestType);
                        }
                    }, 1000);
                }
                else if (callback != null)
                {
                    callback.onReceiveValue(null);
                }
            }
            @Override
            public void onReceive(Context context, Intent reply) {
                if (reply == null)
                    return ;
                // Replies without a UUID extra are logged and dropped, since they cannot be
                // matched to a request.
                if (! reply.hasExtra(PLSystemExtraConstants.UUID.getCode()))
                {
                    Log.e(TAG, "Missing UUID for response!");
                    return;
                }
                // Debug builds log the action and every extra of each incoming reply.
                if (BuildConfigEx.isDebug()) {
                    try {


                        Log.d("bundle", "action" + reply.getAction());
                        Bundle extras = reply.getExtras();
                        Set<String> keys = extras.keySet();
                        if (keys != null) {
                            for (String key : keys) {  // loop through the key set
                                Log.d("bundle", key + " = \"" + extras.get(key) + "\"");  // log the key and value
                            }
                        }
                    }catch (Exception e){e.printStackTrace();}



                }
                // Only a reply whose UUID matches this attempt is delivered. Each part of a
                // multipart reply reaches the callback separately.
                if (StringUtils.equals(uuid, reply.getStringExtra(PLSystemExtraConstants.UUID.getCode()))) {
                    if (callback != null)
                        callback.onReceiveValue(reply);
                    // If this is a multipart response and we are not yet at the end, do not unregister the receiver
                    if (reply.hasExtra("multipart") && reply.hasExtra("index") && reply.hasExtra("totalPartCount"))
                    {
                        // Example: totalPartCount 3 means parts 1 and 2 return early and keep the
                        // receiver registered, and part 3 reaches the unregister step. A missing
                        // count reads as 0, so the first part finishes the attempt.
                        int index = counter.incrementAndGet();
                        Log.d(TAG, String.format("got part %s/%s", index, reply.getIntExtra("totalPartCount", 0)));
                        if (index < (reply.getIntExtra("totalPartCount", 0)))
                            return;
                    }
                    // getAndSet unregisters the receiver at most once and makes the later
                    // scheduled timeout do nothing.
                    if (! called.getAndSet(true))
                        ContextEx.unregisterReceiver(this);
                }
            }
        };
        // The timeout is counted from now, before registering and sending. It still runs after a
        // reply, where called stops it.
        ThreadEx.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                receiver.onTimeout();
            }
        }, timeout);
        IntentFilter filter = new IntentFilter();
        filter.addAction(requestType.getCode());
        // App-store requests register without a permission. All others accept replies only from
        // senders holding the RETURN_DATA permission.
        if (isFromAppStore)
            ContextEx.getInstance().registerReceiver(receiver, filter);
        else
            ContextEx.getInstance().registerReceiver(receiver, filter, PLSystemPermissionConstants.RETURN_DATA.getCode(), null);
        // These extras are written onto the caller's intent, so a retry overwrites the previous
        // attempt's UUID.
        intent.putExtra(PLSystemExtraConstants.UUID.getCode(), uuid);
        intent.putExtra(PLSystemExtraConstants.SENDER.getCode(), ContextEx.getInstance().getPackageName());
        intent.putExtra(PLSystemExtraConstants.SENDER_CLASS.getCode(), receiver.getClass().getName());
        // A failed send goes straight to the timeout path and so uses up one retry.
        if (! sendIntent(intent))
            receiver.onTimeout();
    }
    /**
     * Returns true without sending when the marker file already holds the current build number.
     * Otherwise it writes the build number before sending, so a failed send is not repeated until
     * clearIntentCounter runs or the build changes. The file is named from StringEx.extractLast of
     * the lowercased action code.
     */
    protected static boolean sendIntentOnce(PLSystemIntentConstants intent)
    {
        int buildNumber = VersionEx.getBuildNumber(PackageManagerEx.getVersion());
        File intentWasSentFile = PLStorage.getFile(PLStorageFolderConstants.DATA, "intent-" + StringEx.extractLast(StringEx.toLowerCase(intent.getCode()), ".") + ".dat");
        int intentWasSent = FileEx.readInt(intentWasSentFile);
        if (intentWasSent == buildNumber)
            return true;
        FileEx.writeInt(intentWasSentFile, buildNumber);
        return sendIntent(intent);
    }
    /**
     * Deletes the marker only when it matches the current build, so the next sendIntentOnce sends
     * again.
     */
    protected static void clearIntentCounter(PLSystemIntentConstants intent)
    {
        int buildNumber = VersionEx.getBuildNumber(PackageManagerEx.getVersion());
        File intentWasSentFile = PLStorage.getFile(PLStorageFolderConstants.DATA, "intent-" + StringEx.extractLast(StringEx.toLowerCase(intent.getCode()), ".") + ".dat");
        int intentWasSent = FileEx.readInt(intentWasSentFile);
        if (intentWasSent == buildNumber)
            FileEx.deleteFile(intentWasSentFile);
    }
    protected static boolean sendIntent(PLSystemIntentConstants intent)
    {
        return sendIntent(getIntent(intent));
    }
    protected static boolean sendIntent(PLSystemIntentConstants intent, Map<String, String> extra)
    {
        Intent finalIntent = getIntent(intent);
        // Map entries are added as string extras on top of the extras getIntent sets; an empty map
        // sends the plain intent.
        if (! MapEx.isEmpty(extra)) {
            for (Map.Entry<String,String> entry : extra.entrySet()) {
                finalIntent.putExtra(entry.getKey(), entry.getValue());
            }
        }
        return sendIntent(finalIntent);
    }
    protected static boolean sendIntent(Intent intent)
    {
        // Intents from getIntent that already resolved a component skip this block. When this
        // block does resolve a component, it also sets the system provider package, and returns
        // false without sending if that code is null.
        if (intent.getPackage() == null && intent.getComponent() == null) {
            ComponentName component = PackageManagerEx.getComponentForIntent(intent);
            if (component != null) {
                intent.setComponent(component);
                String packageName = PLAppConstants.SYSTEM_PROVIDER.getCode();
                if (packageName == null)
                    return false;
                intent.setPackage(packageName);
            }

        }
        ContextEx.getInstance().sendBroadcast(intent);
        return true;
    }
    /**
     * Gives sendIntentWithResponse a timeout hook, called both from the scheduled runnable and
     * when sending fails.
     */
    private static abstract class TimeoutBroadcastReceiver extends BroadcastReceiver
    {
        public abstract void onTimeout();
    }
}
