/*
 * Accepts websocket connections from workstations at a path that carries the workstation number.
 * Each session is registered with WsManager on open and dropped by session id on close. Incoming
 * text goes to a 20-thread pool, where it is parsed as JSON, tagged with the workstation found for
 * the session and passed to the WebsocketDispatcher bean. Errors are only logged.
 */
package com.velreto.rcs.framework.websocket;

import com.fasterxml.jackson.databind.JsonNode;
import com.velreto.rcs.framework.system.ApplicationContextHolder;
import com.velreto.rcs.framework.system.Helper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.servlet.http.HttpSession;
import javax.websocket.EndpointConfig;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.PathParam;
import javax.websocket.server.ServerEndpoint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.RestController;

/**
 * 工作站的Websocket连接
 */
@ServerEndpoint(value = "/connector/workstation/ws/{workstationNo}", configurator = HttpSessionConfigurator.class)
@RestController
@Component
public class WorkstationWebSocketEndpoint {
    private static final Logger log = LoggerFactory.getLogger(WorkstationWebSocketEndpoint.class);
    /**
     * Shared by all endpoint instances, so at most 20 messages are processed at once and the rest
     * wait in the pool's queue; messages from one session can finish out of order.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(20);

    @OnOpen
    public void onOpen(Session session, EndpointConfig config, @PathParam("workstationNo") String workstationNo) {
        HttpSession httpSession = (HttpSession) config.getUserProperties().get(HttpSession.class.getName());
        // The client IP stored on the HTTP session under user_ip is used only for the log line.
        String ip = (String) httpSession.getAttribute("user_ip");
        WsManager.connected(workstationNo, session);
        log.info("[{}][{}] connected to server !", workstationNo, ip);
    }

    @OnMessage
    public void onMessage(String message, Session session) {
        executor.submit(() -> {
            try {
                WebsocketDispatcher websocketDispatcher = ApplicationContextHolder.getBean(WebsocketDispatcher.class);
                JsonNode node = Helper.getObjectMapper().readTree(message);
                // 获取工作站的编号
                WsManager.Workstation workstation = WsManager.get(session);
                // A message without type or requestId makes node.get return null, and the
                // resulting exception is caught and logged.
                websocketDispatcher.on(WebsocketMessage.builder()
                        .workstationNo(workstation.getWorkstationNo())
                        .type(node.get("type").asText())
                        .requestId(node.get("requestId").asText())
                        .build(), node, session);
            } catch (Exception exception) {
                log.error("工作站Websocket接收消息处理消息失败！消息: {} ", exception.getMessage());
            }
        });
    }

    @OnError
    public void onError(Session session, Throwable error) {
        log.error("工作站Websocket发生错误!{}", String.valueOf(error));
    }

    @OnClose
    public void onClose(Session session, @PathParam("workstationNo") String workstationNo) {
        WsManager.remove(session.getId());
    }

}
