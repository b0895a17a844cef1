package com.pelnoro.media_unit.views;

import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.objects.HtmlCropData;
import com.pelnoro.media_unit.objects.HtmlCropPage;
import com.pelnoro.media_unit.objects.HtmlCropPageMethod;
import com.pelnoro.media_unit.objects.PLItemBase;
import com.pelnoro.media_unit.objects.PLItemHtml;
import com.pelnoro.media_unit.objects.PLItemHtmlCrop;
import com.pelnoro.media_unit.objects.PLItemWeb;
import com.pelnoro.media_unit.utils.PLStorage;
import com.pelnoro.shared.objects.JSONObjectEx;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * An HTML item whose downloaded page holds a crop settings script: the script is evaluated (J2V8
 * stand-in) and its pageSettings pick the item view and the page it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class PLItemViewHtmlCropTest {

    private static final String MARKER = "BELOW ARE THE SETTINGS AND PARAMETERS TO MODIFY, PLEASE DO NOT REMOVE ANY ROWS, ONLY MODIFY VALUES, USE ON/OFF VALUES TO ENABLE OR DISABLE FEATURES";

    /** The item as the sync delivers it, with its page downloaded to FILES under the item's base file name. */
    private static PLItemHtml item(int id, String settings) throws Exception {
        PLItemHtml item = (PLItemHtml) PLItemBase.createFromJSON(new JSONObjectEx(new JSONObject(
                "{\"type\":11,\"id\":" + id + ",\"objectID\":\"o" + id + "\",\"fileID\":\"f" + id + "\",\"link\":\"http://127.0.0.1:9/page.html\"}")));
        FileUtils.writeStringToFile(PLStorage.getFile(PLStorageFolderConstants.FILES, item.getBaseFileName()),
                "<html><head><script type=\"text/javascript\">\n/* " + MARKER + " */\n" + settings
                        + "\n/***    END OF VALUES    ***/\n</script></head><body></body></html>", StandardCharsets.UTF_8);
        return item;
    }

    @Test
    public void settingsScriptIsEvaluatedAndChoosesTheCropView() throws Exception {
        PLItemHtml item = item(501, "var scaleStr = '150';\n"
                + "var w = 1280;\n"
                + "var pageSettings = { url: 'https://board.' + 'centiro.com/view', doCrop: true, cropStartX: 10, cropStartY: 2 * 10,\n"
                + "  cropSizeX: w / 4, cropSizeY: 200, scale: parseInt(scaleStr), origWidth: w + 640, origHeight: 1080,\n"
                + "  doLogin: true, loginUrl: 'https://login.centiro.com/auth', loginParameters: { user: 'unit', pass: 'p' + 42 } };");

        assertEquals(PLItemViewHtmlCrop.class, PLItemViewBase.getClassForObject(item));
        assertEquals("https://board.centiro.com/view", PLItemHtmlCrop.getUrl(item));

        HtmlCropPage main = PLItemHtmlCrop.getCropMainInfo(item);
        assertEquals(10, main.crop.x);
        assertEquals(20, main.crop.y);
        assertEquals(320, main.crop.width);
        assertEquals(200, main.crop.height);
        assertEquals(150, main.scale);
        assertEquals(1920, main.viewport.w);
        assertEquals(1080, main.viewport.h);

        HtmlCropPage login = PLItemHtmlCrop.getCropLoginInfo(item);
        assertEquals(HtmlCropPageMethod.POST, login.method);
        assertEquals("https://login.centiro.com/auth", login.url);
        assertEquals("p42", login.params.get("pass"));
        assertEquals("unit", login.params.get("user"));
    }

    @Test
    public void settingsRules() throws Exception {
        // scaleStr commented out: no scaling; a login left at example.com: no login
        PLItemHtml item = item(502, "/* var scaleStr = '150'; */\n"
                + "var pageSettings = { url: 'https://x.klipfolio.com/d', doCrop: false, scale: 150, origWidth: 800, origHeight: 600,\n"
                + "  doLogin: true, loginUrl: 'https://example.com/login', loginParameters: {} };");
        assertEquals(PLItemViewHtmlCrop.class, PLItemViewBase.getClassForObject(item));
        HtmlCropPage main = PLItemHtmlCrop.getCropMainInfo(item);
        assertEquals(100, main.scale);
        assertNull(main.crop);
        assertNull(PLItemHtmlCrop.getCropLoginInfo(item));

        // a script that fails leaves a plain HTML item showing its own link
        PLItemHtml broken = item(503, "var pageSettings = { url: 'https://board.centiro.com/view', ");
        assertEquals(PLItemViewHtml.class, PLItemViewBase.getClassForObject(broken));
        assertEquals("http://127.0.0.1:9/page.html", PLItemHtmlCrop.getUrl(broken));
    }

    @Test
    public void webcropOptionOfAWebItemKeepsAFractionalZoom() throws Exception {
        // a web item cropped through its "webcrop" experimental option, zoomed to 150 %
        PLItemWeb item = (PLItemWeb) PLItemBase.createFromJSON(new JSONObjectEx(new JSONObject(
                "{\"type\":3,\"id\":504,\"link\":\"https://board.example.com/view\",\"experimentalOptions\":{\"webcrop\":"
                        + "\"actualZoom=1,defaultResX=1920,defaultResY=1080,cropFromX=10,cropFromY=20,cropSizeX=960,cropSizeY=540,cropActualZoom=1.5\"}}")));

        assertEquals(960, item.webcrop.main.crop.width);
        // the scale the web view zooms the cropped page by
        assertEquals(150, HtmlCropData.getScale(item.webcrop));
    }

    @Test
    public void webloginOptionWithoutAnEncodingPostsFormParameters() throws Exception {
        PLItemWeb item = (PLItemWeb) PLItemBase.createFromJSON(new JSONObjectEx(new JSONObject(
                "{\"type\":3,\"id\":505,\"link\":\"https://board.example.com/login\",\"experimentalOptions\":{\"weblogin\":\"unit,p42\"}}")));

        assertEquals(HtmlCropPageMethod.POST, item.webcrop.login.method);
        assertEquals("https://board.example.com/login", item.webcrop.login.url);
        assertEquals("unit", item.webcrop.login.params.get("username"));
        assertEquals("p42", item.webcrop.login.params.get("pw"));
        assertNull(item.webcrop.login.encoding);
    }
}
