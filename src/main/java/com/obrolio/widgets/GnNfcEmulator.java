package com.obrolio.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * NFC test input: a code field and a button that sends the code to the activity as if a tag with
 * that text had been scanned.
 */
public class GnNfcEmulator extends LinearLayout {

    private EditText etNfcId;

    public GnNfcEmulator(Context context) {
        super(context);
        init(context);
    }

    public GnNfcEmulator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        etNfcId = new EditText(context);
        Button btnNfcDispatch = new Button(context);
        btnNfcDispatch.setText("NFC");
        btnNfcDispatch.setOnClickListener(v -> {
            // Fails at the cast unless the widget sits in an Activity.
            Activity activity = (Activity) getContext();
            // Targets the class of the current activity, with no widget name.
            nfcScanSimulate(activity, activity.getClass(), null, etNfcId.getText().toString());
        });
        // Width 0 with weight 1: the field takes the width the button leaves.
        addView(etNfcId, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(btnNfcDispatch);
    }

    /**
     * Starts activityClass (single top, so a running instance gets it in onNewIntent) with an
     * NDEF_DISCOVERED intent whose NDEF message holds code as a text record; "WIDGET_NAME" names
     * the target widget.
     */
    public static void nfcScanSimulate(Activity a, Class<?> activityClass, String widgetName, String code) {
        Intent intent = new Intent(a, activityClass);
        intent.setAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
        // With SINGLE_TOP an instance already on top gets the intent in onNewIntent instead of a
        // new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
                new NdefMessage[]{new NdefMessage(NdefRecord.createTextRecord("en", code))});
        intent.putExtra("WIDGET_NAME", widgetName);
        a.startActivity(intent);
    }
}
