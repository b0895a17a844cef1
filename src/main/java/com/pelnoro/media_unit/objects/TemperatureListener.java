/*
 * Tracks a device temperature and notifies two listener lists when it changes by at least
 * threshold. start() chooses one source: a system-command reading polled every 10 s, the
 * ambient-temperature hardware sensor, or a 30 s poll of onTick(). onTick() itself tries the
 * system command, then the platform CPU-temperature API on Android O and later, then a kernel
 * thermal file. When the sensor is chosen, a task runs 5 s later and switches to the file poll if
 * no reading was accepted. Every reading passes through onTemperature(), which drops values
 * outside 20..120 and small changes before storing them. Support checks are cached in static
 * fields, and the sensor check is also persisted in a data file.
 */
package com.pelnoro.media_unit.objects;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.util.Log;
import android.webkit.ValueCallback;

import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.enums.UnitTypeConstants;
import com.pelnoro.media_unit.interfaces.OnStatListener;
import com.pelnoro.media_unit.utils.PLStorage;
import com.pelnoro.media_unit.utils.PLSystemAPI;
import com.pelnoro.shared.objects.ApplicationEx;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.OnChangedListeners;
import com.pelnoro.shared.objects.ThreadEx;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class TemperatureListener implements SensorEventListener, OnStatListener {


    /**
     * Created lazily on the first getInstance() call; the public constructor still allows other
     * instances to be made.
     */
    private static TemperatureListener instance;

    public static TemperatureListener getInstance() {
        if(instance == null) {
            instance = new TemperatureListener();
        }

        return instance;
    }

    /**
     * File poll timing in milliseconds: the first run after 1 s, then one run every 30 s.
     */
    private final int FILE_INITIAL = 1000;
    private final int FILE_INTERVAL = 30 * 1000;

    /**
     * Time the hardware sensor has to deliver an accepted reading before the fallback task
     * switches to the file poll.
     */
    private final int SENSOR_TIMEOUT = 5 * 1000;

    /**
     * System-command poll timing in milliseconds: the first run after 1 s, then one run every 10
     * s.
     */
    private final int SYSTEM_SENSOR_INITIAL = 1000;
    private final int SYSTEM_SENSOR_INTERVAL = 10 * 1000;

    /**
     * Last accepted reading in degrees; it stays 0 until the first accepted reading, which the
     * fallback task relies on.
     */
    public double temperature;
    public static double lastKnownTemperature;
    /**
     * Minimum change in degrees before a reading is stored. With 2, a move from 45 to 46.5 is
     * ignored, but a move from 45 to 47 is stored.
     */
    public double threshold = 2;


    /**
     * onTemperature() notifies both lists with the same instance, the list built with flag false
     * first; they differ only in that constructor flag.
     */
    public OnChangedListeners<TemperatureListener> onChangedListenersOnUI = new OnChangedListeners(true);
    public OnChangedListeners<TemperatureListener> onChangedListeners = new OnChangedListeners(false);


    private SensorManager mSensorManager;
    private Sensor mTempSensor;
    /**
     * Three-state caches: null means the check has not run yet.
     */
    private static Boolean _isSensorSupported;
    private static Boolean _isFileSupported;

    /**
     * First candidate file that gave a reading above 28; once set, it is reused for every later
     * read.
     */
    private static FileTemperatureInfo _temperatureFile;

    private static final String TAG = TemperatureListener.class.getSimpleName();

    public TemperatureListener() {
    }

    private static boolean isSystemAppSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && PLSystemAPI.isAvailable();
    }

    public static boolean isSupported() {
        return false;
    }

    /**
     * The switch has only a default branch, so every unit type gives false.
     */
    private static boolean isUnitTypeSupported() {
        UnitTypeConstants unitType = UnitTypeConstants.getUnitType();

        switch(unitType) {
            default:
                return false;
        }
    }

    /**
     * Probes the files once and caches the answer statically; a reading of 0 counts as
     * unsupported, and that answer is kept even if a file becomes readable later.
     */
    private static boolean isFileSupported() {
        if(_isFileSupported == null) {
            _isFileSupported = getTemperature() != 0;
        }

        return _isFileSupported;
    }

    /**
     * The answer is persisted in tempsensor.dat so later runs skip the sensor lookup; the fallback
     * task rewrites it to false when the sensor never gives an accepted reading.
     */
    private static boolean isSensorSupported() {
        if(_isSensorSupported == null) {
            File cf = PLStorage.getFile(PLStorageFolderConstants.DATA, "tempsensor.dat");

            if(cf.exists()) {
                _isSensorSupported = FileEx.readBoolean(cf);
            }
            else {
                SensorManager sensorManager = (SensorManager) ApplicationEx.getInstance().getApplicationContext().getSystemService(Context.SENSOR_SERVICE);

                if(sensorManager != null && sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE) != null) {
                    _isSensorSupported = true;
                }
                else {
                    _isSensorSupported = false;
                }

                FileEx.writeBoolean(cf, _isSensorSupported);
            }
        }

        return _isSensorSupported;
    }


    /**
     * Sources are tried in order: the system command if it reports temperature support; then the
     * platform CPU-temperature API on Android O and later, except on one unit type; then the
     * thermal file. The API result arrives through a callback rather than being returned.
     */
    public void onTick() {
        if(PhilipsSystemCommand.isSupported() && PhilipsSystemCommand.isTempSupported()) {
            onTemperature(PhilipsSystemCommand.getTemp());
        }
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !UnitTypeConstants.isA7Box()) {
            PLSystemAPI.getCpuTemp(new ValueCallback<Float>() {
                @Override
                public void onReceiveValue(Float value) {
                    onTemperature(value.floatValue());
                }
            });
        }
        else {
            onTemperature(getTemperature());
        }
    }

    /**
     * Returns true only when it registers a sensor in this call; if mTempSensor is already set, it
     * returns false without registering again.
     */
    private boolean startSensorListener() {
        if(isSensorSupported()) {
            if(mTempSensor == null) {
                mSensorManager = (SensorManager) ApplicationEx.getInstance().getApplicationContext().getSystemService(Context.SENSOR_SERVICE);

                if(mSensorManager != null) {
                    mTempSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);

                    if(mTempSensor != null) {
                        mSensorManager.registerListener(this, mTempSensor, SensorManager.SENSOR_DELAY_NORMAL);

                        // Schedules the fallback check, which does nothing if a reading was
                        // accepted first or stop() already cleared the sensor.
                        ThreadEx.runOnUIThread(startFileListener, SENSOR_TIMEOUT);

                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Polls onTick() on the file write executor; returns false and schedules nothing when no
     * thermal file gave a reading.
     */
    private boolean startFileListener() {
        if (isFileSupported()) {
            timer = ThreadEx.scheduleWithFixedDelay(this::onTick, FileEx.getWriteExecutor(), FILE_INITIAL, FILE_INTERVAL, TimeUnit.MILLISECONDS, TemperatureListener.class.getName());

            return true;
        }

        return false;
    }

    @Override
    public void start() {
        // isSupported() returns false, so start() returns here and no source is started.
        if(!isSupported()) {
            return;
        }

        // The system command takes priority and is polled every 10 s, instead of the 30 s file
        // rate.
        if(PhilipsSystemCommand.isSupported() && PhilipsSystemCommand.isTempSupported()) {
            timer = ThreadEx.scheduleWithFixedDelay(this::onTick, FileEx.getWriteExecutor(), SYSTEM_SENSOR_INITIAL, SYSTEM_SENSOR_INTERVAL, TimeUnit.MILLISECONDS, TemperatureListener.class.getName());

            return;
        }

        // When the sensor registers, the switch to the file poll is left to the fallback task.
        if (startSensorListener()) {

            return;
        }

        // Reached when the sensor is unavailable or was already registered.
        startFileListener();
    }

    /**
     * Runs once on the UI thread, SENSOR_TIMEOUT after the sensor is registered.
     */
    private Runnable startFileListener = new Runnable() {
        @Override
        public void run() {
            // A value still at 0 means no sensor reading was accepted within the timeout. Any
            // first reading from 20 to 120 differs from 0 by at least threshold, so a working
            // sensor always sets it. A cleared sensor means stop() already ran.
            if(TemperatureListener.this.temperature == 0 && mTempSensor != null) {
                mSensorManager.unregisterListener(TemperatureListener.this);
                mTempSensor = null;

                // The field is non-null here because isSensorSupported() set it before the sensor
                // was registered; writing false makes later runs skip the sensor.
                if(TemperatureListener._isSensorSupported) {
                    _isSensorSupported = false;

                    File cf = PLStorage.getFile(PLStorageFolderConstants.DATA, "tempsensor.dat");

                    FileEx.writeBoolean(cf, _isSensorSupported);
                }

                startFileListener();
            }
        }
    };

    /**
     * Handle of the repeating poll; stop() cancels it and clears it.
     */
    private ThreadEx.ScheduledRunnable timer;


    /**
     * Any failure returns 0, which isFileSupported() treats as no file temperature and
     * onTemperature() drops as below 20.
     */
    private static double getTemperature(){
        try {
            FileTemperatureInfo temperatureFile = getTemperatureFile();
            if(temperatureFile != null) {
                return temperatureFile.getTemperature();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0.0D;
    }

    /**
     * Candidates are tried in order, and the first one reading above 28 is cached; for example, a
     * thermal_zone0 value of 45000 reads as 45.0 and is picked. On Android O and later the list is
     * empty, so null is returned and the cache stays null, which repeats this lookup on every
     * call.
     */
    private static FileTemperatureInfo getTemperatureFile() {
        if(_temperatureFile == null) {
            List<FileTemperatureInfo> files = new ArrayList<FileTemperatureInfo>();
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                files.add(new FileTemperatureInfo(new File("/sys/class/thermal/thermal_zone0/temp"), FileTemperatureFormats.MILLI_DEGREES));
                files.add(new FileTemperatureInfo(new File("/sys/class/hwmon/hwmon0/device/temp1_input"), FileTemperatureFormats.DEGREES));
                files.add(new FileTemperatureInfo(new File("/sys/rockchip_thermal/temp"), FileTemperatureFormats.DEGREES_WITH_JUNK));
                files.add(new FileTemperatureInfo(PLStorage.getFile(PLStorageFolderConstants.DATA, "thermal.dat"), FileTemperatureFormats.DEGREES_WITH_JUNK));
            }

            for (final FileTemperatureInfo fileTemperatureInfo : files) {
                // This 28-degree cut is stricter than the 26-degree cut inside getTemperature(),
                // so a file reading 27 gives a value but is not selected.
                if (fileTemperatureInfo.getTemperature() > 28) {
                    _temperatureFile = fileTemperatureInfo;
                    break;
                }
            }
        }

        return _temperatureFile;
    }

    /**
     * Each resource is released and set to null, so calling stop() again does nothing.
     */
    @Override
    public void stop() {
        if (mTempSensor != null) {
            mSensorManager.unregisterListener(this);
            mTempSensor = null;
        }

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_AMBIENT_TEMPERATURE) {
            // For an ambient-temperature sensor, values[0] is the temperature in degrees Celsius.
            onTemperature(event.values[0]);
        }
        Log.d(TAG, "onSensorChanged");
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        Log.d(TAG, "onAccuracyChanged");
    }



    /**
     * Example: with temperature at 40, a reading of 41.9 is dropped because the change of 1.9 is
     * below 2; a reading of 42 is stored and both lists fire. Readings of 15 or 130 are dropped
     * before the change test.
     */
    private void onTemperature(double temperature) {
        if(temperature < 20) {
            return;
        }

        if(temperature > 120) {
            return;
        }

        if(Math.abs(this.temperature - temperature) < threshold) {
            return;
        }

        this.temperature = temperature;
        // Static copy of the last accepted value, readable without the instance and shared by
        // every instance.
        TemperatureListener.lastKnownTemperature = temperature;
        this.onChangedListeners.onChanged(this);
        this.onChangedListenersOnUI.onChanged(this);
    }

    private static class FileTemperatureInfo {

        File file;
        FileTemperatureFormats format;

        public FileTemperatureInfo(File file, FileTemperatureFormats format) {
            this.file = file;
            this.format = format;
        }

        /**
         * Returns 0 for a missing, unreadable or unparsable file, and for any value at or below
         * 26, so 0 always means no reading.
         */
        public double getTemperature() {
            double temp = 0D;
            try {
                if(!file.exists() || !file.canRead()) {
                    return 0;
                }

                switch(format) {
                    case MILLI_DEGREES:
                        // For example, 45000 becomes 45.0; the DECIMALS_DEGREES case below turns
                        // 4500 into 45.0.
                        temp = FileEx.readLong(file) / 1000D;
                        break;

                    case DEGREES:
                        temp = FileEx.readLong(file);
                        break;

                    case DECIMALS_DEGREES:
                        temp = FileEx.readLong(file) / 100D;
                        break;

                    case DEGREES_WITH_JUNK:
                        String tempStr = FileEx.readString(file);
                        // Keeps only digits and dots, so "temp: 45.5C" becomes "45.5"; text with
                        // no digits or with several dots makes parseDouble throw, and that is
                        // caught below.
                        tempStr = tempStr.replaceAll("[^0-9.]", "");
                        temp = Double.parseDouble(tempStr);
                        break;
                }

                Log.d(TAG, "Found temperature from file = " + temp);

                if(temp > 26) {
                    return temp;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return 0D;
        }
    }

    private enum FileTemperatureFormats {
        DECIMALS_DEGREES,
        MILLI_DEGREES,
        DEGREES,
        DEGREES_WITH_JUNK
    }

}
