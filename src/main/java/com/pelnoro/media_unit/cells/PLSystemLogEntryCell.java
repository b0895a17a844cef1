/*
 * Row view that shows only the raw text of a PLLog.Entry in the single label of the
 * systemlog_entry layout. setObject is not overridden here, so binding goes through ObjectView's
 * own setObject and then this reloadData.
 */
package com.pelnoro.media_unit.cells;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.pelnoro.media_unit.R;
import com.pelnoro.media_unit.utils.logs.PLLog;
import com.pelnoro.shared.objects.ObjectView;

public class PLSystemLogEntryCell extends ObjectView<PLLog.Entry> {
    private TextView lblMessage;

    @Override
    public Holder getHolder() {
        return new Holder(this);
    }

    public PLSystemLogEntryCell(Context context) {
        super(context);
    }

    public PLSystemLogEntryCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PLSystemLogEntryCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onInflate(Context context) {
        setContentView(R.layout.systemlog_entry);

        lblMessage = (TextView)findViewById(R.id.lblMessage);
    }

    @Override
    protected void reloadData() {
        if (object == null) return;
        // Returns quietly if the entry is missing or the label has not been looked up yet, for
        // example before onInflate.
        if (lblMessage == null) return;

        // Shows the raw field instead of the formatted message, with no date or count.
        lblMessage.setText(object.raw);
    }
}
