/*
 * Result that a message handler returns, as two flags: whether the message is acknowledged and
 * whether it carries useful content. The factories cover three combinations: commMsg sets both
 * true, AckMsg sets only the acknowledgement and unAckMsg sets both false.
 */
package com.velreto.rcs.equipment.carousel.tcp.data;

import lombok.Data;

@Data
public class ResponseCommunication {

    /**
     * 是否是确认
     */
    private Boolean ackResult;
    /**
     * 是否有用信息
     */
    private Boolean commMsgResult;


    public static ResponseCommunication commMsg() {
        ResponseCommunication responseCommunication = new ResponseCommunication();
        responseCommunication.setCommMsgResult(true);
        responseCommunication.setAckResult(true);
        return responseCommunication;
    }


    public static ResponseCommunication unAckMsg() {
        ResponseCommunication responseCommunication = new ResponseCommunication();
        responseCommunication.setCommMsgResult(false);
        responseCommunication.setAckResult(false);
        return responseCommunication;
    }

    public static ResponseCommunication AckMsg() {
        ResponseCommunication responseCommunication = new ResponseCommunication();
        responseCommunication.setCommMsgResult(false);
        responseCommunication.setAckResult(true);
        return responseCommunication;
    }

}
