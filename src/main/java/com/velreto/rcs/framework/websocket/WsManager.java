/*
 * Keeps a registry of open websocket sessions keyed by workstation number, plus a reverse map from
 * session id to Workstation, and pushes text to one workstation or broadcasts it to all of them.
 * connected registers a session and closes any earlier one for the same number; remove later
 * unregisters by session id without disturbing a newer connection. The send overloads either take
 * a ready string or serialize a WebsocketMessage with the shared MAPPER. Every write locks on the
 * Session object, so concurrent senders never interleave frames on one connection. A bounded deque
 * of connection-history records is kept on the side for listing.
 */
package com.velreto.rcs.framework.websocket;

import cn.hutool.core.lang.id.NanoId;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.std.NumberDeserializers;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import com.google.common.base.CaseFormat;
import com.velreto.rcs.framework.system.Helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;

import javax.websocket.Session;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WsManager {
    private static final Logger log = LoggerFactory.getLogger(WsManager.class);

    /**
     * Configured by the static block below, so it writes no nulls, ignores unknown JSON fields,
     * and reads and writes Long values as described there.
     */
    public static final ObjectMapper MAPPER = Helper.getObjectMapper();

    static {
        MAPPER.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        SimpleModule simpleModule = new SimpleModule();
        // Long values are written as JSON strings, so 12345678901234567 becomes
        // "12345678901234567" and keeps every digit in clients that hold numbers as doubles.
        simpleModule.addSerializer(Long.class, ToStringSerializer.instance);
        simpleModule.addSerializer(long.class, ToStringSerializer.instance);
        // if ('' or ' ') set null or 0
        simpleModule.addDeserializer(Long.class, new NumberDeserializers.LongDeserializer(Long.class, null));
        simpleModule.addDeserializer(long.class, new NumberDeserializers.LongDeserializer(long.class, 0L));
        MAPPER.registerModule(simpleModule);
    }

    /**
     * workstationNo -> Session
     */
    private static final Map<String, Session> SESSIONS = new ConcurrentHashMap<>();

    /**
     * 连接历史队列
     */
    private static final LinkedBlockingDeque<WebsocketConnectionHistoryDto> CONNECTION_HISTORY = new LinkedBlockingDeque<>(200);

    /**
     * sessionId -> Workstation
     */
    private static final Map<String, Workstation> SESSION_WORKSTATION = new ConcurrentHashMap<>();

    /**
     * 发送消息
     * @param workstationNo 若workstationNo为空，以广播方式发送信息；否则根据指定的workstationNo发送信息
     */
    public static void send(String workstationNo, String msg) {
        // The outer catch only logs. In broadcast each session has its own catch, so the loop goes
        // on after a failed write. In unicast a write error ends here.
        try {
            if (StringUtils.isBlank(workstationNo)) {
                for (Session session : SESSIONS.values()) {
                    // 同一会话的写入需串行；单个会话失败不影响其他工作站
                    synchronized (session) {
                        try {
                            if (session.isOpen()) {
                                session.getBasicRemote().sendText(msg);
                            }
                        } catch (Exception exception) {
                            logError(exception);
                        }
                    }
                }
            } else {
                // Unicast: an unknown number logs and sends nothing, and a registered but closed
                // session is skipped silently.
                Session session = SESSIONS.get(workstationNo);
                if (session != null) {
                    synchronized (session) {
                        if (session.isOpen()) {
                            session.getBasicRemote().sendText(msg);
                        }
                    }
                } else {
                    log.error("工作站离线，消息发送失败！消息: {} 工作站:[{}]", msg, workstationNo);
                }
            }
        } catch (Exception exception) {
            logError(exception);
        }
    }

    /**
     * Fills in missing fields on the caller's message object before serializing. A blank requestId
     * gets an 8-character NanoId. A blank type is derived from the payload's class name, so the
     * payload must be non-null in that case.
     */
    public static void send(WebsocketMessage message) {
        if (message == null) {
            return;
        }
        String workstationNo = message.getWorkstationNo();
        if (StringUtils.isBlank(message.getRequestId())) {
            message.setRequestId(NanoId.randomNanoId(8));
        }
        if (StringUtils.isBlank(message.getType())) {
            // Example: payload class AsyncTaskResult gives ASYNC_TASK_RESULT, then TASK_RESULT.
            // ASYNC_ is stripped before SYNC_; the reverse order would leave "A" behind, as in
            // ATASK_RESULT. Both replaces remove every occurrence, not only a leading one.
            message.setType(CaseFormat.UPPER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, message.getPayload().getClass().getSimpleName())
                .replace("ASYNC_", "").replace("SYNC_", ""));
        }

        // Serialized once, so every recipient gets the same string. If serialization fails, the
        // method returns before any session is touched.
        String msg;
        try {
            msg = MAPPER.writeValueAsString(message);
        } catch (Exception exception) {
            log.error("系统错误，序列化消息失败！消息: {} ", exception.getMessage());
            return;
        }

        try {
            if (StringUtils.isBlank(workstationNo)) {
                Set<String> keys = SESSIONS.keySet();
                for (String key : keys) {
                    // Looked up again because the concurrent map can drop a key between keySet
                    // iteration and this get; a vanished session is skipped with a warning.
                    Session session = SESSIONS.get(key);
                    if (session == null) {
                        log.warn("工作站离线，广播消息发送失败！消息: {} 工作站:[{}]", message.getPayload(), workstationNo);
                        continue;
                    }
                    synchronized (session) {
                        // 单个会话失败不影响其他工作站
                        try {
                            if (session.isOpen()) {
                                session.getBasicRemote().sendText(msg);
                            }
                        } catch (Exception exception) {
                            logError(exception);
                        }
                    }
                }
            } else {
                Session session = SESSIONS.get(workstationNo);
                if (session == null) {
                    log.warn("工作站离线，单播消息发送失败！消息: {} 工作站:[{}]", message.getPayload(), workstationNo);
                } else {
                    synchronized (session) {
                        if (session.isOpen()) {
                            session.getBasicRemote().sendText(msg);
                        }
                    }

                }
            }
        } catch (Exception exception) {
            logError(exception);
        }
    }

    /**
     * Returns null for a session that was never registered or has already been removed.
     */
    public static Workstation get(Session session) {
        return SESSION_WORKSTATION.get(session.getId());
    }

    /**
     * Closing the old session happens before the new one is stored. The old session's id stays in
     * SESSION_WORKSTATION until remove is called with that id.
     */
    static void connected(String workstationNo, Session session) {
        Workstation workstation = new Workstation(workstationNo);
        Session pre = SESSIONS.get(workstation.get());
        if (pre != null) {
            // 关闭旧的连接
            try {
                pre.close();
            } catch (Exception exception) {
                log.error("关闭旧 session 异常", exception);
            }
        }
        SESSIONS.put(workstation.get(), session);
        SESSION_WORKSTATION.put(session.getId(), workstation);
    }

    /**
     * Always drops the session-id entry. The two-argument SESSIONS.remove deletes only if the map
     * still holds this exact session. Example: W1 reconnects as session B, then A's removal runs;
     * SESSIONS holds B, the ids differ, and B stays registered.
     */
    protected static void remove(String sessionId) {
        Workstation workstation = SESSION_WORKSTATION.remove(sessionId);
        if(workstation != null) {
            Session session = SESSIONS.get(workstation.get());
            // 工作站已由新连接注册时，旧连接关闭不得移除新连接
            if (session != null && sessionId.equals(session.getId()) && SESSIONS.remove(workstation.get(), session) && session.isOpen()) {
                try {
                    session.close();
                } catch (Exception e) {
                    log.warn("WebSocket session 关闭异常", e);
                }
            }
        }
    }

    /**
     * offer returns false once the deque holds 200 entries. poll then drops the head, which is the
     * oldest record, and the loop retries in case another thread filled the freed slot.
     */
    public static void connectHistory(WebsocketConnectionHistoryDto websocketConnectionHistoryDto) {
        // 队列满时丢弃最早的记录
        while (!CONNECTION_HISTORY.offer(websocketConnectionHistoryDto)) {
            CONNECTION_HISTORY.poll();
        }
    }

    /**
     * Returns a copy, oldest first, so callers can iterate while new records are added.
     */
    public static List<WebsocketConnectionHistoryDto> listConnectHistory() {
        return new ArrayList<>(CONNECTION_HISTORY);
    }

    /**
     * websocket 连接对应的工作站
     */
    @Getter
    @EqualsAndHashCode
    @ToString
    public static class Workstation {
        /**
         * Lombok builds equals, hashCode and toString from this one field, so two Workstation
         * objects with the same number compare equal. get() returns the same value as the
         * generated getter.
         */
        private final String workstationNo;
        Workstation(String workstation) {
            this.workstationNo = workstation;
        }
        public String get() {
            return this.workstationNo;
        }
    }

    /**
     * Logs only the exception message, without a stack trace.
     */
    private static void logError(Exception exception) {
        log.error("系统错误，写消息失败！消息: {}", exception.getMessage());
    }

}
