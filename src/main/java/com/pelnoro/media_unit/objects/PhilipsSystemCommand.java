/*
 * Builds short binary command frames and sends each one to a TCP service on localhost port 5000,
 * opening a new connection per command. Every frame starts with its own length and ends with an
 * XOR checksum of the bytes before it. The setters queue their sends on a shared executor so the
 * caller never waits for the socket. The version and temperature queries send synchronously and
 * return the one byte read back as decimal text, and their async variants run that same work on
 * the executor and hand the result to a callback. Version info is cached only once both strings
 * have been read.
 */
package com.pelnoro.media_unit.objects;

import android.os.SystemClock;
import android.util.Log;
import android.webkit.ValueCallback;

import com.pelnoro.media_unit.enums.UnitTypeConstants;
import com.pelnoro.media_unit.utils.NumberUtils;
import com.pelnoro.shared.objects.ColorComponents;
import com.pelnoro.shared.objects.ColorUtils;
import com.pelnoro.shared.objects.ExecutorsEx;
import com.pelnoro.shared.objects.FileEx;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.Executor;

import org.apache.commons.lang3.StringUtils;

public class PhilipsSystemCommand {

    private static final String TAG = PhilipsSystemCommand.class.getSimpleName();
    /**
     * Shared by every async method here, so all queued sends and queries run on this executor
     * rather than on the caller's thread.
     */
    private static final Executor executor = ExecutorsEx.newSingleThreadExecutor();
    /**
     * Cached result of getVersionInfo; stays null until a single call reads both version strings
     * successfully.
     */
    private static PhilipsVersionInfo versionInfo;

    public static boolean isTempSupported() {
        return false;
    }

    public static boolean isColorSupported() {
        // Only these four unit types report colour support; every other unit type falls through to
        // false.
        switch (UnitTypeConstants.getUnitType()) {
            case PHILIPS_3051T:
            case PHILIPS_4151T:
            case PHILIPS_4551T:
            case PHILIPS_5051T:
                return true;
        }
        return false;
    }

    public static boolean isMuteSupported() {
        return UnitTypeConstants.isPhilips();
    }

    public static boolean isSupported() {
        return UnitTypeConstants.isPhilips();
    }

    public static PhilipsVersionInfo getVersionInfo() {
        if (versionInfo == null) {
            PhilipsVersionInfo info = new PhilipsVersionInfo();
            // StringUtils.trim passes null through, so a failed request stays null here and blocks
            // caching below.
            info.sicp = StringUtils.trim(sendCommandWithResponse(getSicpVersionInfoCommand()));
            info.firmware = StringUtils.trim(sendCommandWithResponse(getFirmwareVersionInfoCommand()));
            // The partial object goes back to the caller but is not cached, so the next call sends
            // both queries again.
            if (info.sicp == null || info.firmware == null) {
                return info;
            }
            versionInfo = info;
        }
        return versionInfo;
    }

    public static int getTemp() {
        String temp = sendCommandWithResponse(getTempCommand());

        Log.d(TAG, "Received system temp of " + temp);
        // The response is the decimal text of the one byte read, for example "42", so this parses
        // that byte's value.
        return NumberUtils.parseInt(temp);
    }

