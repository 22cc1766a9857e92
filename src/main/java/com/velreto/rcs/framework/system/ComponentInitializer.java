package com.velreto.rcs.framework.system;

/**
 * One startup step run by SystemInitializer in ascending priority order; returning false or
 * throwing stops startup.
 */
public interface ComponentInitializer {

    Integer getPriority();

    String getCaption();

    boolean initialization();

}
