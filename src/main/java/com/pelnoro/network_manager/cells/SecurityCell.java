/*
 * Shows a dropdown row whose label is the second element of a Pair. Only lblName is bound. Each
 * constructor inflates the layout and calls reloadData, and setSelected reapplies the label
 * colour.
 */
package com.pelnoro.network_manager.cells;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnoro.media_unit.R;
import com.pelnoro.shared.objects.ObjectView;

public class SecurityCell extends ObjectView<Pair<Object, Object>> {
    protected TextView lblHidden, lblSecurity, lblName;
    protected ImageView imgSignalStrength;
    protected View vwExisting, vwCustom;

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);

        reloadColors();
    }

    public SecurityCell(Context context) {
        super(context);

        onInflate(context);
    }

    public SecurityCell(Context context, AttributeSet attrs) {
        super(context, attrs);

        onInflate(context);
    }

    public SecurityCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        onInflate(context);
    }


    @Override
    public void setObject(Pair<Object, Object> object) {
        super.setObject(object);
    }

    /**
     * The label is white whether or not the row is selected. This needs lblName to have been bound
     * by onInflate.
     */
    private void reloadColors() {
        lblName.setTextColor(isSelected() ? 0xFFFFFFFF : 0xFFFFFFFF);
    }

    @Override
    protected void reloadData()
    {
        // Nothing is drawn until a pair is set, which is the case during the first call from
        // onInflate.
        if (object == null) {
            return;
        }

        // The title comes from the pair's second element through a String cast, so any other type
        // there throws ClassCastException.
        lblName.setText(getTitle(object));
        lblName.setVisibility(VISIBLE);

        reloadColors();
    }

    @Override
    protected void onInflate(Context context) {
        // Only lblName is looked up from this layout, so the other view fields stay null and are
        // not used here.
        setContentView(R.layout.item_security_spinner_dropdown);

        lblName = findViewById(R.id.lblName);

        reloadData();
    }

    // The display title is stored as the pair's second element
    private static String getTitle(Pair<Object, Object> item) {
        return (String)item.second;
    }
}
