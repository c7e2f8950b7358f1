package com.obrolio.storage.email;

import android.content.ContentValues;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.logging.Logger;
import com.obrolio.storage.SchemaManager;

import java.util.LinkedHashMap;

/**
 * The e-mail queue (queued bug reports) in the launcher database's emails table; EmailService
 * sends the PENDING rows.
 */
public class EmailDatabase {

    private static final String TAG = EmailDatabase.class.getName();

    /**
     * Queues an e-mail; attachments map a file name to its path and are stored as a JSON object.
     *
     * @return the new row id, -1 if it was not stored
     */
    public static long saveEmail(String subject, String html, String recipients, String cc, String bcc,
                                 LinkedHashMap<String, String> attachments, String user, EmailStatus status) {
        try {
            ContentValues values = new ContentValues();
            values.put("subject", subject);
            values.put("html", html);
            values.put("recipients", recipients);
            values.put("cc", cc);
            values.put("bcc", bcc);
            // Jackson writes a null map as "null". A LinkedHashMap keeps the attachments'
            // insertion order.
            values.put("attachments", ObrolioLauncherApplication.objectMapper.writeValueAsString(attachments));
            values.put("user", user);
            // A null status throws here, which is caught below and returns -1.
            values.put("status", status.name());
            // insert returns -1 on a database failure without throwing.
            return SchemaManager.getDatabase().insert("emails", null, values);
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.EXCEPTION, TAG, "e-mail not stored: " + e);
            return -1;
        }
    }
}
