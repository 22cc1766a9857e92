/*
 * Message types, each tied to a string code: REG "1", ACK "2", BET "3".
 */
package com.velreto.rcs.equipment.carousel.tcp.communication;

public enum CommunicationType {
    REG("1"), ACK("2"), BET("3");
    String type;

    CommunicationType(String str) {
        this.type = str;
    }

    /**
     * Searches values() in order for the constant whose code equals str and returns null when none
     * matches. A null str throws.
     */
    public CommunicationType get(String str) {
        CommunicationType[] types = CommunicationType.values();
        for (CommunicationType type : types) {
            if (str.equals(type.type)) {
                return type;
            }
        }
        return null;
    }

    public String getStr() {
        return type;
    }
}
