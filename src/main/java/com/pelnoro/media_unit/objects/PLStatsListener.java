package com.pelnoro.media_unit.objects;

import android.app.ActivityManager;

import com.pelnoro.media_unit.enums.NetworkTypeConstants;
import com.pelnoro.media_unit.utils.StatusListener;
import com.pelnoro.shared.objects.MemoryListener;
import com.pelnoro.shared.objects.OnChangedListeners;
import com.pelnoro.shared.objects.StringEx;
import com.pelnoro.shared.objects.SysUtils;
import com.pelnoro.shared.objects.ThreadEx;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Process-wide singleton. It merges readings from several listeners into one map and sends a
 * debounced change notification with a JSON snapshot.
 */
public class PLStatsListener {
    private static PLStatsListener instance;
    private CpuListener cpuListener;
    private FpsListener fpsListener;
    private MemoryListener memListener;
    private NetStatisticsListener netStatisticsListener;
    private NetworkListener networkListener;
    private NetworkStrengthListener networkStrengthListener;
    private StatusListener statusListener;
    private TemperatureListener tempListener;
    private WebStatisticsListener webStatisticsListener;
    public OnChangedListeners<PLStatsListener> OnChangedListeners = new OnChangedListeners<>();
    public OnChangedListeners<PLStatsListener> OnChangedListenersOnUI = new OnChangedListeners<>(true);

    public static PLStatsListener getInstance() {
        if (instance == null) {
            instance = new PLStatsListener();
        }

        return instance;
    }

    private Map<String, Object> data;
    private JSONObject _json;

    /**
     * Only valid after startListener, because that is where data is created.
     */
    public void reloadData() {
        reloadNetwork();
        reloadTemperature();
        reloadStatus();

        onChanged();
    }

