package com.obrolio.entities.datatypes;

/**
 * Date value, kept as epoch milliseconds.
 */
public class DtDate {

    private final long value;

    public DtDate(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }

    @Override
    public String toString() {
        // 1700000000000 prints as "1700000000000".
        return String.valueOf(value);
    }
}
