package com.obrolio.entities;

import java.util.Map;

/**
 * A `<style>` of an app's values: item name -> value (e.g. android:background "#rrggbb").
 */
public class GnStyle {
    private final String name;
    private final Map<String, String> attributeValues;

    public GnStyle(String name, Map<String, String> attributeValues) {
        this.name = name;
        // The map is stored as passed, so later changes to it by the caller show through.
        this.attributeValues = attributeValues;
    }

    public Map<String, String> getAttributeValues() {
        return attributeValues;
    }

    @Override
    public String toString() {
        // Debug text: the name followed by the map, e.g. Title{android:background=#ffffff}.
        return name + attributeValues;
    }
}
