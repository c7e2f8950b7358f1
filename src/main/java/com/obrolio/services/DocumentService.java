package com.obrolio.services;

import com.obrolio.logging.Logger;

/**
 * A document pick (request code 8): keeps the picked document's Uri string, or none on cancel.
 */
public class DocumentService {
    private static final String TAG = "DocumentService";

    private String documentUri;

    public void onDocumentPicked(String uri) {
        documentUri = uri;
        Logger.log(Logger.LogLevel.SERVICE, TAG, "Document picked: " + uri);
    }

    public void onDocumentCancelled() {
        documentUri = null;
        Logger.log(Logger.LogLevel.SERVICE, TAG, "Document pick cancelled");
    }
}
