package com.pelnoro.media_unit.objects;

import android.util.Log;

import com.pelnoro.media_unit.enums.UnitTypeConstants;
import com.pelnoro.shared.objects.ExecutorsEx;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.StreamEx;
import com.pelnoro.shared.objects.StringEx;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;

import org.apache.commons.lang3.StringUtils;

public class PhilipsSerialNumber {
    private static final String TAG = "PhilipsSystemCommand";
    private static String serial;
    private static final Executor executor = ExecutorsEx.newSingleThreadExecutor();

    public static boolean isSupported() {
        switch (UnitTypeConstants.getUnitType()) {
            case PHILIPS_3550Q:
            case PHILIPS_3051T:
            case PHILIPS_3351T:
            case PHILIPS_4051D:
            case PHILIPS_4150D:
            case PHILIPS_4151T:
            case PHILIPS_4550D:
            case PHILIPS_4551T:
            case PHILIPS_4050D:
            case PHILIPS_5051T:
            case PHILIPS_5055P:
                return true;
            default:
                return false;
        }
    }

    private static byte[] getData() {
        int length = 5;
        int group = 1;
        int command = 0;
        int checkSum = length ^ group ^ command;
        checkSum ^= 0x15;
        byte[] data = new byte[5];
        data[0] = (byte)length;
        data[1] = (byte)group;
        data[2] = (byte)command;
        data[3] = (byte)0x15;
        data[4] = (byte)checkSum;
        return data;
    }

    public static String getSerial() {
        if(StringEx.isEmpty(serial)) {
            serial = StringEx.trimToString(getSerialNow(), "-");
            if(StringUtils.equals(serial, "\\u0000\\u0000\\u0000\\u0000\\u0000\\u0000\\u0000\\u0000\\u0000\\u0000\\u0000\\u0000\\u0000\\u0000")) {
                serial = null;
            }
        }
        return serial;
    }

    public static String getSerialNow() {
        if (!isSupported()) {
            return null;
        }
        Log.d(TAG, "Connecting to led strip");
        InetSocketAddress socketAddress = new InetSocketAddress("localhost", 5000);
        Socket socket = new Socket();
        int timeoutMs = 3000;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            socket.connect(socketAddress, 3000);
        } catch (IOException e) {
            Log.d(TAG, "Timeout connecting to Philips led strip");
            e.printStackTrace();
            return null;
        }
        try {
            socket.setSoTimeout(timeoutMs);
        } catch (SocketException e) {
            Log.d(TAG, "server took too long to respond");
            e.printStackTrace();
            return null;
        }

        String serial = null;
        try {
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
            outputStream.write(getData());

            try {
                byte[] status = new byte[4];
                int numRead = inputStream.read(status);
                if (numRead == 4) {
                    byte commandId = status[0];
                    byte groupId = status[1];
                    byte value = status[3];

                    if (commandId == 0x13 && groupId == 1 && value == 0x15) {
                        byte[] buffer = new byte[14];
                        numRead = inputStream.read(buffer);
                        if (numRead == 14) {
                            if (!StreamEx.isNullData(buffer, 0, 14)) {
                                serial = new String(buffer, StandardCharsets.US_ASCII);
                            }
                        }
                    }
                }
            } catch (IOException e) {
                Log.d(TAG, e.toString());
                e.printStackTrace();
            }
            FileEx.close(outputStream);
            FileEx.close(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return serial;
    }
}
