/*
 * Watches the system log and copies a temperature reported in it into a file. start() adds a
 * listener to PLSystemLog and then starts that log. Each added entry whose message contains
 * "current temperature:" is cut from that label's colon up to the next comma and parsed. The value
 * is written to the file only when it differs from the last value written. isSupported() reports
 * true for one unit type only.
 */
package com.pelnoro.media_unit.objects;

import android.util.Log;

import com.pelnoro.media_unit.enums.UnitTypeConstants;
import com.pelnoro.media_unit.interfaces.OnLogListener;
import com.pelnoro.media_unit.utils.NumberUtils;
import com.pelnoro.media_unit.utils.logs.PLLog;
import com.pelnoro.media_unit.utils.logs.PLSystemLog;
import com.pelnoro.shared.objects.FileEx;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public class ThermalHalWriter {

    private final File file;
    private static final String TAG = ThermalHalWriter.class.getSimpleName();

    public static boolean isSupported() {
        UnitTypeConstants unitType = UnitTypeConstants.getUnitType();

        switch (unitType) {
            case VOXICON_GEN2:
                return true;
        }

        return false;
    }

    public ThermalHalWriter(File file) {
        Log.d(TAG, "Started with " + file.getAbsolutePath());

        this.file = file;
    }

    public void start() {
        PLSystemLog.getInstance().OnLogListeners.add(new OnLogListener<PLLog.Entry>() {
            // Starts at 0, so a first parsed value of 0 is never written.
            private int lastTemperature = 0;

            @Override
            public void onEntryAdded(PLLog.Entry data) {
                try {
                    if (!StringUtils.isEmpty(data.message)) {
                        if (data.message.contains("current temperature:")) {
                            // The cut starts at the colon itself, so "current temperature: 45,
                            // ..." gives ": 45" after the comma cut, and that text, colon
                            // included, goes to NumberUtils.parseInt. A message with no comma
                            // after the label makes substring throw, which is caught below.
                            String tempStr = data.message.substring(data.message.indexOf(":", data.message.indexOf("current temperature:")));
                            tempStr = tempStr.substring(0, tempStr.indexOf(","));

                            int temp = NumberUtils.parseInt(tempStr);

                            if(temp != lastTemperature) {
                                Log.d(TAG, "New temperature found, new temp = " + temp + " , last temp = " + lastTemperature);


                                lastTemperature = temp;

                                FileEx.writeInt(file, lastTemperature);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onEntryRemoved(PLLog.Entry data) {

            }
        });

        PLSystemLog.start();
    }

}
