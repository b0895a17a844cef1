/*
 * Base class for replying to a command. It records the command name, callback id and uuid, and
 * holds a wake lock from construction until a reply is sent. Every onSuccess overload ends in a
 * single JSON object with "data" and "success" keys that is handed to the subclass's sendResponse.
 * onError instead sends false with the exception message in the extras map.
 */
package com.pelnoro.media_unit.objects;

import android.util.Log;

import com.pelnoro.shared.objects.JSONArrayEx;
import com.pelnoro.shared.objects.JSONObjectEx;
import com.pelnoro.shared.objects.MapEx;
import com.pelnoro.shared.objects.ThreadEx;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ResponseCallback<T> {

    private static final String TAG = ResponseCallback.class.getSimpleName();

    /**
     * Prefix of every wake lock tag; because it is static, changing it affects all callbacks
     * created afterwards.
     */
    public static String reason = "PLWebsocket response";

    protected final String command;

    protected final int callback;

    protected final String uuid;

    protected final T parent;

    /**
     * Assigned later on the UI thread, not directly in the constructor body.
     */
    protected PLWakeLocks.PLWakeLock wakeLock;

    ResponseCallback(final T parent, final String command, final int callback, final String uuid) {
        this.uuid = uuid;
        this.parent = parent;
        this.command = command;
        this.callback = callback;

        ThreadEx.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // The tag joins the reason with the concrete subclass name, and 60 * 1000L, which
                // is 60000, is passed as the lock's limit.
                wakeLock = PLWakeLocks.acquire(String.format("%s: %s", reason, getClass().getName()), 60 * 1000L, ResponseCallback.this);
            }
        });
    }

    protected abstract void sendResponse(String command, int callback, Object data, Map<String, Object> extras);

    /**
     * Default hooks return null; subclasses can override them.
     */
    public String getGuid() {
        return null;
    }

    public String getOrigin() {
        return null;
    }

    public void onSuccess(Map<String, Object> data){
        onSuccess(true, data);
    }

    public void onSuccess(boolean success, Map<String, Object> data) {
        // The map is wrapped under "data" first, so the main overload finds a data key and does
        // not wrap it a second time.
        onSuccess(success, JSONObjectEx.of(MapEx.of("data", data)).parent);
    }

    public void onSuccess(JSONArray data){
        onSuccess(true, JSONObjectEx.of(MapEx.of("data", data)).parent);
    }

    public void onSuccess(String data){
        onSuccess(true, JSONObjectEx.of(MapEx.of("data", data)).parent);
    }

    public void onSuccess(List<String> data){
        // Converted to a JSONArray and sent through the array overload.
        onSuccess(JSONArrayEx.of(data));
    }

    public void onSuccess(JSONObject data){
        onSuccess(true, data);
    }

    /**
     * Sends the response with the success flag and releases the wake lock.
     */
    public void onSuccess(boolean success, JSONObject data) {
        // For example {"a":1} becomes {"data":{"a":1},"success":true}, null becomes
        // {"data":{},"success":true}, and an object that already has a data key only gains
        // success.
        try {
            if (data == null) data = new JSONObject();
            if (!data.has("data")) {
                JSONObject tmp = new JSONObject();
                tmp.put("data", data);
                data = tmp;
            }
            data.put("success", success);
        } catch (JSONException e) {
            // Rethrown unchecked before sendResponse, so nothing is sent on this path.
            throw new RuntimeException(e);
        }

        Log.d(TAG, "Sending response");
        // extras is null on success; only onError passes a map.
        sendResponse(command, callback, data, null);
        ThreadEx.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                PLWakeLocks.release(wakeLock);
            }
        });
    }

    public void onSuccess(){
        onSuccess(true);
    }

    public void onSuccess(boolean success){
        onSuccess(success, (JSONObject)null);
    }

    /**
     * Empty hook for subclasses to override.
     */
    public void onLinger(){
    }

    public void onError(Exception e){
        Map<String, Object> map = new HashMap<>();
        map.put("error", e.getMessage());
        // Sends the Boolean false as data and the message under "error" in extras; the message can
        // be null for exceptions that have none.
        sendResponse(command, callback, false, map);
        ThreadEx.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                PLWakeLocks.release(wakeLock);
            }
        });
    }

    /**
     * Empty hook for subclasses to override.
     */
    public void onData(JSONObject data){
    }
}
