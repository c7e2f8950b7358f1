package com.obrolio.services;

import android.widget.TextView;

import com.obrolio.logging.Logger;

/**
 * A document pick (request code 8) for the field that started it: keeps the picked document's Uri
 * string and shows it in the field; a cancel keeps none and leaves the field as it was.
 */
public class DocumentService {
    private static final String TAG = "DocumentService";

    private final TextView field;
    private String documentUri;

    public DocumentService(TextView field) {
        this.field = field;
    }

    public void onDocumentPicked(String uri) {
        // Set before the null check: a null uri clears the kept value but leaves the field's text.
        documentUri = uri;
        Logger.log(Logger.LogLevel.SERVICE, TAG, "Document picked: " + uri);
        if (uri != null) {
            field.setText(uri);
        }
    }

    public void onDocumentCancelled() {
        // The field is left untouched.
        documentUri = null;
        Logger.log(Logger.LogLevel.SERVICE, TAG, "Document pick cancelled");
    }
}
