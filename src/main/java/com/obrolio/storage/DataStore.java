package com.obrolio.storage;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.enaikoon.ag.storage.api.entity.AgUser;
import com.enaikoon.ag.storage.couch.attachment.file.FileAttachment;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.io.AppDirectory;
import com.obrolio.logging.Logger;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A named document store ("system" or an app's) on its database of CouchDb. Table rows are
 * documents whose "table" property names their table; query reads them as rows.
 */
public class DataStore {

    private static final String TAG = DataStore.class.getName();
    private static final String COMMAND_RESULTS_TABLE = "LauncherCommandResults";

    private final String name;

    public DataStore(String name) {
        this.name = name;
    }

    private Database getDatabase() {
        return StorageManager.getInstance().getCouchDb().getDatabase(name);
    }

    /**
     * query("CouchDbTable/T", [T]) gives every row of table T, query("CouchDbTable/T", [T, id])
     * the row with that document id. A row maps each non-null field to a GnValue, plus "_id".
     */
    public DtRows query(String view, List<Object> parameters) {
        // The first parameter names the table. The view string only appears in the log.
        String table = String.valueOf(parameters.get(0));
        Object id = parameters.size() > 1 ? parameters.get(1) : null;
        DtRows result = new DtRows();
        // Every document of the database is read and filtered here, so the cost grows with the
        // whole database, not with the table.
        for (Document document : getDatabase().getAllDocuments()) {
            Map<String, Object> properties = document.getProperties();
            // The id is compared as text, so 42 and "42" select the same document.
            if (!table.equals(properties.get("table")) || (id != null && !id.toString().equals(document.getId()))) {
                continue;
            }
            Map<String, GnValue> row = new HashMap<>();
            for (Map.Entry<String, Object> field : properties.entrySet()) {
                // Null fields are left out, so a row has no key for them.
                if (field.getValue() != null) {
                    row.put(field.getKey(), ValueConverter.fromObject(field.getValue()));
                }
            }
            // Put last, so the document id replaces any stored "_id" property.
            row.put("_id", ValueConverter.fromObject(document.getId()));
            result.getRows().add(row);
        }
        Logger.log(Logger.LogLevel.DATABASE, TAG, view + " " + parameters + ": " + result.getRows().size() + " rows");
        return result;
    }

    /**
     * The package entry of an app in this store (what AppDownloader stored).
     */
    public AppDirectory getApp(String appId) {
        // Resolves to <couch folder>/<store name>/<appId>.
        return StorageManager.getInstance().getFolder(name).child(appId);
    }

    /**
     * Stores the result of an executed command as a LauncherCommandResults row; an attached file
     * is copied to the store's attachment folder, since the caller deletes it afterwards.
     */
    public void addCommandExecution(String docId, String cmd, String result, FileAttachment attachment, String fileName, AgUser user, String serial) throws IOException {
        // One random id names both the document and its attachment folder, so two results never
        // share files.
        String resultId = UUID.randomUUID().toString();
        Map<String, Object> properties = new HashMap<>();
        properties.put("table", COMMAND_RESULTS_TABLE);
        properties.put("commandDocumentId", docId);
        properties.put("command", cmd);
        properties.put("result", result);
        properties.put("deviceSerialNumber", serial);
        properties.put("executedAt", System.currentTimeMillis());
        if (user != null) {
            properties.put("userName", user.getUserName());
            properties.put("companyName", user.getCompany());
        }
        // Only an existing regular file is copied. Otherwise the row has neither fileName nor
        // attachment.
        if (attachment != null && attachment.getFile() != null && attachment.getFile().isFile()) {
            // For store "system" the copy goes to system-attachments/<resultId>/<fileName>.
            File copy = new File(StorageManager.getInstance().getFolder(name + "-attachments").child(resultId), fileName);
            // Copied before the document is written, so a failed copy throws and no row is stored.
            FileUtils.copyFile(attachment.getFile(), copy);
            properties.put("fileName", fileName);
            properties.put("attachment", copy.getPath());
        }
        // Replicator reads "attachment" and "fileName" from this document to inline the file on
        // push.
        getDatabase().createDocument(resultId).putProperties(properties);
        Logger.log(Logger.LogLevel.DATABASE, TAG, "command result stored: " + docId + " " + cmd + " " + result);
    }
}
