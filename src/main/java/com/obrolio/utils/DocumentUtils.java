package com.obrolio.utils;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;

import java.util.HashMap;
import java.util.Map;

/**
 * Helpers on the documents of a database.
 */
public class DocumentUtils {

    /**
     * Assigns every document of the database to the user: its "userId" property is set and the
     * document saved again.
     */
    public static void assignUser(Database database, String userId) {
        // Every document is rewritten, including those already holding another userId.
        for (Document document : database.getAllDocuments()) {
            // The copy carries all current properties, so only userId is set or replaced.
            Map<String, Object> properties = new HashMap<>(document.getProperties());
            properties.put("userId", userId);
            document.putProperties(properties);
        }
    }
}
