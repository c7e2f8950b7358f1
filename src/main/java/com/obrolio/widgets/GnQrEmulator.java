package com.obrolio.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.obrolio.activities.LayoutActivity;

/**
 * QR test input: a code field and a dispatch button. The button clicks the widget itself, so the
 * widget's own action handles the typed code: it hands the code to its LayoutActivity as a QR
 * scan's result (request code 1, SCAN_RESULT), which reaches the registered QR listener as a real
 * scan does.
 */
public class GnQrEmulator extends LinearLayout {

    private EditText etQrId;
    private Button btnQrDispatch;

    public GnQrEmulator(Context context) {
        super(context);
        init(context);
    }

    public GnQrEmulator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        etQrId = new EditText(context);
        btnQrDispatch = new Button(context);
        btnQrDispatch.setText("QR");
        // The button runs whatever click listener the widget has when tapped, so a listener set on
        // the widget later replaces the default dispatch below.
        btnQrDispatch.setOnClickListener(v -> callOnClick());
        // The code is read at click time, so an empty field sends an empty SCAN_RESULT; the
        // context must be a LayoutActivity.
        setOnClickListener(v -> ((LayoutActivity) getContext()).handleActivityResultCode(1, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", etQrId.getText().toString())));
        addView(etQrId, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(btnQrDispatch);
    }

    public EditText getEtQrId() {
        return etQrId;
    }

    public Button getBtnQrDispatch() {
        return btnQrDispatch;
    }
}
