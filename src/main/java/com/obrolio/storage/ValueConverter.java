package com.obrolio.storage;

import com.obrolio.entities.DataType;
import com.obrolio.entities.Variable;
import com.obrolio.entities.datatypes.DtDate;
import com.obrolio.entities.datatypes.DtText;

import java.util.Date;

/**
 * Turns plain objects into GnValues and assigns GnValues to variables.
 */
public class ValueConverter {

    /**
     * A GnValue is returned as is; Date, Long and DtDate become DATE; anything else TEXT.
     */
    public static GnValue fromObject(Object object) {
        // Returned as the same instance, so the caller shares it.
        if (object instanceof GnValue) {
            return (GnValue) object;
        }
        GnValue gnValue = new GnValue();
        if (object instanceof DtDate) {
            gnValue.setDatatype(DataType.DATE);
            gnValue.setValue(object);
        } else if (object instanceof Date) {
            gnValue.setDatatype(DataType.DATE);
            gnValue.setValue(new DtDate(((Date) object).getTime()));
        } else if (object instanceof Long) {
            gnValue.setDatatype(DataType.DATE);
            gnValue.setValue(new DtDate((Long) object));
        } else if (object instanceof DtText) {
            gnValue.setDatatype(DataType.TEXT);
            gnValue.setValue(object);
        } else {
            gnValue.setDatatype(DataType.TEXT);
            // null gives a TEXT GnValue holding null, not a null result.
            gnValue.setValue(new DtText(object == null ? null : String.valueOf(object)));
        }
        return gnValue;
    }

    public static void setVariable(Variable variable, GnValue value) {
        variable.setValue(value);
    }
}
