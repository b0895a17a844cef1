/*
 * Sends plain-text commands to a control service listening on localhost port 1986 and optionally
 * reads back its text reply. There are two transport paths. sendMessage is fire-and-forget: it
 * opens a connection on a new thread, writes the command and returns at once.
 * sendMessageWithResponse blocks the caller while it connects, writes, waits and reads the reply.
 * Setters and actions use the first path; getters use the second and hand the reply to a
 * ValueCallback on the calling thread.
 */
package com.pelnoro.shared.objects;

import android.os.SystemClock;
import android.util.Log;
import android.webkit.ValueCallback;

import com.pelnoro.media_unit.enums.UnitTypeConstants;
import com.pelnoro.media_unit.utils.NumberUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;

import org.apache.commons.lang3.StringUtils;

public class VestelSystemCommand {

    private static final String TAG = VestelSystemCommand.class.getSimpleName();

    private static final String HOST = "localhost";
    private static final int PORT = 1986;

    /**
     * Filled by getSerialNumber only with a non-empty reply other than "#*NACK"; it stays null
     * until such a reply arrives, and getLastKnownSerialNumber returns it without querying.
     */
    public static String serialNumber;

    private static boolean systemInfoFetched;

    /**
     * Blocks the caller for up to 3 s to connect, a fixed 500 ms pause, and up to 3 s per read.
     * Returns null if connecting, setting the timeout, getting the output stream or writing fails.
     * The command is written as raw default-charset bytes with no terminator or flush. Read errors
     * are swallowed, so the text collected so far (possibly empty) is returned.
     */
    private static String sendMessageWithResponse(String message) {
        Log.d(TAG, "Connecting to Philips socket");

        SocketAddress remoteaddr = new InetSocketAddress(HOST, PORT);

        Socket socket = new Socket();
        try {
            socket.connect(remoteaddr, 3000);
        } catch (IOException e) {
            Log.d(TAG, "Timeout connecting to Philips socket");
            e.printStackTrace();
            return null;
        }

        try {
            // Without this timeout a silent service would block read() indefinitely; a timeout
            // during the read loop is caught there and ends the reply early.
            socket.setSoTimeout(3000);
        } catch (SocketException e) {
            Log.d(TAG, "server took too long to respond");
            e.printStackTrace();
            return null;
        }

        OutputStream output;
        try {
            output = socket.getOutputStream();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        try {
            output.write(message.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        // give the service time to answer before reading
        SystemClock.sleep(500);

        InputStream input;
        String responseAsString = null;
        try {
            input = socket.getInputStream();
            StringBuilder response = new StringBuilder();
            int c = 0;
            // Reading stops at end-of-stream or as soon as available() reports no buffered bytes,
            // so a reply that arrives in pieces with a gap is cut at the gap. Each byte is
            // appended as one char, so the reply is treated as single-byte text.
            try {
                // read the response as text until no more data is pending
                while ((c = input.read()) != -1) {
                    response.append((char) c);
                    if (input.available() == 0) {
                        break;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            FileEx.close(input);
            responseAsString = response.toString();
            Log.d(TAG, "Received response : " + response);
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return responseAsString;
    }

    /**
     * Each call starts its own thread with no connect timeout, so successive commands are not
     * ordered relative to each other and failures are only printed.
     */
    private static void sendMessage(final String msg) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.i(TAG, "send socket message");

                    Socket socket = new Socket(HOST, PORT);
                    DataOutputStream dos = new DataOutputStream(socket.getOutputStream());
                    dos.write(msg.getBytes());
                    dos.flush();

                    dos.close();
                    socket.close();

                    Log.i(TAG, "sent socket message " + msg);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * enables ADB over the network (TCP/IP)
     */
    public static void enableADB() {
        sendMessage("SETNETWORKADB 1");
    }

    /**
     * disables ADB over the network (TCP/IP)
     */
    public static void disableADB() {
        sendMessage("SETNETWORKADB 0");
    }

    public static String getLastKnownSerialNumber() {
        return serialNumber;
    }

    /**
     * A cached serial is delivered immediately without contacting the service. Otherwise the
     * blocking query runs and "#*NACK" is turned into null, so the callback gets null on failure
     * or refusal and nothing is cached.
     */
    public static void getSerialNumber(ValueCallback<String> callback) {
        if (!StringUtils.isEmpty(serialNumber)) {
            callback.onReceiveValue(serialNumber);
            return;
        }

        String sn = sendMessageWithResponse("GETSERIALNO");
        if (StringUtils.equals(sn, "#*NACK")) {
            sn = null;
        }
        if (!StringUtils.isEmpty(sn)) {
            serialNumber = sn;
        }
        // When no serial is cached, a null callback still lets the query run and fill the cache.
        if (callback != null) {
            callback.onReceiveValue(sn);
        }
    }

    public static void getModelNumber(ValueCallback<String> callback) {
        // Blocks the caller; the callback receives the raw reply text, or null when the exchange
        // failed.
        callback.onReceiveValue(sendMessageWithResponse("GETMODELNO"));
    }

    public static void getSoftwareVersion(ValueCallback<String> callback) {
        callback.onReceiveValue(sendMessageWithResponse("GETSWVERSION"));
    }

    public static void turnOnScreen() {
        sendMessage("TON");
    }

    public static void turnOffScreen() {
        sendMessage("TOF");
    }

    public static void reboot() {
        sendMessage("RST");
    }

    public static void installApk(File apk) {
        // Only the absolute path string is sent, not the file contents.
        sendMessage("UPGRADEAPK " + apk.getAbsolutePath());
    }

    public static void installOta(String path) {
        sendMessage("OTAUPDATE " + path);
    }

    public static void setOsdOrientation(int degrees) {
        sendMessage("SETOSDORIENTATION " + degrees);
    }

    public static void getOsdOrientation(ValueCallback<Integer> callback) {
        // The reply text is converted by NumberUtils.parseInt before reaching the callback; like
        // the other getters, this blocks the calling thread.
        callback.onReceiveValue(NumberUtils.parseInt(sendMessageWithResponse("GETOSDORIENTATION")));
    }

    public static void setBacklightLevel(int value) {
        // Clamped to 0..100 before sending, e.g. 150 sends "SETBACKLIGHTLEVEL 100" and -5 sends
        // "SETBACKLIGHTLEVEL 0".
        value = value < 0 ? 0 : value;
        value = value > 100 ? 100 : value;
        sendMessage("SETBACKLIGHTLEVEL " + value);
    }

    public static void getBacklightLevel(ValueCallback<Integer> callback) {
        callback.onReceiveValue(NumberUtils.parseInt(sendMessageWithResponse("GETBACKLIGHTLEVEL")));
    }

    public static void setBrightness(int value) {
        // Same 0..100 clamp as the backlight level, e.g. 250 becomes "SETBRIGHTNESS 100".
        value = value < 0 ? 0 : value;
        value = value > 100 ? 100 : value;
        sendMessage("SETBRIGHTNESS " + value);
    }

    public static void getBrightness(ValueCallback<Integer> callback) {
        callback.onReceiveValue(NumberUtils.parseInt(sendMessageWithResponse("GETBRIGHTNESS")));
    }

    public static boolean isSupported() {
        return UnitTypeConstants.isVestelAny();
    }

    public static void fetchSystemInfo() {
        systemInfoFetched = false;
    }
}
