package com.obrolio.entities.datatypes;

/**
 * Text value.
 */
public class DtText {

    private final String value;

    public DtText(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        // Null prints as "", the same as empty text.
        return value == null ? "" : value;
    }
}