    public static void getVersionInfoAsync(final ValueCallback<PhilipsVersionInfo> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The callback is invoked on the executor thread, not on the thread that called
                // this method.
                callback.onReceiveValue(getVersionInfo());
            }
        });
    }

    public static void getTempAsync(final ValueCallback<Integer> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                callback.onReceiveValue(getTemp());
            }
        });
    }

    public static void setColor(final String value)
    {
        executor.execute(() -> sendCommand(getColorData(value)));
    }

    public static void setPowerOffTimer()
    {
        executor.execute(() -> sendCommand(getPowerOffTimerCommand()));
    }

    public static void setPowerMode(final PowerSaveMode mode)
    {
        executor.execute(() -> sendCommand(getPowerModeCommand(mode)));
    }

    public static void setOsdMode(final boolean value)
    {
        executor.execute(() -> sendCommand(getOsdModeCommand(value)));
    }

    public static void setMute(final boolean value)
    {
        // Queues three separate tasks in this order: the mute frame, then a volume frame with
        // true, then one with false; each task opens its own connection.
        executor.execute(() -> {
            sendCommand(getMuteCommand(value));
        });

        executor.execute(() -> {
            sendCommand(getChangeVolumeCommand(true));
        });

        executor.execute(() -> {
            sendCommand(getChangeVolumeCommand(false));
        });
    }

    /**
     * XOR of every byte in the array.
     */
    private static byte getChecksum(byte[] data) {
        return getChecksum(data, 0, data.length);
    }

    /**
     * XOR of the first length bytes; the builders pass the index of the last slot, so the checksum
     * covers everything before it.
     */
    private static byte getChecksum(byte[] data, int length) {
        return getChecksum(data, 0, length);
    }

    /**
     * Starts from 0 and XORs length bytes beginning at offset; offset plus length must stay within
     * the array or the loop throws ArrayIndexOutOfBoundsException.
     */
    private static byte getChecksum(byte[] data, int offset, int length) {
        byte result = 0;
        for (int i = 0; i < length; i++) {
            result ^= data[i + offset];
        }
        return result;
    }

    private static byte[] getMuteCommand(boolean value)
    {
        // Same six-byte layout as the other single-value builders: byte 0 holds the total length,
        // then the fixed bytes, the value byte and the checksum. For true the checksum is
        // 0x06^0x01^0x00^0x47^0x01 = 0x41.
        byte[] bytes = new byte[6];
        bytes[0] = 0x06;
        bytes[1] = 0x01;
        bytes[2] = 0;
        bytes[3] = 0x47;
        bytes[4] = (byte)(value ? 0x01 : 0x00);
        bytes[5] = getChecksum(bytes, 5);
        return bytes;
    }

    private static byte[] getTempCommand()
    {
        // Fixed frame with its checksum already filled in: 0x05^0x01^0x00^0x2F = 0x2B, which is
        // the last byte.
        return new byte[]{0x05, 0x01, 0x00, 0x2F, 0x2B };
    }

    private static byte[] getPowerModeCommand(PowerSaveMode value)
    {
        byte[] bytes = new byte[6];
        bytes[0] = 0x06;
        bytes[1] = 0x01;
        bytes[2] = 0;
        bytes[3] = (byte)0xD2;
        // Sends the enum ordinal, so reordering or inserting PowerSaveMode constants changes the
        // byte on the wire; RGB_ON_VIDEO_ON sends 3.
        bytes[4] = (byte)(value.ordinal());
        bytes[5] = getChecksum(bytes, 5);
        return bytes;
    }

    private static byte[] getOsdModeCommand(boolean value)
    {
        byte[] bytes = new byte[6];
        bytes[0] = 0x06;
        bytes[1] = 0x01;
        bytes[2] = 0x00;
        bytes[3] = (byte)0x2D;
        bytes[4] = (byte)(value ? 1 : 0);
        bytes[5] = getChecksum(bytes, 5);
        return bytes;
    }

    private static byte[] getPowerOffTimerCommand()
    {
        byte[] bytes = new byte[6];
        bytes[0] = 0x06;
        bytes[1] = 0x01;
        bytes[2] = 0;
        bytes[3] = (byte)0x92;
        bytes[4] = 0;
        bytes[5] = getChecksum(bytes, 5);
        return bytes;
    }

    private static byte[] getChangeVolumeCommand(boolean value) {
        // A seven-byte frame, so the length byte is 0x07 and the checksum covers indices 0 to 5;
        // both value bytes carry the same flag.
        byte[] bytes = new byte[7];
        bytes[0] = 0x07;
        bytes[1] = 0x01;
        bytes[2] = 0x00;
        bytes[3] = (byte)0x41;
        bytes[4] = (byte)(value ? 1 : 0);
        bytes[5] = (byte)(value ? 1 : 0);
        bytes[6] = getChecksum(bytes, 6);
        return bytes;
    }


    private static byte[] getColorData(final String color) {
        // A null parse result and a black colour both take the second branch below.
        ColorComponents components = ColorComponents.parse(color);
        byte[] data = new byte[9];
        data[0] = 0x09;
        data[1] = 0x01;
        data[2] = 0x00;
        data[3] = (byte)0XF3;


        if (components != null && !ColorUtils.isBlack(components)) {
            data[4] = 0x01;

            // Each cast keeps only the low 8 bits of the component, so each channel takes exactly
            // one byte.
            data[5] = (byte)components.red;
            data[6] = (byte)components.green;
            data[7] = (byte)components.blue;
            data[8] = getChecksum(data, 8);
        }
        else {
            // Flag 0 with fixed component bytes; the checksum is still computed over all eight
            // bytes before it.
            data[4] = 0x00;

            data[5] = (byte)0xff;
            data[6] = (byte)0x00;
            data[7] = (byte)0x00;
            data[8] = getChecksum(data, 8);
        }
        return data;
    }


    private static void sendCommand(final byte[] command)
    {
        Log.d(TAG, "Connecting to Philips socket");

        // A fresh connection is opened for every command; nothing is kept open between calls.
        InetSocketAddress sockaddr = new InetSocketAddress("localhost", 5000);
        Socket sock = new Socket();

        //Connect with 3 second timeout
        try {
            // Connect waits at most 3000 ms, and any failure, including a timeout, drops the
            // command after logging.
            sock.connect(sockaddr, 3000);
        } catch (Exception e) {
            Log.d(TAG, "Timeout connecting to Philips socket");
            e.printStackTrace();
            return;
        }
        try {
            // Caps each later read at 3000 ms, so a silent peer makes in.read() throw
            // SocketTimeoutException instead of blocking the executor.
            sock.setSoTimeout(3000);
        } catch (Exception e) {
            Log.d(TAG, "server took too long to respond");
            e.printStackTrace();
            return;
        }

        OutputStream out;
        try {
            out = sock.getOutputStream();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        try {
            out.write(command);
        } catch (IOException e) {
            e.printStackTrace();
            FileEx.close(sock);
            return;
        }

        try {
            InputStream in = sock.getInputStream();
            StringBuilder response = new StringBuilder();
            try {
                // Reads exactly one byte. read() returns 0 to 255, or -1 at end of stream, and
                // append writes that number as decimal text.
                response.append(in.read());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Per java.net.Socket, closing the socket's input stream also closes the socket
            // itself.
            FileEx.close(in);

            Log.d(TAG, "Received response : " + response);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        try {
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            sock.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same exchange as sendCommand but returns the response text: null when connecting or writing
     * fails, otherwise the decimal value of the byte read, or an empty string if the read threw.
     */
    private static String sendCommandWithResponse(final byte[] command)
    {
        Log.d(TAG, "Connecting to Philips socket");

        InetSocketAddress sockaddr = new InetSocketAddress("localhost", 5000);
        Socket sock = new Socket();

        //Connect with 3 second timeout
        try {
            sock.connect(sockaddr, 3000);
        } catch (IOException e) {
            Log.d(TAG, "Timeout connecting to Philips socket");
            e.printStackTrace();
            return null;
        }
        try {
            sock.setSoTimeout(3000);
        } catch (SocketException e) {
            Log.d(TAG, "server took too long to respond");
            e.printStackTrace();
            return null;
        }

        OutputStream out;
        try {
            out = sock.getOutputStream();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        try {
            out.write(command);
        } catch (IOException e) {
            e.printStackTrace();
            FileEx.close(sock);
            return null;
        }


        // Waits 500 ms after writing before it reads, which blocks the calling thread; for the
        // async variants that thread is the executor.
        SystemClock.sleep(500);

        String result = null;
        try {
            InputStream in = sock.getInputStream();
            StringBuilder response = new StringBuilder();
            try {
                response.append(in.read());
            } catch (IOException e) {
                e.printStackTrace();
            }
            FileEx.close(in);
            result = response.toString();

            Log.d(TAG, "Received response : " + response);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        try {
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            sock.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private static byte[] getSicpVersionInfoCommand()
    {
        byte[] bytes = new byte[6];
        bytes[0] = 0x06;
        bytes[1] = 0x01;
        bytes[2] = 0;
        // Query frame with the same six-byte layout; it differs from the firmware query only in
        // the command byte and the value byte.
        bytes[3] = (byte)0xA2;
        bytes[4] = 0;
        bytes[5] = getChecksum(bytes, 5);
        return bytes;
    }

    private static byte[] getFirmwareVersionInfoCommand()
    {
        byte[] bytes = new byte[6];
        bytes[0] = 0x06;
        bytes[1] = 0x01;
        bytes[2] = 0;
        bytes[3] = (byte)0xA1;
        bytes[4] = 0x01;
        bytes[5] = getChecksum(bytes, 5);
        return bytes;
    }

    public static class PhilipsVersionInfo {
        /**
         * Trimmed response texts; a field is null when its query failed.
         */
        public String sicp;
        public String firmware;
    }

    /**
     * Order matters because getPowerModeCommand sends ordinal(), which ranges from 0 to 7 here.
     */
    @SuppressWarnings("SpellCheckingInspection")
    private enum PowerSaveMode { RGB_OFF_VIDEO_OFF, RGB_OFF_VIDEO_ON, RGB_ON_VIDEO_OFF, RGB_ON_VIDEO_ON,
        MODE1, MODE2, MODE3, MODE4
    }
}
