/*
 * Hosts background worker views for the response object. After view_gadgets is inflated, and on
 * every reloadData, each worker in the response gets a PLViewView tagged with its tag, bound to it
 * and set RUNNING inside vwWorkerContents. A tag already present is skipped, so repeated reloads
 * don't duplicate workers, and a second worker with the same tag in one list is skipped too.
 */
package com.pelnoro.media_unit.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import com.pelnoro.media_unit.R;
import com.pelnoro.media_unit.enums.PLPlaybackState;
import com.pelnoro.media_unit.objects.PLResponse;
import com.pelnoro.media_unit.objects.PLView;
import com.pelnoro.shared.objects.CollectionsEx;
import com.pelnoro.shared.objects.ObjectView;

import java.util.Locale;

public class PLGadgetsView extends ObjectView<PLResponse> {
  private static final String TAG = PLGadgetsView.class.getSimpleName();

  private FrameLayout vwWorkerContents;

  public PLGadgetsView(Context context) {
    super(context);
  }

  public PLGadgetsView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public PLGadgetsView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected void onInflate(Context context) {
    setContentView(R.layout.view_gadgets);

    vwWorkerContents = findViewById(R.id.vwWorkerContents);
    setMeasureAllChildren(true);

    reloadData();
  }

  @Override
  public void reloadData() {
    startBackgroundWorkers();
  }

  public void startBackgroundWorkers() {
    // Nothing starts without a response object or with an empty workers list.
    if (object == null) {
      return;

    } else if (CollectionsEx.isEmpty(object.workers)) {
      return;
    }

    PLViewView vwWorker;

    for (PLView worker : object.workers) {
      Log.d(TAG, String.format(Locale.ENGLISH, "Loaded background worker %s", worker.tag));

      // The tag lookup is the only duplicate check; existing views are left as they are, not
      // rebound to the new worker.
      vwWorker = vwWorkerContents.findViewWithTag(worker.tag);
      if (vwWorker != null) {
        continue;
      }

      Log.d(TAG, String.format(Locale.ENGLISH, "Started background worker %s", worker.tag));

      vwWorker = new PLViewView(getContext());
      // The tag is set before the view is added so that later lookups in this loop and in later
      // reloads find it.
      vwWorker.setTag(worker.tag);
      vwWorker.setObject(worker);
      vwWorker.setPlaybackState(PLPlaybackState.RUNNING);

      vwWorkerContents.addView(vwWorker);
    }
  }
}
