package com.obrolio.storage;

import com.obrolio.entities.DataType;

/**
 * Typed value: a DataType and its value (DtText or DtDate). toString() gives the plain value.
 */
public class GnValue {

    private DataType datatype;
    private Object value;

    public GnValue() {
    }

    public void setDatatype(DataType datatype) {
        this.datatype = datatype;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * The value as text ("" when there is none); a date gives its epoch milliseconds.
     */
    public String valueToString() {
        // A null value gives "" rather than "null". Otherwise the value's own toString is used.
        return value == null ? "" : value.toString();
    }

    @Override
    public String toString() {
        return valueToString();
    }
}
