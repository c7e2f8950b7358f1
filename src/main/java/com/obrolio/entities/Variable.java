package com.obrolio.entities;

import com.obrolio.storage.GnValue;

/**
 * A memory variable of the running app: name, type and current value.
 */
public class Variable {

    private final String name;
    private final DataType type;
    /**
     * The value is null until the first setValue. setValue does not check it against the fixed
     * type.
     */
    private GnValue value;

    public Variable(String name, DataType type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public DataType getType() {
        return type;
    }

    public GnValue getValue() {
        return value;
    }

    public void setValue(GnValue value) {
        this.value = value;
    }
}
