package com.pelnoro.media_unit.objects;

import android.util.Log;

import com.pelnoro.media_unit.R;
import com.pelnoro.media_unit.utils.PLCredentials;
import com.pelnoro.media_unit.utils.logs.PLLog;
import com.pelnoro.shared.objects.Job;
import com.pelnoro.shared.objects.ResourcesEx;
import com.pelnoro.shared.objects.web.HttpType;
import com.pelnoro.shared.objects.web.OkHttpClientEx;

import java.util.List;
import java.util.UUID;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs one command on the remote-control server over a web socket: connects, authenticates with
 * the login/nonce hashes, sends the command with its arguments and hands the answer to the
 * callback.
 */
public class PLWebSocket extends Job<PLWebSocket> {

    private static final String TAG = PLWebSocket.class.getSimpleName();

    private String name;
    private List<String> args;
    private ResponseCallback<?> callback;
    private PLSecurity.WebsocketHash hash;
    private boolean verified;
    private boolean done;

    public void exec(String name, List<String> args, ResponseCallback<PLPlayer> callback) {
        this.name = name;
        this.args = args;
        this.callback = callback;
        go();
    }

    @Override
    protected void go1() {
        PLResponseConfig configs = PLResponseConfig.getInstance();
        String url = configs != null ? PLResponseConfig.getServer(configs.remotecontrol) : null;
        OkHttpClient client = OkHttpClientEx.getOkHttpClient(HttpType.API);
        if (StringUtils.isEmpty(url) || client == null) {
            finish(null, new Exception("No remote control server"));
            return;
        }

        final String login = PLCredentials.getPelnoRoID();
        hash = PLSecurity.getWebsocketHash(login, UUID.randomUUID().toString());

        final Request request;
        try {
            request = new Request.Builder().url(url).build();
        } catch (Exception e) {
            finish(null, e);
            return;
        }

        client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket socket, Response response) {
                try {
                    send(socket, new JSONObject().put("login", login).put("nonce", hash.nonce).put("hash", hash.client));
                } catch (Exception e) {
                    finish(socket, e);
                }
            }

            @Override
            public void onMessage(WebSocket socket, String text) {
                PLWebSocket.this.onMessage(socket, text);
            }

            @Override
            public void onClosing(WebSocket socket, int code, String reason) {
                finish(socket, new Exception("Closed: " + reason));
            }

            @Override
            public void onFailure(WebSocket socket, Throwable t, Response response) {
                finish(null, new Exception(t));
            }
        });
    }

    /**
     * The first answer carries the server hash; once it is verified the command is sent, and the
     * next answer is the command's result.
     */
    private void onMessage(WebSocket socket, String text) {
        try {
            JSONObject json = new JSONObject(text);
            if (!verified) {
                if (!StringUtils.equals(json.optString("hash"), hash.server)) {
                    PLLog.e(ResourcesEx.getString(R.string.LogErrorRealTimeInvalidServerHash));
                    finish(socket, new Exception("Invalid server hash"));
                    return;
                }
                PLLog.d(ResourcesEx.getString(R.string.LogRealTimeVerifiedServerHash));
                verified = true;
                send(socket, new JSONObject().put("command", name).put("args", new JSONArray(args)));
            } else {
                callback.onSuccess(json.optBoolean("success", true), json);
                finish(socket, null);
            }
        } catch (Exception e) {
            finish(socket, e);
        }
    }

    private void send(WebSocket socket, JSONObject message) {
        Log.d(TAG, "Sending " + message);
        socket.send(message.toString());
    }

    /**
     * Ends the job once: closes the socket and reports an error to the callback if there is one.
     */
    private synchronized void finish(WebSocket socket, Exception error) {
        if (done) return;
        done = true;
        if (socket != null) socket.close(1000, null);
        if (error != null) {
            Log.w(TAG, "Command " + name + " failed: " + error.getMessage());
            callback.onError(error);
        }
        isSuccess = error == null;
        onReadyPending();
    }
}
