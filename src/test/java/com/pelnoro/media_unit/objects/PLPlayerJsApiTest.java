package com.pelnoro.media_unit.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.pelnoro.media_unit.R;
import com.pelnoro.media_unit.UnitServer;
import com.pelnoro.media_unit.enums.PLPlaybackState;
import com.pelnoro.media_unit.utils.PLCredentials;
import com.pelnoro.media_unit.utils.logs.PLLog;
import com.pelnoro.media_unit.views.PLLayerView;
import com.pelnoro.media_unit.views.PLScreenView;
import com.pelnoro.shared.objects.ResourcesEx;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The JavaScript API a gadget page calls (window.pelnoroPlayer._postMessage), the triggers it
 * fires through PLTriggerService and the commands it sends to the remote-control server over a
 * web socket (PLWebSocket), on a screen playing a synced layer.
 */
@RunWith(RobolectricTestRunner.class)
public class PLPlayerJsApiTest {

    private static final String ID = "0A1B2C3D4E5F";

    private PLLayerView layer;
    private WebView webView;
    private MockWebServer server;
    private final List<JSONObject> received = new CopyOnWriteArrayList<>();

    private static String web(int id, String extra) {
        // playerjs gives the page the player library; noredirects keeps the unit from probing the address
        return "{\"id\":" + id + ",\"type\":3,\"active\":true,\"length\":60,\"link\":\"http://www.vendor.example/page/" + id + "\","
                + "\"experimentalOptions\":{\"noredirects\":\"1\",\"playerjs\":\"1\"" + extra + "}}";
    }

    private static void idle() {
        // the layer ends the current item "now" and moves on once that moment has passed: the
        // paused clock is moved on before the posted tick runs
        ShadowSystemClock.advanceBy(Duration.ofMillis(5));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private PLPlayer play() throws Exception {
        return play("");
    }

    /**
     * Starts the screen on the synced data (with {@code more} members of its data, each led by a comma) and returns
     * the object the page sees as window.pelnoroPlayer.
     */
    private PLPlayer play(String more) throws Exception {
        UnitServer.saveSyncAnswer("\"views\":[{\"id\":1,\"ismain\":true,\"xres\":1920,\"yres\":1080,\"layers\":[{\"id\":10,\"xres\":1920,\"yres\":1080,\"items\":["
                + web(101, "") + "," + web(102, "") + "," + web(103, ",\"trigger\":\"promo\"") + "]}]}]" + more);
        PLScreenView screen = new PLScreenView(RuntimeEnvironment.getApplication());
        screen.setObject(PLResponse.getInstance());
        screen.setPlaybackState(PLPlaybackState.RUNNING);
        idle();
        layer = PLLayerView.get(10);
        assertNotNull(layer);
        assertEquals(101, layer.getCurrentState().item.id);
        webView = findWebView(layer);
        assertNotNull(webView);
        Object player = shadowOf(webView).getJavascriptInterface("pelnoroPlayer");
        assertTrue(player instanceof PLPlayer);
        return (PLPlayer) player;
    }

    /** The message the player posted back into the page (window.postMessage(atob('...'))). */
    private JSONObject lastReply() throws Exception {
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        assertNotNull(js);
        String b64 = js.substring(js.indexOf("atob('") + 6, js.indexOf("')"));
        return new JSONObject(new String(Base64.decode(b64, Base64.DEFAULT), StandardCharsets.UTF_8));
    }

    /** Whether the player has posted the answer for the page's callback {@code callback} into the page. */
    private boolean answered(int callback) {
        try {
            return lastReply().getInt("callback") == callback;
        } catch (Exception | AssertionError e) {
            return false;
        }
    }

    /**
     * Plays with a sync answer whose configs name a remote-control server on a web socket: it keeps what the unit
     * sends, answers the sign-in with the server hash of its login and nonce (or a wrong one) and the command with a
     * result.
     */
    private PLPlayer playWithRemoteControl(boolean rightHash) throws Exception {
        PLCredentials.setPelnoRoID(ID);
        server = UnitServer.listen(null);
        server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onMessage(WebSocket socket, String text) {
                try {
                    JSONObject message = new JSONObject(text);
                    received.add(message);
                    String hash = message.has("nonce") ? PLSecurity.getWebsocketHash(message.optString("login"), message.getString("nonce")).server : null;
                    socket.send(hash == null ? "{\"data\":{\"volume\":40}}" : new JSONObject().put("hash", rightHash ? hash : hash + "0").toString());
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void onClosing(WebSocket socket, int code, String reason) {
                socket.close(code, null);
            }
        }));
        return play(",\"configs\":{\"remotecontrol\":{\"server\":\"ws://127.0.0.1:" + server.getPort() + "/\"}}");
    }

    @After
    public void tearDown() throws Exception {
        PLSyncJob.clearLastSavedData();
        PLCredentials.setPelnoRoID(null);
        if (server != null) server.shutdown();
    }

