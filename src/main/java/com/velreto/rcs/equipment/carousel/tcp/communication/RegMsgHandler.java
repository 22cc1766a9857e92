/*
 * Registers a client. It reads the channel id from the JSON header path, replaces any ClientEngine
 * already stored under that id in the server's client map, starts the new engine with create and
 * answers with an acknowledgement.
 */
package com.velreto.rcs.equipment.carousel.tcp.communication;

import com.fasterxml.jackson.databind.JsonNode;
import com.velreto.rcs.equipment.carousel.tcp.ClientEngine;
import com.velreto.rcs.equipment.carousel.tcp.TcpServerEngine;
import com.velreto.rcs.equipment.carousel.tcp.data.ResponseCommunication;

import io.netty.channel.Channel;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

@Slf4j
@Component("regMsgHandler")
public class RegMsgHandler implements CommunicationMessageHandler {


    @Override
    public ResponseCommunication deal(TcpServerEngine tcpServerEngine, JsonNode jsonNode, Channel channel) {
        String channelId = jsonNode.get(tcpServerEngine.getConfig().getHeaderConfig().getChannelIdPath()).asText();
        // When the id is already registered, the old engine's scheduled executor is shut down
        // before its map entry is overwritten.
        if (tcpServerEngine.clientMapGet().get(channelId) != null) {
            tcpServerEngine.clientMapGet().get(channelId).shutDownScheduledExecutor();
        }
        tcpServerEngine.clientMapGet().put(channelId, new ClientEngine(channel, tcpServerEngine));
        // create runs only after put, so the new engine is already in the map when it starts.
        tcpServerEngine.clientMapGet().get(channelId).create();
        log.info("create watch dog id is {}", channelId);
        return ResponseCommunication.AckMsg();

    }

    @Override
    public CommunicationType getType() {
        return CommunicationType.REG;
    }
}
