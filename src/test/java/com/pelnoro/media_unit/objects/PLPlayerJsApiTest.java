package com.pelnoro.media_unit.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.pelnoro.media_unit.UnitServer;
import com.pelnoro.media_unit.enums.PLPlaybackState;
import com.pelnoro.media_unit.views.PLLayerView;
import com.pelnoro.media_unit.views.PLScreenView;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The JavaScript API a gadget page calls (window.pelnoroPlayer._postMessage) and the triggers it
 * fires through PLTriggerService, on a screen playing a synced layer.
 */
@RunWith(RobolectricTestRunner.class)
public class PLPlayerJsApiTest {

    private PLLayerView layer;
    private WebView webView;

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

    /** Starts the screen on the synced data and returns the object the page sees as window.pelnoroPlayer. */
    private PLPlayer play() throws Exception {
        UnitServer.saveSyncAnswer("\"views\":[{\"id\":1,\"ismain\":true,\"xres\":1920,\"yres\":1080,\"layers\":[{\"id\":10,\"xres\":1920,\"yres\":1080,\"items\":["
                + web(101, "") + "," + web(102, "") + "," + web(103, ",\"trigger\":\"promo\"") + "]}]}]");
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

    @After
    public void tearDown() {
        PLSyncJob.clearLastSavedData();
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
}
