/*
 * Engine contract: configure, run, and post a tag with color and mode.
 */
package com.velreto.rcs.equipment.electronic.tag;

public interface TagEngine {

    void config();

    void run();

    void post(String slotNo, String chuteGroupNo, String tag, int color, int mode);
}
