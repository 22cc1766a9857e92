/*
 * Answers workstation heartbeats arriving over the websocket: a PING gets a PONG sent to the same
 * workstation, with the request id echoed as the response id so the sender can match the reply.
 */
package com.velreto.rcs.domain.workstation.websocket;

import com.fasterxml.jackson.databind.JsonNode;
import com.velreto.rcs.framework.websocket.WebsocketDispatcher;
import com.velreto.rcs.framework.websocket.WebsocketMessage;
import com.velreto.rcs.framework.websocket.WsManager;

import javax.websocket.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class WorkstationMessageDispatcher implements WebsocketDispatcher {

	private static final Logger log = LoggerFactory.getLogger(WorkstationMessageDispatcher.class);

	@Override
	public void on(WebsocketMessage message, JsonNode node, Session session) {
		String workstationNo = message.getWorkstationNo();
		String requestId = message.getRequestId();
		try {
			// Any type other than PING gets no reply. If handling fails, a reply echoing the
			// original type with result false is sent instead and the error is logged.
			if(message.getType().equals("PING")) {
				WsManager.send(WebsocketMessage.builder().workstationNo(workstationNo).responseId(requestId).type(
						"PONG").build());
			}
		} catch (Exception e) {
			WsManager.send(WebsocketMessage.builder().workstationNo(workstationNo).responseId(requestId)
					.type(message.getType()).result(false).msg("工作站心跳处理-异常").build());
			log.error("工作站Websocket心跳处理异常！错误 ",e);
		}
	}
}
