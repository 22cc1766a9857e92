/*
 * Holds the fixed settings of one TCP server: address and port, delimiter, event and action byte
 * schemas, an event dispatch table, communication settings and the header layout. HeaderConfig
 * keeps cmdPath and channelIdPath as strings, the same accessor names the message handlers use to
 * pick JSON fields.
 */
package com.velreto.rcs.equipment.carousel.tcp.data;

import java.util.Map;

import lombok.Data;

@Data
public class TcpServerFixedConfiguration {
    private String no;
    private String stereotypeNo;
    private String host;
    private Integer port;
    private Integer plcNo;
    private String delimiter;
    private Map<String, DataSchemaItemByteFixed> events;
    private Map<String, DataSchemaItemByteFixed> actions;
    private EventsDispatch eventsDispatch;
    private CommunicationInfo communicationInfo;
    private HeaderConfig headerConfig;

    @Data
    public static class HeaderConfig {
        private String cmdPath;
        private String channelIdPath;
        private Integer length;
        private Integer index;
        private DataSchemaItemByteFixed dataSchemaItemByteFixed;
    }

    @Data
    public static class EventsDispatch {
        private String cmdPath;
        private Map<String, String> eventsNames;
    }


}
