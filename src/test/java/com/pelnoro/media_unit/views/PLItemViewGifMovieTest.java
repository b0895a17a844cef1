package com.pelnoro.media_unit.views;

import android.graphics.Movie;
import android.os.Looper;
import android.view.View;

import com.pelnoro.media_unit.UnitServer;
import com.pelnoro.media_unit.controls.GifMovieView;
import com.pelnoro.media_unit.objects.PLLayer;
import com.pelnoro.media_unit.objects.PLResponse;
import com.pelnoro.media_unit.objects.PLSyncJob;
import com.pelnoro.media_unit.utils.importers.PLImporterImage;
import com.pelnoro.media_unit.utils.importers.PLImporterImageMetaData;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * An animated GIF in an image item, with the response option gifRenderer=2 (MOVIE), is played by
 * a GifMovieView that the item view adds when the layer opens it.
 * Robolectric has no native GIF decoder behind android.graphics.Movie, so MovieDecoder below reads
 * what Movie reports (size from the logical screen, duration from the frame delays) in Java.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PLItemViewGifMovieTest.MovieDecoder.class)
public class PLItemViewGifMovieTest {

    @Implements(Movie.class)
    public static class MovieDecoder {
        private int width, height, duration;

        @Implementation
        protected static Movie decodeByteArray(byte[] data, int offset, int length) {
            return decode(Arrays.copyOfRange(data, offset, offset + length));
        }

        @Implementation
        protected static Movie nativeDecodeStream(InputStream is) throws IOException {
            return decode(IOUtils.toByteArray(is));
        }

        private static Movie decode(byte[] b) {
            if (b.length < 13 || !new String(b, 0, 4, StandardCharsets.US_ASCII).equals("GIF8")) return null;
            Movie movie = ReflectionHelpers.callConstructor(Movie.class, ReflectionHelpers.ClassParameter.from(long.class, 1L));
            MovieDecoder shadow = Shadow.extract(movie);
            shadow.width = (b[6] & 0xff) | (b[7] & 0xff) << 8;
            shadow.height = (b[8] & 0xff) | (b[9] & 0xff) << 8;
            for (int i = 13; i + 5 < b.length; i++) {
                if ((b[i] & 0xff) == 0x21 && (b[i + 1] & 0xff) == 0xF9 && b[i + 2] == 4) {
                    shadow.duration += ((b[i + 4] & 0xff) | (b[i + 5] & 0xff) << 8) * 10;
                }
            }
            return movie;
        }

        @Implementation protected int width() { return width; }
        @Implementation protected int height() { return height; }
        @Implementation protected int duration() { return duration; }
    }

    /** A 3x2 GIF89a with two 1x1 frames of 100 ms each, looping. */
    private static byte[] animatedGif() {
        int[] frame0 = {0x21, 0xF9, 0x04, 0x00, 0x0A, 0x00, 0x00, 0x00, 0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 0x02, 0x02, 0x44, 0x01, 0x00};
        int[] frame1 = frame0.clone();
        frame1[20] = 0x4C; // second frame paints colour 1
        int[] head = {3, 0, 2, 0, 0x80, 0, 0, 0, 0, 0, 0xFF, 0xFF, 0xFF, 0x21, 0xFF, 0x0B};
        byte[] out = new byte[6 + head.length + 11 + 5 + frame0.length * 2 + 1];
        int n = 0;
        for (char c : "GIF89a".toCharArray()) out[n++] = (byte) c;
        for (int v : head) out[n++] = (byte) v;
        for (char c : "NETSCAPE2.0".toCharArray()) out[n++] = (byte) c;
        for (int v : new int[] {0x03, 0x01, 0x00, 0x00, 0x00}) out[n++] = (byte) v;
        for (int v : frame0) out[n++] = (byte) v;
        for (int v : frame1) out[n++] = (byte) v;
        out[n] = 0x3B;
        return out;
    }

    @After
    public void tearDown() {
        PLSyncJob.clearLastSavedData();
    }

    @Test
    public void animatedGifWithMovieRendererPlaysInGifMovieView() throws Exception {
        UnitServer.saveSyncAnswer("\"experimentalOptions\":{\"gifRenderer\":\"2\"},"
                + "\"views\":[{\"id\":1,\"ismain\":true,\"xres\":1920,\"yres\":1080,\"layers\":[{\"id\":10,\"xres\":1920,\"yres\":1080,\"items\":["
                + "{\"id\":101,\"type\":2,\"active\":true,\"length\":10,\"media\":{\"url\":\"/media/anim.gif\",\"name\":\"anim.gif\"}}]}]}]");
        PLLayer layer = PLResponse.getInstance().getAllLayers().iterator().next();
        // the downloaded image and its metadata sit at the item's targets; the sync validates the items after the download
        File target = PLImporterImage.getTarget(layer.list.items.get(0)).getFile();
        FileUtils.writeByteArrayToFile(target, animatedGif());
        FileUtils.writeStringToFile(PLImporterImageMetaData.getTarget(layer.list.items.get(0)).getFile(), "{\"mime\":\"image/gif\"}", "UTF-8");
        assertTrue(PLResponse.getInstance().validate());

        PLLayerView layerView = new PLLayerView(RuntimeEnvironment.getApplication());
        layerView.setObject(layer);
        assertTrue(layerView.playNext());
        shadowOf(Looper.getMainLooper()).idle();

        PLItemViewImage item = (PLItemViewImage) layerView.getCurrentView();
        assertEquals(PLItemViewImage.class, item.getClass());
        GifMovieView gif = item.vwGifMovie;
        assertNotNull("no GifMovieView for gifRenderer=2", gif);
        assertSame(item.vwContents, gif.getParent());
        assertEquals(View.VISIBLE, gif.getVisibility());
        assertEquals(View.GONE, item.vwImage.getVisibility());
        assertEquals(null, item.vwGifImage);
        assertEquals(null, item.vwGifTexture);

        // the movie was decoded from the target file
        Movie movie = ReflectionHelpers.getField(gif, "movie");
        assertNotNull("GifMovieView has no movie", movie);
        assertEquals(3, movie.width());
        assertEquals(2, movie.height());
        assertEquals(200, movie.duration());
    }
}
