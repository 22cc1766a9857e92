/*
 * Handles ACK messages. It reads the message id from the JSON field named by the configured ack
 * path, looks up the matching AckLock from AckManager and signals it so that a thread waiting on
 * that lock can go on. An unknown id is only logged.
 */
package com.velreto.rcs.equipment.carousel.tcp.communication;

import com.fasterxml.jackson.databind.JsonNode;
import com.velreto.rcs.equipment.carousel.tcp.TcpServerEngine;
import com.velreto.rcs.equipment.carousel.tcp.data.ResponseCommunication;
import com.velreto.rcs.equipment.carousel.tcp.queue.AckLock;
import com.velreto.rcs.equipment.carousel.tcp.queue.AckManager;

import io.netty.channel.Channel;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

@Slf4j
@Component("ackMsgHandler")
public class AckMsgHandler implements CommunicationMessageHandler {
    @Override
    public ResponseCommunication deal(TcpServerEngine tcpServerEngine, JsonNode jsonNode, Channel channel) {
        String lockId = jsonNode.get(tcpServerEngine.getConfig().getCommunicationInfo().getAck().getUniqueEncodePath()).asText();
        // The second argument to getLock is false. A null result means no lock is registered for
        // this id, so the id is only logged.
        AckLock lock = AckManager.getLock(lockId, false);
        if (lock == null) {
            log.error("木马通信 消息不存在! 消息ID：{}", lockId);
        } else {
            // signal is called while the lock is held. unlock sits in finally so that the lock is
            // released even if signal throws.
            lock.lock();
            try {
                lock.signal();
            } finally {
                lock.unlock();
            }
        }
        // Returns both flags false whether or not a lock was found.
        return ResponseCommunication.unAckMsg();
    }

    @Override
    public CommunicationType getType() {
        return CommunicationType.ACK;
    }
}
