/*
 * Provides a ServerEndpointExporter bean, which registers @ServerEndpoint classes with the
 * container's WebSocket support.
 */
package com.velreto.rcs.framework.websocket;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.socket.server.standard.ServerEndpointExporter;

/**
 * Websocket 配置：在内嵌容器中注册 @ServerEndpoint 端点
 */
@Configuration
public class WebSocketConfig {

    @Bean
    public ServerEndpointExporter serverEndpointExporter() {
        return new ServerEndpointExporter();
    }
}
