package com.obrolio.services;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.util.Base64;

import com.fasterxml.jackson.core.type.TypeReference;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.logging.Logger;
import com.obrolio.storage.SchemaManager;
import com.obrolio.storage.email.EmailStatus;
import com.obrolio.web.ApiRequest;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends the PENDING e-mails of EmailDatabase (queued bug reports) and marks them SENT, then stops.
 * An e-mail goes to the backend's mail endpoint (api/mail) as JSON, its attachments as name ->
 * Base64 content; one that is not accepted stays PENDING for the next start.
 */
public class EmailService extends Service {

    private static final String TAG = EmailService.class.getName();
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        ObrolioLauncherApplication.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                sendPendingEmails();
                // stopSelf(startId) stops only if no later start came in, so an overlapping start
                // keeps the service for its own run.
                stopSelf(startId);
            }
        });
        // Not restarted if killed; unsent e-mails stay PENDING until the next start.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Synchronized: overlapping runs take turns, and the second query no longer sees e-mails the
     * first marked SENT.
     */
    private static synchronized void sendPendingEmails() {
        try (Cursor cursor = SchemaManager.getDatabase().query("emails",
                new String[]{"id", "subject", "html", "recipients", "cc", "bcc", "attachments", "user"},
                "status = ?", new String[]{EmailStatus.PENDING.name()}, null, null, "id")) {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                // Per-mail try: a bad attachment list, unreadable file or network error skips only
                // this e-mail, which stays PENDING.
                try {
                    Map<String, Object> mail = new LinkedHashMap<>();
                    mail.put("subject", cursor.getString(1));
                    mail.put("html", cursor.getString(2));
                    mail.put("recipients", cursor.getString(3));
                    mail.put("cc", cursor.getString(4));
                    mail.put("bcc", cursor.getString(5));
                    // Column indexes follow the projection above; insertion order sets the JSON
                    // field order, with user before attachments.
                    mail.put("user", cursor.getString(7));
                    mail.put("attachments", readAttachments(cursor.getString(6)));
                    if (send(mail)) {
                        markSent(id);
                        Logger.log(Logger.LogLevel.CONNECTION, TAG, "e-mail sent: " + id);
                    } else {
                        Logger.log(Logger.LogLevel.CONNECTION, TAG, "e-mail not accepted: " + id);
                    }
                } catch (Exception e) {
                    Logger.log(Logger.LogLevel.EXCEPTION, TAG, "e-mail " + id + " not sent: " + e);
                }
            }
        }
    }

    /**
     * The attachments (name -> path, as stored) as name -> Base64 content; missing files are left
     * out.
     */
    private static Map<String, String> readAttachments(String json) throws Exception {
        Map<String, String> attachments = new LinkedHashMap<>();
        // A null column gives an empty attachments object.
        if (json == null) {
            return attachments;
        }
        Map<String, String> paths = ObrolioLauncherApplication.objectMapper.readValue(json, new TypeReference<LinkedHashMap<String, String>>() {});
        for (Map.Entry<String, String> entry : paths.entrySet()) {
            File file = new File(entry.getValue());
            // Missing files and directories are left out and the e-mail is sent without them.
            if (file.isFile()) {
                // NO_WRAP keeps line breaks out of the JSON string. Each file is read whole into
                // memory and grows by a third: 3 MB becomes 4 MB of text.
                attachments.put(entry.getKey(), Base64.encodeToString(FileUtils.readFileToByteArray(file), Base64.NO_WRAP));
            }
        }
        return attachments;
    }

    private static boolean send(Map<String, Object> mail) throws Exception {
        String body = ObrolioLauncherApplication.objectMapper.writeValueAsString(mail);
        Request request = new Request.Builder()
                .url(ApiRequest.create("api/mail").getUrl())
                .post(RequestBody.create(JSON, body))
                .build();
        try (Response response = ObrolioLauncherApplication.getHttpClient().newCall(request).execute()) {
            // Only 200 counts as accepted; any other code, 201 or 204 included, leaves the e-mail
            // PENDING to be sent again. Network errors propagate to the per-mail catch.
            return response.code() == 200;
        }
    }

    private static void markSent(long id) {
        ContentValues values = new ContentValues();
        values.put("status", EmailStatus.SENT.name());
        // The status filter was applied by the query, so marking rows during the loop does not
        // change which rows it visits.
        SchemaManager.getDatabase().update("emails", values, "id = ?", new String[]{String.valueOf(id)});
    }
}
