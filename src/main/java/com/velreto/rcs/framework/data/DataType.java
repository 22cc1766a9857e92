/*
 * Enum of value types, each serialised by Jackson as its lowercase name, for example Long as
 * "long", and parsed back by create.
 */
package com.velreto.rcs.framework.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum DataType {

    String("string"),
    Integer("integer"),
    Number("number"),
    Boolean("boolean"),
    Object("object"),
    Array("array"),
    Long("long");


    @JsonCreator
    public static DataType create(String type) {
        // An exact, case-sensitive match, so "String" or "LONG" return null rather than a
        // constant. Null input throws NullPointerException.
        for (DataType item : DataType.values()) {
            if (type.equals(item.getType())) {
                return item;
            }
        }
        return null;
    }

    private String type;

    DataType(String type) {
        this.type = type;
    }

    @JsonValue
    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

}
