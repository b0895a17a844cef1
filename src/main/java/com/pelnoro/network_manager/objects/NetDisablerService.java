/*
 * Switches off Ethernet and Wi-Fi for a countdown that survives restarts. The remaining
 * milliseconds live in a static field that is mirrored to a data file. disable() raises the
 * countdown, start() reloads it, and a self-rescheduling tick on the UI thread subtracts one
 * minute at a time and rewrites the file. Every transition goes through onStateChanged, which
 * either turns the network off or restores the connection type saved in a second file, then
 * notifies both listener sets. start() must run at launch for a saved countdown to resume.
 */
package com.pelnoro.network_manager.objects;

import android.util.Log;

import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.utils.NTPDate;
import com.pelnoro.media_unit.utils.PLStorage;
import com.pelnoro.media_unit.utils.PLSystemAPI;
import com.pelnoro.network_manager.util.NetworkManagerEx;
import com.pelnoro.network_manager.util.WifiManagerEx;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.OnChangedListeners;
import com.pelnoro.shared.objects.ThreadEx;
import com.pelnoro.shared.objects.TimeComponents;

import java.io.File;
import java.util.Date;
import java.util.Locale;

public class NetDisablerService {
    private static final String TAG = NetDisablerService.class.getName();
    /**
     * Tick period. The countdown is only checked once per minute, so the network comes back on the
     * first tick where the remaining time reaches zero or below.
     */
    private static final int TIMEOUT_INTERVAL = 60 * 1000;
    /**
     * Remaining disable time in ms; zero means enabled. It is shared by all static methods and
     * rewritten to getFile() on each change.
     */
    private static int timeout;
    /**
     * Wall-clock end of the current disable period. Only getDisabledEnd reads it.
     */
    private static NTPDate endDate;

    /**
     * Both sets receive onChanged(null) from onStateChanged, so listeners read the new state
     * through isDisabled and the getters.
     */
    public static OnChangedListeners<Object> OnChangedListeners = new OnChangedListeners<>();
    public static OnChangedListeners<Object> OnChangedListenersOnUI = new OnChangedListeners<>(true);

    /**
     * The end date is recomputed from the stored remaining time. Time that passed while the
     * process was not running is therefore not counted.
     */
    public static void start() {
        timeout = FileEx.readInt(getFile());
        if (isDisabled()) {
            endDate = NTPDate.createFromFuture(timeout);
            onStateChanged();
            onTickPending();
        }
    }

    public static void stop() {
    }

    /**
     * The countdown only ever extends. With 120000 ms left, disable(60000) does nothing, while
     * disable(300000) restarts the countdown at 300000.
     */
    public static void disable(int timeout) {
        boolean oldValue = isDisabled();

        if (timeout > NetDisablerService.timeout) {
            NetDisablerService.timeout = timeout;
            NetDisablerService.endDate = NTPDate.createFromFuture(timeout);

            FileEx.writeInt(getFile(), NetDisablerService.timeout);
            onStateChanged();
            onTickPending();
        }
    }

    private static File getFile() {
        return PLStorage.getFile(PLStorageFolderConstants.DATA, "netdisabler.dat");
    }

    private static File getConfigFile() {
        return PLStorage.getFile(PLStorageFolderConstants.DATA, "netdisablerconfig.dat");
    }

    /**
     * Kept as one instance so removeCallbacks in onTickPending can find and cancel it.
     */
    private static final Runnable onTick = () -> onTick();

    private static void onTick() {
        try {
            // Example: disable(150000) ticks down to 90000, then 30000, then -30000, which is
            // clamped to 0. The network returns after 180000 ms.
            timeout -= TIMEOUT_INTERVAL;
            if (timeout <= 0) {
                timeout = 0;

                FileEx.deleteFile(getFile());
                onStateChanged();
            }
            else {
                FileEx.writeInt(getFile(), timeout);
                onTickPending();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void onTickPending() {
        try {
            // Removing first keeps at most one tick pending, so repeated disable calls don't make
            // the countdown run faster.
            ThreadEx.removeCallbacks(onTick);
            ThreadEx.runOnUIThread(onTick, TIMEOUT_INTERVAL);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static boolean isDisabled() {
        return timeout > 0;
    }

    private static void onStateChanged() {
        try {
            if (isDisabled()) {
                Log.d(TAG, String.format(Locale.ENGLISH, "Network is disabled for %d ms", timeout));
                onDisable();
            }
            else {
                Log.d(TAG, "Network is now enabled");
                onEnable();
            }

            OnChangedListeners.onChanged(null);
            OnChangedListenersOnUI.onChanged(null);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Null until a disable period has started in this process.
     */
    public static Date getDisabledEnd() {
        return endDate != null ? endDate.toDate() : null;
    }

    /**
     * Converts the remaining milliseconds; returns null while enabled.
     */
    public static TimeComponents getDisabledDuration() {
        if (!isDisabled()) {
            return null;
        }

        return TimeComponents.createFromDuration(timeout);
    }

    /**
     * The preferred type is saved only when no config file exists. A disable while already
     * disabled therefore keeps the type recorded before the first disable. Both interfaces are
     * switched off either way.
     */
    private static void onDisable() {
        // Remember the preferred connection so it can be restored when re-enabled
        if (!FileEx.exists(getConfigFile())) {
            ConnectionType connectionType = NetworkManagerEx.getInstance().getPreferredNetworkType();
            FileEx.writeString(getConfigFile(), connectionType.name());
        }

        PLSystemAPI.disableEthernet();
        WifiManagerEx.getInstance().setWifiEnabled(false);
    }

    /**
     * Only the saved interface is turned back on, for ETHERNET or WIFI. Any other type, or a null
     * from ConnectionType.get, leaves both off. The file is deleted afterwards so the next disable
     * records a fresh preference.
     */
    private static void onEnable() {
        String typeName = FileEx.readString(getConfigFile());
        ConnectionType type = ConnectionType.get(typeName);

        if (type != null) {
            switch (type) {
                case ETHERNET: {
                    PLSystemAPI.enableEthernet();
                    break;
                }
                case WIFI: {
                    WifiManagerEx.getInstance().setWifiEnabled(true);
                    break;
                }
            }
        }

        FileEx.deleteFile(getConfigFile());
    }
}
