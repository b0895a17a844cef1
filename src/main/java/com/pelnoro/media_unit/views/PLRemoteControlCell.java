/*
 * List cell that shows the title of a layer, item or view, with an active label and a hover
 * selection frame. onInflate must run before setActive, setHoover or reloadData, since they use
 * the views it looks up.
 */
package com.pelnoro.media_unit.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelnoro.media_unit.R;
import com.pelnoro.media_unit.objects.PLItemBase;
import com.pelnoro.media_unit.objects.PLLayer;
import com.pelnoro.media_unit.objects.PLView;
import com.pelnoro.shared.objects.ObjectView;
import com.pelnoro.shared.objects.StringEx;

import java.util.Locale;

public class PLRemoteControlCell extends ObjectView<Object> {

    private TextView lblTitle;
    private TextView lblActive;
    private FrameLayout vwSelection;

    public PLRemoteControlCell(Context context) {
        super(context);
    }

    public PLRemoteControlCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PLRemoteControlCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Fallback titles: a layer gets "Untitled layer", an item gets "Untitled" plus its type title
     * (a type titled "Image" gives "Untitled Image"), and anything else, including a PLView, gets
     * "Untitled".
     */
    public String getDefaultNameForObject(Object object) {
        if (object instanceof PLLayer)
            return "Untitled layer";

        if (object instanceof PLItemBase)
            return String.format(Locale.ENGLISH, "Untitled %s", ((PLItemBase) object).getType().getTitle());

        return "Untitled";
    }

    @Override
    protected void onInflate(Context context) {
        setContentView(R.layout.view_remote_cell);

        lblTitle = (TextView)findViewById(R.id.lblTitle);
        lblActive = (TextView)findViewById(R.id.lblActive);
        vwSelection = (FrameLayout)findViewById(R.id.vwSelection);
    }

    public void setActive(boolean active) {
        // INVISIBLE keeps the label's space in the layout, while the selection frame uses GONE and
        // takes no space when hidden.
        lblActive.setVisibility(active ? VISIBLE : INVISIBLE);
    }

    public void setHoover(boolean hoover) {
        vwSelection.setVisibility(hoover ? VISIBLE : GONE);
    }

    @Override
    protected void reloadData() {
        // Objects of any other type, or null, leave the title text unchanged.
        if (object instanceof PLItemBase) {
            lblTitle.setText(StringEx.trimToString(((PLItemBase) object).getTitle(), getDefaultNameForObject(object)));
        } else if (object instanceof PLLayer) {
            lblTitle.setText(StringEx.trimToString(((PLLayer) object).getTitle(), getDefaultNameForObject(object)));
        } else if (object instanceof PLView) {
            lblTitle.setText(StringEx.trimToString(((PLView) object).getTitle(), getDefaultNameForObject(object)));
        }
    }
}
