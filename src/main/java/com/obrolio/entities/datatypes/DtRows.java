package com.obrolio.entities.datatypes;

import com.obrolio.storage.GnValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Rows of a query result; each row maps a column (document field) to its value.
 */
public class DtRows {

    private final List<Map<String, GnValue>> rows = new ArrayList<>();

    public List<Map<String, GnValue>> getRows() {
        // Returns the live list: rows added by callers become part of this result.
        return rows;
    }
}
