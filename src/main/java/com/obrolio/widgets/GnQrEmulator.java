package com.obrolio.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * QR test input: a code field and a dispatch button. The button clicks the widget itself, so the
 * widget's own action handles the typed code.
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
        btnQrDispatch.setOnClickListener(v -> callOnClick());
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
