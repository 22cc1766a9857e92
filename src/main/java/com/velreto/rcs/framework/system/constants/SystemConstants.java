/*
 * Holds a shared string key naming the system error message code.
 */
package com.velreto.rcs.framework.system.constants;

public class SystemConstants {

    public static final String SYSTEM_ERROR_MESSAGE_CODE = "system_error_message_code";
}
