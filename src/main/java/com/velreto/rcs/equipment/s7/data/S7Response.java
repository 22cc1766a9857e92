/*
 * Maps S7 communication outcomes to numeric ids and messages, with Jackson writing each constant
 * as its id and reading an id back through a linear search of the constants.
 */
package com.velreto.rcs.equipment.s7.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * S7响应
 */
public enum  S7Response {
    ERROR_TCP_CONNECTION_FAILED(1, "error tcp connection failed"),
    ERROR_TCP_DATA_SEND(2, "error tcp data send"),
    ERROR_TCP_DATA_RECV(3, "error_tcp_data_receive"),
    ERROR_TCP_DATA_RECV_TIME_OUT(4, "error tcp data receive time out"),
    ERROR_TCP_CONNECTION_RESET(5, "error tcp connection reset"),
    ERROR_ISO_INVALID_PDU(6, "error iso invalid pdu"),
    ERROR_ISO_CONNECTION_FAILED(7, "error iso connection failed"),
    ERROR_ISO_NEGOTIATING_PDU(8, "error iso negotiating pdu"),
    ERROR_S7_INVALID_PDU(9, "error s7 invalid pdu"),
    ERROR_S7_DATA_READ(10, "error s7 data read"),
    ERROR_S7_Data_Write(11, "error s7 data write"),
    ERROR_S7_BUFFER_TOO_SMALL(12, "error s7 buffer too small"),
    ERROR_S7_FUNCTION_ERROR(13, "error s7 function error"),
    ERROR_S7_INVALID_PARAMS(14, "error s7 invalid params"),
    /**
     * SUCCESS takes id 0 and the errors take 1 to 14, so declaration order has no effect on
     * lookup.
     */
    SUCCESS(0, "success");

    private Integer id;

    private String message;

    S7Response(Integer id, String message) {
        this.id = id;
        this.message = message;
    }

    @JsonCreator
    public static S7Response create(Integer id) {
        for (S7Response item : values()) {
            // A null id throws NullPointerException here because id is the receiver of equals.
            if (id.equals(item.getId())) {
                return item;
            }
        }
        // An unmatched id, such as 15, yields null rather than an exception.
        return null;
    }

    @JsonValue
    public Integer getId() {
        return id;
    }

    /**
     * Each constant is a single shared instance, so a new id changes both create matching and JSON
     * output everywhere.
     */
    public void setId(Integer id) {
        this.id = id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
