/*
 * Row view that shows one PLLog.Entry as a date, a repeat count and a message. onInflate inflates
 * cell_logentry and looks up the three labels, and setObject stores the entry and calls reloadData
 * to fill them. The count label is shown only when the entry's count is above zero.
 */
package com.pelnoro.media_unit.cells;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.pelnoro.media_unit.R;
import com.pelnoro.media_unit.utils.logs.PLLog;
import com.pelnoro.shared.objects.DateEx;
import com.pelnoro.shared.objects.ObjectView;

public class PLLogEntryCell extends ObjectView<PLLog.Entry> {

    private TextView lblCount;
    private TextView lblMessage;
    private TextView lblDateTime;

    @Override
    public void setObject(PLLog.Entry object) {
        // The check is by reference, so passing the same entry again does not rebind it, even if
        // its fields changed in place.
        if (this.object == object) return;

        this.object = object;
        reloadData();
    }

    @Override
    public Holder getHolder() {
        return new Holder(this);
    }

    public PLLogEntryCell(Context context) {
        super(context);
    }

    public PLLogEntryCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PLLogEntryCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onInflate(Context context) {
        setContentView(R.layout.cell_logentry);

        lblCount = (TextView)findViewById(R.id.lblCount);
        lblMessage = (TextView)findViewById(R.id.lblMessage);
        lblDateTime = (TextView)findViewById(R.id.lblDateTime);
    }

    @Override
    protected void reloadData() {
        if (object == null) return;
        // lblMessage stands in for all three labels, which onInflate sets together, so nothing is
        // bound before the layout exists.
        if (lblMessage == null) return;

        lblDateTime.setText(DateEx.toShortDateTimeString(object.date));
        lblCount.setText(String.valueOf(object.count));
        // A count of 3 shows "3", while a count of 0 hides the label and its space entirely.
        lblCount.setVisibility(object.count > 0 ? View.VISIBLE : View.GONE);
        lblMessage.setText(object.message);
    }
}
