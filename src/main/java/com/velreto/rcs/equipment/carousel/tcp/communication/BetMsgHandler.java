/*
 * Handles BET messages. It refreshes the timestamp of the ClientEngine stored under the message's
 * channel id, then picks a response by command. A command equal to the configured het key gets a
 * bare acknowledgement. Any other command gets a response marked both acknowledged and useful.
 */
package com.velreto.rcs.equipment.carousel.tcp.communication;

import com.fasterxml.jackson.databind.JsonNode;
import com.velreto.rcs.equipment.carousel.tcp.TcpServerEngine;
import com.velreto.rcs.equipment.carousel.tcp.data.ResponseCommunication;

import io.netty.channel.Channel;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

@Slf4j
@Component("betMsgHandler")
public class BetMsgHandler implements CommunicationMessageHandler {
    @Override
    public ResponseCommunication deal(TcpServerEngine tcpServerEngine, JsonNode jsonNode, Channel channel) {
        String channelId = jsonNode.get(tcpServerEngine.getConfig().getHeaderConfig().getChannelIdPath()).asText();
        String cmd = jsonNode.get(tcpServerEngine.getConfig().getHeaderConfig().getCmdPath()).asText();
        // An unregistered channel id is only logged. The command check below still runs, so such a
        // sender still gets a response.
        if (tcpServerEngine.clientMapGet().get(channelId) != null) {
            tcpServerEngine.clientMapGet().get(channelId).updateTimeStamp();
        } else {
            log.error("未注册channeId:{}", channelId);
        }
        // For example, if the het key is "K" and cmd is "K", AckMsg gives ackResult true and
        // commMsgResult false.
        if (cmd.equals(tcpServerEngine.getConfig().getCommunicationInfo().getHet().getKey())) {
            return ResponseCommunication.AckMsg();
        }
        return ResponseCommunication.commMsg();
    }

    @Override
    public CommunicationType getType() {
        return CommunicationType.BET;
    }
}
