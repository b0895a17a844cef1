package com.pelnoro.media_unit.views;

import android.os.Looper;

import com.pelnoro.media_unit.UnitServer;
import com.pelnoro.media_unit.objects.PLChild;
import com.pelnoro.media_unit.objects.PLItemBase;
import com.pelnoro.media_unit.objects.PLLayer;
import com.pelnoro.media_unit.objects.PLResponse;
import com.pelnoro.media_unit.objects.PLSyncJob;
import com.pelnoro.media_unit.utils.importers.PLImporterPdf;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A PDF item plays its pages as PLChild images: the importer gives each page its own PNG target and
 * PLItemViewPdf shows the target of the page due by time or by stepping.
 * The unit does not render PDFs itself (no android.graphics.pdf.PdfRenderer anywhere in the code):
 * the pages come rendered from the server as the children's files, so this covers that path.
 */
@RunWith(RobolectricTestRunner.class)
public class PLItemViewPdfPagesTest {

    @After
    public void tearDown() {
        PLSyncJob.clearLastSavedData();
    }

    private static String page(int n) {
        return "{\"id\":" + (300 + n) + ",\"type\":2,\"length\":10,\"media\":{\"url\":\"/media/doc-" + n + ".png\",\"name\":\"doc-" + n + "\"}}";
    }

    @Test
    public void pdfPagesFollowTimeAndSteps() throws Exception {
        UnitServer.saveSyncAnswer("\"views\":[{\"id\":1,\"ismain\":true,\"xres\":1920,\"yres\":1080,\"layers\":[{\"id\":10,\"xres\":1920,\"yres\":1080,\"items\":["
                + "{\"id\":201,\"type\":7,\"active\":true,\"pages\":3,\"media\":{\"url\":\"/media/doc.pdf\",\"name\":\"doc.pdf\"},\"children\":["
                + page(0) + "," + page(1) + "," + page(2) + "]}]}]}]");
        PLLayer layer = PLResponse.getInstance().getAllLayers().iterator().next();
        PLItemBase pdf = layer.list.items.get(0);
        assertEquals(3, pdf.children.size());

        // one distinct PNG target per page; the item is valid once they are downloaded
        File[] pages = new File[3];
        for (PLChild child : pdf.children) {
            pages[child.page] = PLImporterPdf.getTargetForChild(child).getFile();
        }
        assertEquals(3, PLImporterPdf.getTargets(pdf).size());
        assertFalse(PLResponse.getInstance().validate());
        for (File file : pages) {
            FileUtils.writeStringToFile(file, "png", "UTF-8");
        }
        assertTrue(PLResponse.getInstance().validate());

        PLLayerView layerView = new PLLayerView(RuntimeEnvironment.getApplication());
        layerView.setObject(layer);
        assertTrue(layerView.playNext());
        shadowOf(Looper.getMainLooper()).idle();
        // the item lasts as long as its pages together
        assertEquals(30000, layerView.getCurrentState().duration);

        PLItemViewPdf view = (PLItemViewPdf) layerView.getCurrentView();
        assertEquals(3, view.getCurrentCount());
        assertEquals(0, view.getCurrentIndex());
        assertEquals(pages[0], view.getFile());

        // by time: 10 s per page from activation
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10500));
        view.playResume();
        assertEquals(1, view.getCurrentIndex());
        assertEquals(pages[1], view.getFile());

        // stepping: forward stops at the last page, back goes to the one before
        view.playNext();
        assertEquals(pages[2], view.getFile());
        assertFalse(view.canGoForward());
        view.playNext();
        assertEquals(2, view.getCurrentIndex());
        view.playPrev();
        view.playPrev();
        assertEquals(pages[0], view.getFile());
        assertFalse(view.canGoBackward());
    }
}
