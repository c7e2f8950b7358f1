package com.obrolio.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.obrolio.entities.datatypes.DtDate;
import com.obrolio.storage.GnValue;

import java.text.DateFormat;
import java.util.Date;

/**
 * Date field: shows the date of the DATE value it is given.
 */
public class GnDatePicker extends TextView {

    private GnValue data;

    public GnDatePicker(Context context) {
        super(context);
    }

    public GnDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(GnValue data) {
        this.data = data;
        if (data != null && data.getValue() instanceof DtDate) {
            setText(DateFormat.getDateInstance().format(new Date(((DtDate) data.getValue()).getValue())));
        } else {
            setText("");
        }
    }
}
