package com.obrolio.services;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;
import android.view.View;

import com.obrolio.actions.ActionCallback;
import com.obrolio.android.service.listeners.NfcIntentListener;
import com.obrolio.logging.Logger;
import com.obrolio.utils.crypto.NfcCrypt;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * One widget's NFC read. It waits for a scan; onNfcIntent keeps the tag's value (the text of its
 * first NDEF record, else the tag id in hex). A value starting with "enc:" is NfcCrypt-encoded.
 * The reader of a layout view waits only once its action asks, and shows the value as its text.
 */
public class NfcService implements NfcIntentListener {
    private static final String TAG = "NfcService";

    private Object storedValue;
    private String nfcData;
    private int logicalId = -1;
    /**
     * A reader without a view waits from the start and takes the first scan.
     */
    private boolean waitingForScan = true;
    private View view;

    public NfcService() {
    }

    /**
     * The NFC reader of a layout view: its logical id is the view's id.
     */
    public NfcService(View view) {
        this.view = view;
        this.logicalId = view.getId();
        // A view's reader starts idle; its action must set waitingForScan before a scan is taken.
        this.waitingForScan = false;
    }

    public Object getStoredValue() {
        return storedValue;
    }

    public boolean isEncrypted() {
        return storedValue != null && String.valueOf(storedValue).startsWith("enc:");
    }

    /**
     * Plain text of the stored value, set before the next scan is handed over.
     */
    public void setNfcData(String nfcData) {
        this.nfcData = nfcData;
    }

    /**
     * @return the logical id of the widget, -1 when it has none
     */
    public int getLogicalId() {
        return logicalId;
    }

    public boolean isWaitingForScan() {
        return waitingForScan;
    }

    public void setWaitingForScan(boolean waitingForScan) {
        this.waitingForScan = waitingForScan;
    }

    @Override
    public void onNfcIntent(Intent intent) {
        // Only a view-bound reader can ignore scans; a reader without a view takes every scan and
        // overwrites its value.
        if (view != null && !waitingForScan) {
            return;
        }
        String value = readTag(intent);
        // Neither an NDEF record nor a tag id: the previous value stays and the reader keeps
        // waiting.
        if (value == null) {
            return;
        }
        // Comparing with nfcData only changes the log line.
        Logger.log(Logger.LogLevel.SERVICE, TAG, "NFC tag read" + (value.equals(nfcData) ? " (same as stored)" : ""));
        storedValue = value;
        // One scan per request: a view-bound reader ignores further tags until it is set waiting
        // again.
        waitingForScan = false;
        if (view != null) {
            // Only the shown text is decrypted; storedValue keeps its "enc:" form.
            String text = isEncrypted() ? NfcCrypt.INSTANCE.decrypt(value) : value;
            ActionCallback.textOf(view).setText(text);
        }
    }

    private static String readTag(Intent intent) {
        Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        // Only the first record of the first NDEF message is read.
        if (messages != null && messages.length > 0) {
            NdefRecord[] records = ((NdefMessage) messages[0]).getRecords();
            if (records.length > 0) {
                return textOf(records[0]);
            }
        }
        byte[] id = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
        if (id != null) {
            StringBuilder hex = new StringBuilder();
            for (byte b : id) {
                // Each id byte becomes two uppercase hex digits, e.g. bytes 0x04 0xA1 give "04A1".
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        }
        return null;
    }

    /**
     * Text of an NDEF record: for a well-known text record the payload after the status byte and
     * language code, otherwise the whole payload as UTF-8.
     */
    private static String textOf(NdefRecord record) {
        byte[] payload = record.getPayload();
        if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN
                && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT) && payload.length > 0) {
            // Status byte: the low 6 bits are the language code length, bit 7 selects UTF-16 over
            // UTF-8. Example: 0x02 'e' 'n' 'H' 'i' gives "Hi".
            int languageLength = payload[0] & 0x3F;
            return new String(payload, 1 + languageLength, payload.length - 1 - languageLength,
                    (payload[0] & 0x80) == 0 ? StandardCharsets.UTF_8 : StandardCharsets.UTF_16);
        }
        // Every other record type returns its whole payload decoded as UTF-8.
        return new String(payload, StandardCharsets.UTF_8);
    }
}
