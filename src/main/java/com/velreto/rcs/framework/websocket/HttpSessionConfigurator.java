/*
 * Copies the HTTP session seen during a WebSocket handshake into the endpoint's user properties,
 * keyed by the HttpSession class name, where the endpoint reads it.
 */
package com.velreto.rcs.framework.websocket;

import javax.servlet.http.HttpSession;
import javax.websocket.HandshakeResponse;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpointConfig;

/**
 * 握手时把 HttpSession 放入 Websocket 的用户属性，供 onOpen 读取 user_ip
 */
public class HttpSessionConfigurator extends ServerEndpointConfig.Configurator {

    @Override
    public void modifyHandshake(ServerEndpointConfig sec, HandshakeRequest request, HandshakeResponse response) {
        // getHttpSession returns Object, hence the cast.
        HttpSession httpSession = (HttpSession) request.getHttpSession();
        sec.getUserProperties().put(HttpSession.class.getName(), httpSession);
    }
}