    public void startListener() {
        try {
            // Concurrent because reloads run on the UI thread while onChangedNotify merges and
            // copies data on a background thread. ConcurrentHashMap rejects null keys and values.
            if (data == null) data = new ConcurrentHashMap<>();

            // Each listener is created only once, so calling this again does not add duplicate
            // callbacks.
            if (networkStrengthListener == null) {
                networkStrengthListener = new NetworkStrengthListener();
                networkStrengthListener.threshold = 5;
                networkStrengthListener.OnChangedListenersOnUI.add(r -> {
                    reloadNetwork();
                    onChanged();
                });
                networkStrengthListener.start();
            }

            if (networkListener == null) {
                networkListener = new NetworkListener();
                networkListener.OnChangedListenersOnUI.add(r -> {
                    reloadNetwork();
                    onChanged();
                });
                networkListener.start();
            }

            if (netStatisticsListener == null) {
                netStatisticsListener = new NetStatisticsListener();
                netStatisticsListener.threshold = NetStatisticsListener.Threshold.DEFAULT;
                // Network and web statistics only trigger a notification. Their values are read
                // later in getBasicInfo.
                netStatisticsListener.OnChangedListenersOnUI.add(r -> onChanged());
                netStatisticsListener.start();
            }
            if (webStatisticsListener == null) {
                webStatisticsListener = new WebStatisticsListener();
                webStatisticsListener.threshold = 1024L;
                webStatisticsListener.OnChangedListenersOnUI.add(r -> onChanged());
                webStatisticsListener.start();
            }
            if (tempListener == null) {
                tempListener = new TemperatureListener();
                tempListener.threshold = 2.0;
                tempListener.onChangedListenersOnUI.add(r -> {
                    reloadTemperature((int) r.temperature);
                    onChanged();
                });
                tempListener.start();
            }
            if (cpuListener == null) {
                cpuListener = new CpuListener();
                cpuListener.threshold = 0.02;
                cpuListener.OnChangedListenersOnUI.add(r -> {
                    reloadCpuLoad(r.usage);
                    onChanged();
                });
                cpuListener.start();
            }
            if (memListener == null) {
                memListener = new MemoryListener();
                memListener.threshold = 10240L;
                memListener.onChangedListenersOnUI.add(r -> onChanged());
                memListener.start();
            }
            if (fpsListener == null) {
                fpsListener = new FpsListener();
                fpsListener.threshold = 2;
                fpsListener.OnChangedListenersOnUI.add(r -> {
                    reloadFps(r.getFps());
                    onChanged();
                });
                fpsListener.start();
            }
            if (statusListener == null) {
                statusListener = new StatusListener();
                statusListener.OnChangedListenersOnUI.add(r -> {
                    reloadStatus();
                    onChanged();
                });
                statusListener.start();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Leaves data and any pending notification in place. A later startListener creates fresh
     * listeners.
     */
    public void stopListener() {
        try {
            if (tempListener != null) {
                tempListener.stop();
                tempListener = null;
            }
            if (fpsListener != null) {
                fpsListener.stop();
                fpsListener = null;
            }
            if (cpuListener != null) {
                cpuListener.stop();
                cpuListener = null;
            }
            if (memListener != null) {
                memListener.stop();
                memListener = null;
            }
            if (networkListener != null) {
                networkListener.stop();
                networkListener = null;
            }
            if (networkStrengthListener != null) {
                networkStrengthListener.stop();
                networkStrengthListener = null;
            }
            if (statusListener != null) {
                statusListener.stop();
                statusListener = null;
            }
            if (netStatisticsListener != null) {
                netStatisticsListener.stop();
                netStatisticsListener = null;
            }
            if (webStatisticsListener != null) {
                webStatisticsListener.stop();
                webStatisticsListener = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void reloadNetwork() {
        // netType
        String netType = NetworkListener.getTypeName();
        // An empty type name keeps the previous netType value instead of clearing it.
        if (!StringEx.isEmpty(netType))
            data.put("netType", netType);

        // signalStrength
        if (NetworkListener.getType() == NetworkTypeConstants.WIFI)
            data.put("signalStrength", NetworkStrengthListener.getSignalStrength());
        else
            data.remove("signalStrength");
    }

    private void reloadStatus() {
        data.put("statuses", StringUtils.join(StatusListener.getValue(), ","));
    }

    private void reloadCpuLoad(double value) {
        // Zero or a negative value counts as "no reading", and the key is dropped.
        if (value > 0)
            data.put("cpuLoad", value);
        else
            data.remove("cpuLoad");
    }

    private void reloadCpuLoad() {
        reloadCpuLoad(CpuListener.lastKnownValue);
    }

    private void reloadFps(int fps) {
        // -1 is the no-reading value from the FPS listener.
        if (fps != -1)
            data.put("fps", fps);
        else
            data.remove("fps");
    }

    public int timeout = 2000;
    private volatile boolean isChangedNotifyPending = false;

    /**
     * Debounce: the first change schedules one notification after timeout ms, and later changes in
     * that window fold into it. With timeout 2000, five changes within one second produce one
     * notification.
     */
    private void onChanged() {
        if (!isChangedNotifyPending) {
            isChangedNotifyPending = true;
            ThreadEx.runOnUIThread(this::onChangedNotify, timeout);
        }
    }

    private void onChangedNotify() {
        ThreadEx.runOnBackgroundThread( new Runnable() {
            @Override
            public void run() {
                // Cleared before the snapshot is taken, so later changes can still notify.
                isChangedNotifyPending = false;
                try {
                    // putAll only adds or replaces keys. A net or http key skipped because its
                    // value is now 0 keeps its earlier value.
                    data.putAll(PLStatsListener.getBasicInfo());

                    getJSON(true);

                    // The flag is already cleared, so changes that arrive while the snapshot is
                    // taken or while listeners run schedule another notification.
                    OnChangedListeners.onChanged(PLStatsListener.this);
                    OnChangedListenersOnUI.onChanged(PLStatsListener.this);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    public JSONObject getJSON() {
        return getJSON(false);
    }

    private JSONObject getJSON(boolean reload) {
        if (_json == null || reload) {
            // Copies the map so that the JSON does not follow later updates. getJSON() returns the
            // snapshot from the last notification.
            _json = new JSONObject(new HashMap<>(data));
        }

        return _json;
    }


    static Map<String, Object> getBasicInfo() {
        Map<String, Object> item = new HashMap<>();

        // disk
        SysUtils.DiskInfo diskInfo = SysUtils.getDiskInfo(SysUtils.FileSizeUnit.BYTE);
        item.put("diskAvailable", diskInfo.availableBytes);
        item.put("diskTotal", diskInfo.totalBytes);
        // Percent free, truncated. For example, 3,000,000,000 free of 8,000,000,000 gives 37. A
        // total of 0 gives 0 (0/0 is NaN) or Integer.MAX_VALUE (Infinity).
        item.put("disk", (int)(((float)diskInfo.availableBytes / (float)diskInfo.totalBytes) * 100f));

        SysUtils.DiskInfo diskHeapInfo = SysUtils.getDiskHeapInfo(SysUtils.FileSizeUnit.BYTE);
        item.put("diskHeapAvailable", diskHeapInfo.availableBytes);
        item.put("diskHeapTotal", diskHeapInfo.totalBytes);
        item.put("diskHeap", (int)(((float)diskHeapInfo.availableBytes / (float)diskHeapInfo.totalBytes) * 100f));

        // memory
        ActivityManager.MemoryInfo memInfo = SysUtils.getMemoryInfo();
        item.put("memAvailable", memInfo.availMem);
        item.put("memTotal", memInfo.totalMem);
        item.put("mem", (int)(((float)memInfo.availMem / (float)memInfo.totalMem) * 100f));

        ActivityManager.MemoryInfo memHeapInfo = SysUtils.getMemoryHeapInfo();
        item.put("memHeapAvailable", memHeapInfo.availMem);
        item.put("memHeapTotal", memHeapInfo.totalMem);
        item.put("memHeap", (int)(((float)memHeapInfo.availMem / (float)memHeapInfo.totalMem) * 100f));

        // netStatistics
        NetStatistics netStatistics = (NetStatisticsListener.lastKnownStatistics != null)
                ? NetStatisticsListener.lastKnownStatistics
                : NetStatisticsListener.getStatistics();
        if (netStatistics != null) {
            // Zero fields are left out of the map.
            if (netStatistics.timeDelta != 0L) {
                item.put("netTimeDelta", netStatistics.timeDelta);
            }
            if (netStatistics.receivedBytes != 0L) {
                item.put("netReceivedBytes", netStatistics.receivedBytes);
            }
            if (netStatistics.receivedDelta != 0L) {
                item.put("netReceivedDelta", netStatistics.receivedDelta);
            }
            if (netStatistics.receivedSpeed != 0L) {
                item.put("netReceivedSpeed", netStatistics.receivedSpeed);
            }
            if (netStatistics.transmittedBytes != 0L) {
                item.put("netTransmittedBytes", netStatistics.transmittedBytes);
            }
            if (netStatistics.transmittedDelta != 0L) {
                item.put("netTransmittedDelta", netStatistics.transmittedDelta);
            }
            if (netStatistics.transmittedSpeed != 0L) {
                item.put("netTransmittedSpeed", netStatistics.transmittedSpeed);
            }
        }

        // webStatistics
        NetStatistics webStatistics = (WebStatisticsListener.lastKnownStatistics != null)
                ? WebStatisticsListener.lastKnownStatistics
                : WebStatisticsListener.getStatistics();
        if (webStatistics != null) {
            if (webStatistics.timeDelta != 0L) {
                item.put("httpTimeDelta", webStatistics.timeDelta);
            }
            if (webStatistics.receivedBytes != 0L) {
                item.put("httpReceivedBytes", webStatistics.receivedBytes);
            }
            if (webStatistics.receivedDelta != 0L) {
                item.put("httpReceivedDelta", webStatistics.receivedDelta);
            }
            if (webStatistics.receivedSpeed != 0L) {
                item.put("httpReceivedSpeed", webStatistics.receivedSpeed);
            }
            if (webStatistics.transmittedBytes != 0L) {
                item.put("httpTransmittedBytes", webStatistics.transmittedBytes);
            }
            if (webStatistics.transmittedDelta != 0L) {
                item.put("httpTransmittedDelta", webStatistics.transmittedDelta);
            }
            if (webStatistics.transmittedSpeed != 0L) {
                item.put("httpTransmittedSpeed", webStatistics.transmittedSpeed);
            }
        }

        return item;
    }

    private void reloadTemperature() {
        // Truncated to int, so readings below 1 count as no reading and remove "temp".
        reloadTemperature((int) TemperatureListener.lastKnownTemperature);
    }

    private void reloadTemperature(int temp) {
        if (temp > 0)
            data.put("temp", temp);
        else
            data.remove("temp");
    }
}
