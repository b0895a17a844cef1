/*
 * Shows an activation code for the bound PLActivationCode: the key split into dash-separated
 * groups, the user activation URL, a QR image of the per-key URL, and how long the code stays
 * valid. onInflate binds the labels and calls reloadData, which fills them and starts
 * reloadValidTo. That method then reposts itself about once a minute through ThreadEx while the
 * view has a window token. One Runnable field is reused for every post so that removeCallbacks
 * matches the pending run, and detaching removes it.
 */
package com.pelnoro.media_unit.healthstatus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.pelnoro.media_unit.R;
import com.pelnoro.media_unit.objects.PLActivationCode;
import com.pelnoro.media_unit.objects.PLConfig;
import com.pelnoro.media_unit.views.QRImageView;
import com.pelnoro.shared.objects.DateComponents;
import com.pelnoro.shared.objects.DateEx;
import com.pelnoro.shared.objects.ObjectView;
import com.pelnoro.shared.objects.ThreadEx;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class ActivationView extends ObjectView<PLActivationCode>
{
    // Data members

    private final Runnable      reloadValidTo = this::reloadValidTo;

    private TextView            lblServer;
    private TextView            lblCode;
    private TextView            lblValidTo;
    private QRImageView         imgQR;



    // Construction / Destruction

    public ActivationView(Context context)
    {
        super (context);
        // Only this constructor starts the view invisible; the attribute-based constructors keep
        // the visibility given by their attributes or the default.
        super.setVisibility(View.INVISIBLE);
    }

    public ActivationView(Context context, AttributeSet attrs)
    {
        super (context, attrs);
    }

    public ActivationView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super (context, attrs, defStyleAttr);
    }



    // View property

    @Override
    protected void onInflate(Context context)
    {
        setContentView (R.layout.view_activation);

        lblServer  = (TextView)findViewById (R.id.lblServer);
        lblCode    = (TextView)findViewById (R.id.lblCode);
        lblValidTo = (TextView)findViewById (R.id.lblValidTo);
        imgQR    = (QRImageView)findViewById(R.id.imgQR);

        reloadData();
    }

    /**
     * For example, a key ABCDEFGHIJ becomes ABCD-EFGH-IJ, because the \G lookbehind splits after
     * every fourth character. Empty keys and keys that already contain a dash are returned
     * unchanged.
     */
    private String getKeyVal()
    {
        String key = object.key;

        // Group the key into blocks of four characters separated by dashes
        if (!StringUtils.isEmpty(key) && !key.contains("-"))
            key = StringUtils.join(key.split("(?<=\\G.{4})"), "-");

        return key;
    }

    private String getActivationByQrUrl()
    {
        return PLConfig.getActivationByQrUrl(this.object.key);
    }

    private String getActivationByUserUrl()
    {
        // The user URL is built with a null key, so this label does not depend on the bound
        // object.
        return PLConfig.getActivationByUserUrl(null);
    }



    // View updating

    @Override
    protected void reloadData()
    {
        if (object == null)
            return;

        // lblCode is null until onInflate binds it, and onInflate calls this method again once the
        // views exist.
        if (lblCode == null)
            return;

        lblCode.setText (getKeyVal());

        if (lblServer != null)
            lblServer.setText(getActivationByUserUrl());

        if (imgQR != null)
            imgQR.setValue (getActivationByQrUrl());

        reloadValidTo();
    }

    /**
     * Reschedules itself while the view is attached to a window. The pending run is removed first so only one refresh is ever queued. The
     * next run comes at the next minute boundary, but never sooner than 10 seconds. Any failure
     * while building the text is ignored so that the refresh keeps going.
     */
    private void reloadValidTo()
    {
        try
        {
            if (lblValidTo != null)
            {
                DateComponents diff = DateEx.getDifference(new Date(), object.getValidToDateTime());
                // Zeroing seconds and milliseconds makes the text change only in whole-minute
                // steps, which matches the refresh schedule.
                diff.second =
                diff.millisecond = 0;
                String msg = DateEx.getDifferenceString(diff, true);
                msg = getResources().getString(R.string.ActivationValidTo, msg);
                lblValidTo.setText(msg);
            }
        }
        catch (Exception ex)
        {

        }

        ThreadEx.removeCallbacks(reloadValidTo);
        if (getWindowToken() != null)
            ThreadEx.runOnUIThread(reloadValidTo, Math.max(10000, DateEx.getDurationUntilNextMinuteBoundary()));
    }



    // View routines

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Without an object there is nothing to count down, so no refresh is scheduled.
        if (object != null)
            reloadValidTo();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Removing the pending run stops the minute refresh from touching the view after it leaves
        // the window.
        ThreadEx.removeCallbacks(reloadValidTo);
        super.onDetachedFromWindow();
    }

    @Override
    public boolean hasOverlappingRendering()
    {
        return false;
    }

    @Override
    public boolean isOpaque()
    {
        return true;
    }
}
