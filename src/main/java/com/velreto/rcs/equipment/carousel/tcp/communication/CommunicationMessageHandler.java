/*
 * Contract for the per-type message handlers. deal turns one parsed JSON message received on a
 * Netty channel into a ResponseCommunication, and getType names the CommunicationType the handler
 * serves.
 */
package com.velreto.rcs.equipment.carousel.tcp.communication;

import com.fasterxml.jackson.databind.JsonNode;
import com.velreto.rcs.equipment.carousel.tcp.TcpServerEngine;
import com.velreto.rcs.equipment.carousel.tcp.data.ResponseCommunication;

import io.netty.channel.Channel;

public interface CommunicationMessageHandler {

    ResponseCommunication deal(TcpServerEngine tcpServerEngine, JsonNode jsonNode, Channel channel);

    CommunicationType getType();
}
