/*
 * Contract for handling a signal given its source IP, label and eigenvalue.
 */
package com.velreto.rcs.equipment.electronic.tag;

public interface ElTagSignalHandler {

    void process(String ip, String label, String eigenvalue);
}
