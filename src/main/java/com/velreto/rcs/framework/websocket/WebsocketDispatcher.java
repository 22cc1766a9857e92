/*
 * Receives each decoded workstation message with its raw JSON and the session that sent it.
 */
package com.velreto.rcs.framework.websocket;

import com.fasterxml.jackson.databind.JsonNode;

import javax.websocket.Session;

public interface WebsocketDispatcher {

    void on(WebsocketMessage message, JsonNode data, Session session);
}
