/*
 * Shows the layer and item now playing and their time range, over a border drawn inside the
 * rendered layer. reloadData registers two listeners on the screen view singleton: playback state
 * changes set a suggested visibility, visible only in STEP state, and each layer render, while
 * that suggestion is visible, moves the shared border into the rendered layer and fills the labels
 * from the layer's current state. setVisibility also applies to the border.
 */
package com.pelnoro.media_unit.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnoro.media_unit.R;
import com.pelnoro.media_unit.controls.FrameLayoutEx;
import com.pelnoro.media_unit.enums.PLPlaybackState;
import com.pelnoro.media_unit.interfaces.OnPlaybackChangeListener;
import com.pelnoro.media_unit.interfaces.OnScreenListenerSimple;
import com.pelnoro.media_unit.objects.PLLayer;
import com.pelnoro.media_unit.objects.PLListState;
import com.pelnoro.shared.objects.SimpleDateFormatEx;
import com.pelnoro.shared.objects.StringEx;

import java.util.Locale;

public class PLPlaybackView extends FrameLayoutEx {
    /**
     * SimpleDateFormat pattern for the start and end labels.
     */
    private final String DATEFORMAT = "yyyy-MM-dd HH:mm:ss";

    private TextView lblLayer;
    private TextView lblItem;
    private TextView lblDate;
    /**
     * Created on the first render and then reused; it is detached from its previous layer before
     * being added to the new one, since Android lets a view have only one parent.
     */
    private FrameLayoutEx vwBorder;
    /**
     * Starts at 0, which equals View.VISIBLE, so renders before any playback state change are
     * treated as visible.
     */
    private int suggestedVisibility;

    public PLPlaybackView(Context context) {
        super(context);
    }

    public PLPlaybackView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PLPlaybackView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onInflate(Context context) {
        // 1) inflate UI
        setContentView(R.layout.view_playback);

        lblLayer = (TextView)findViewById(R.id.lblLayer);
        lblItem = (TextView)findViewById(R.id.lblItem);
        lblDate = (TextView)findViewById(R.id.lblDate);

        // 2) load data
        reloadData();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        if (vwBorder != null)
            vwBorder.setVisibility(visibility);
    }

    private void setSuggestedVisibility(int suggestedVisibility) {
        this.suggestedVisibility = suggestedVisibility;
        // Only hiding is immediate; a VISIBLE suggestion waits for the next layer render that has
        // a current state.
        if (suggestedVisibility != VISIBLE) {
            setVisibility(GONE);
        }
    }

    public void reloadData() {
        // Each call adds another pair of listeners; onInflate calls it once after the labels are
        // found.
        PLScreenView.getInstance().OnPlaybackChangeListeners.add(new OnPlaybackChangeListener() {
            @Override
            public void onStateChanged(PLPlaybackState state) {
                setSuggestedVisibility(state == PLPlaybackState.STEP ? VISIBLE : GONE);
            }
        });
        PLScreenView.getInstance().OnScreenListeners.add(new OnScreenListenerSimple() {
            @Override
            public void onLayerRendered(PLScreenView screenView, PLViewView viewView, PLLayerView layerView, PLItemViewBase<?> itemView) {
                // Outside STEP state renders are ignored, leaving the border and labels as they
                // were.
                if (suggestedVisibility != VISIBLE) return;
                if (vwBorder == null) {
                    vwBorder = new FrameLayoutEx(getContext());
                } else {
                    ((ViewGroup)vwBorder.getParent()).removeView(vwBorder);
                }

                layerView.addView(vwBorder);
                vwBorder.setBackground(getResources().getDrawable(R.drawable.border_whoami));

                PLListState currentState = layerView.getCurrentState();
                if (currentState != null) {
                    PLLayer layer = layerView.getObject();

                    // Labels read like "Name (#12)"; a blank name falls back to the Untitled
                    // string resource through StringEx.trimToString.
                    lblLayer.setText(String.format(Locale.ENGLISH, "%s (#%d)", StringEx.trimToString(layer.name, getString(R.string.Untitled)), layer.id));
                    lblItem.setText(currentState.item != null ? String.format(Locale.ENGLISH, "%s (#%d)", StringEx.trimToString(currentState.item.name, getString(R.string.Untitled)), currentState.item.id) : "-");

                    // A state without an end shows only its start time; otherwise the label reads
                    // "start to end".
                    if (currentState.hasEnd() == false)
                        lblDate.setText(String.format("%s", SimpleDateFormatEx.format(DATEFORMAT, currentState.getStartNTPDate())));
                    else
                        lblDate.setText(String.format("%s to %s", SimpleDateFormatEx.format(DATEFORMAT, currentState.getStartNTPDate()), SimpleDateFormatEx.format(DATEFORMAT, currentState.getEndNTPDate())));

                    setVisibility(VISIBLE);
                } else {
                    // No current state means nothing is playing in this layer, so the overlay and
                    // its border are hidden.
                    setVisibility(GONE);
                }
            }
        });
    }
}
