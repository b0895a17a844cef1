/*
 * Shows one AccessPoint as a dropdown row with a name, a security summary, a hidden badge and a
 * signal icon. Each constructor calls onInflate, which binds the views and then calls reloadData.
 * setSelected re-runs reloadColors. The sentinel instances NEW, EMPTY and PLACEHOLDER are matched
 * by identity and each gets its own display in place of a signal reading.
 */
package com.pelnoro.network_manager.cells;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnoro.media_unit.R;
import com.pelnoro.network_manager.objects.AccessPoint;
import com.pelnoro.network_manager.objects.SecurityType;
import com.pelnoro.shared.objects.ObjectView;

public class AccessPointCell extends ObjectView<AccessPoint> {
    protected TextView lblHidden, lblSecurity, lblName;
    protected ImageView imgSignalStrength;
    protected View vwExisting, vwCustom;

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);

        reloadColors();
    }

    public AccessPointCell(Context context) {
        super(context);

        // Inflation must come after the superclass constructor, so the labels exist before
        // reloadData or reloadColors touches them.
        onInflate(context);
    }

    public AccessPointCell(Context context, AttributeSet attrs) {
        super(context, attrs);

        onInflate(context);
    }

    public AccessPointCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        onInflate(context);
    }


    @Override
    public void setObject(AccessPoint object) {
        super.setObject(object);
    }

    /**
     * The name stays white in both states, while the security line is white when selected and grey
     * otherwise. This needs onInflate to have bound the labels first.
     */
    private void reloadColors() {
        lblName.setTextColor(isSelected() ? 0xFFFFFFFF : 0xFFFFFFFF);
        lblSecurity.setTextColor(isSelected() ? 0xFFFFFFFF : 0xFF888888);

        // The EMPTY sentinel overrides selection and greys both labels, so the prompt row looks
        // inactive.
        if(object == AccessPoint.EMPTY) {
            lblName.setTextColor(0xFF888888);
            lblSecurity.setTextColor(0xFF888888);
        }
    }

    @Override
    protected void reloadData() {
        // With no object bound, the views stay as inflated. This is what happens on the first call
        // from onInflate.
        if (object == null) {
            return;
        }

        lblName.setText(object.getTitle());
        lblName.setVisibility(VISIBLE);

        lblSecurity.setText(object.getInformation());
        lblHidden.setVisibility(object.isHiddenSSID() ? VISIBLE : GONE);
        lblSecurity.setVisibility(VISIBLE);

        // NEW and EMPTY are not real networks, so they show no signal icon.
        if (object == AccessPoint.NEW) {
            imgSignalStrength.setVisibility(GONE);
        } else if (object == AccessPoint.EMPTY) {
            imgSignalStrength.setVisibility(GONE);
        } else if (object == AccessPoint.PLACEHOLDER) {
            // An alpha of 0 hides the foreground image, leaving only the animated background that
            // is started just below.
            imgSignalStrength.setImageAlpha(0);
            imgSignalStrength.setBackgroundResource(R.drawable.ic_wifi_signal_dark_anim);

            ((AnimationDrawable) imgSignalStrength.getBackground()).start();
            imgSignalStrength.setVisibility(VISIBLE);
        } else {
            // Clearing the background stops a row that earlier showed PLACEHOLDER from keeping its
            // loading animation.
            imgSignalStrength.setBackgroundResource(0);

            if(object.getSecurity() == SecurityType.NONE)
                imgSignalStrength.setImageResource(R.drawable.wifi_signal_open_dark);
            else
                imgSignalStrength.setImageResource(R.drawable.wifi_signal_lock_dark);

            // getSignalLevel maps rssi into four buckets (0 to 3), and the image level picks the
            // matching frame of the open or lock drawable.
            imgSignalStrength.setImageLevel(object.getSignalLevel());
            imgSignalStrength.setVisibility(VISIBLE);
            // Alpha is restored because the PLACEHOLDER branch set it to 0.
            imgSignalStrength.setImageAlpha(100);
        }

        reloadColors();
        vwExisting.setVisibility(VISIBLE);
    }

    @Override
    protected void onInflate(Context context) {
        // Binds each field by id from this layout, then fills the views through reloadData.
        setContentView(R.layout.item_wifi_spinner_dropdown);

        lblHidden = findViewById(R.id.lblHidden);
        imgSignalStrength = findViewById(R.id.imgSignalStrength);
        lblSecurity = findViewById(R.id.lblSecurity);
        vwExisting = findViewById(R.id.vwExisting);
        vwCustom = findViewById(R.id.vwCustom);
        lblName = findViewById(R.id.lblName);

        reloadData();
    }
}