    @Test
    public void requestTriggerSwitchesLayerToTriggeredItemAndAnswersThePage() throws Exception {
        PLPlayer player = play();

        player._postMessage("{\"command\":\"requestTrigger\",\"callback\":7,\"params\":[\"PROMO\"]}");
        idle();

        // the item named by the trigger (case-insensitive) comes next instead of 102
        assertEquals(103, layer.getCurrentState().item.id);
        JSONObject reply = lastReply();
        assertEquals("requestTrigger", reply.getString("command"));
        assertEquals(7, reply.getInt("callback"));
        assertTrue(reply.getBoolean("success"));
        assertTrue(reply.getJSONObject("returnValue").getBoolean("success"));
    }

    @Test
    public void layerNextAndPrevFromThePageAndUnknownCommandAnswersFalse() throws Exception {
        PLPlayer player = play();

        player._postMessage("{\"command\":\"sendPlaybackLayerNext\",\"callback\":1,\"params\":[]}");
        idle();
        assertEquals(102, layer.getCurrentState().item.id);
        assertEquals(1, lastReply().getInt("callback"));

        // the page of 101 still holds its player: prev goes back through the layer's history
        player._postMessage("{\"command\":\"sendPlaybackLayerPrev\",\"callback\":2,\"params\":[]}");
        idle();
        assertEquals(101, layer.getCurrentState().item.id);
        assertEquals(2, lastReply().getInt("callback"));

        // a command the player does not have is answered with returnValue false
        player._postMessage("{\"command\":\"noSuchCommand\",\"callback\":3,\"params\":[\"x\"]}");
        idle();
        JSONObject reply = lastReply();
        assertEquals(3, reply.getInt("callback"));
        assertEquals(false, reply.get("returnValue"));
        assertEquals(101, layer.getCurrentState().item.id);
    }

    @Test
    public void requestCommandSignsInOnTheRemoteControlServerSendsTheCommandAndAnswersThePage() throws Exception {
        PLPlayer player = playWithRemoteControl(true);

        player._postMessage("{\"command\":\"requestCommand\",\"callback\":5,\"params\":[\"setVolume\",[40,\"smooth\"]]}");
        assertTrue(UnitServer.await(() -> answered(5), 10000));

        // the sign-in carries the unit's id, a nonce and the client hash of both; the command follows with its arguments
        JSONObject signIn = received.get(0);
        assertEquals(ID, signIn.getString("login"));
        assertEquals(PLSecurity.getWebsocketHash(ID, signIn.getString("nonce")).client, signIn.getString("hash"));
        assertEquals("setVolume", received.get(1).getString("command"));
        assertEquals("[\"40\",\"smooth\"]", received.get(1).getJSONArray("args").toString());
        JSONObject answer = lastReply().getJSONObject("returnValue");
        assertTrue(answer.getBoolean("success"));
        assertEquals(40, answer.getJSONObject("data").getInt("volume"));
        assertTrue(PLLog.getInstance().getLatestAsText(EnumSet.allOf(PLLog.EntryKind.class)).contains(ResourcesEx.getString(R.string.LogRealTimeVerifiedServerHash)));
    }

    @Test
    public void requestCommandEndsWithAnErrorToThePageWhenTheServerAnswersAWrongHash() throws Exception {
        PLPlayer player = playWithRemoteControl(false);

        player._postMessage("{\"command\":\"requestCommand\",\"callback\":6,\"params\":[\"setVolume\",{\"level\":40}]}");
        assertTrue(UnitServer.await(() -> answered(6), 10000));

        JSONObject reply = lastReply();
        assertEquals(false, reply.get("returnValue"));
        assertEquals("Invalid server hash", reply.getString("error"));
        assertEquals(1, received.size());
        assertTrue(PLLog.getInstance().getLatestErrorsAsText().contains(ResourcesEx.getString(R.string.LogErrorRealTimeInvalidServerHash)));
    }

    @Test
    public void pageOfANetworkOnlyItemIsNotCachedByTheWebView() throws Exception {
        UnitServer.saveSyncAnswer("\"views\":[{\"id\":1,\"ismain\":true,\"xres\":1920,\"yres\":1080,\"layers\":[{\"id\":10,\"xres\":1920,\"yres\":1080,\"items\":["
                + web(101, ",\"cacheStrategy\":\"NETWORK_ONLY\"") + "]}]}]");
        PLScreenView screen = new PLScreenView(RuntimeEnvironment.getApplication());
        screen.setObject(PLResponse.getInstance());
        screen.setPlaybackState(PLPlaybackState.RUNNING);
        idle();
        assertEquals(WebSettings.LOAD_NO_CACHE, findWebView(PLLayerView.get(10)).getSettings().getCacheMode());
    }
}
