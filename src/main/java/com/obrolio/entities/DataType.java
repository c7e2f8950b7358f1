package com.obrolio.entities;

/**
 * Type of a GnValue or Variable.
 */
public enum DataType {
    TEXT,
    DATE
}
