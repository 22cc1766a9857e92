/*
 * Enum of the schema kinds. Each kind carries an identifier, such as "data-s7", and a second
 * label, such as "s7". Jackson writes a kind as its identifier and reads it back through create.
 */
package com.velreto.rcs.framework.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum DataSchemaType {

    DataOpc("data-opc-ua", "OpcUA"),
    DateFixed("data-fixed", "Fixed"),
    DataNonFixed("data-non-fixed", "NonFixed"),
    DataJson("data-json", "Json"),
    DataS7("data-s7", "s7");

    @JsonCreator
    public static DataSchemaType create(String type) {
        // Does a linear scan over all constants and returns the first whose identifier equals the
        // input, so "data-json" gives DataJson. Unknown text yields null, and null input throws
        // NullPointerException.
        for (DataSchemaType item : DataSchemaType.values()) {
            if (type.equals(item.getType())) {
                return item;
            }
        }
        return null;
    }

    private String type;
    private String clazz;

    DataSchemaType(String type, String clazz) {
        this.type = type;
        this.clazz = clazz;
    }

    @JsonValue
    public String getType() {
        return this.type;
    }

    /**
     * Constants are JVM-wide singletons, so this changes what create matches and what Jackson
     * writes for every user.
     */
    public void setType(String type) {
        this.type = type;
    }

    public String getClazz() {
        return clazz;
    }

    public void setClazz(String clazz) {
        this.clazz = clazz;
    }
}
