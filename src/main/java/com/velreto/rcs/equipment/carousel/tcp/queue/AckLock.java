/*
 * Wait point for a single message. The sender calls lock, then await with a timeout, then unlock.
 * The thread that gets the matching ACK calls lock, signal, then unlock. Condition requires both
 * to hold the lock.
 */
package com.velreto.rcs.equipment.carousel.tcp.queue;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Ack锁：发送方等待，收到ACK时唤醒
 */
public class AckLock {

    /**
     * 消息ID
     */
    private final String lockId;

    private final Lock lock = new ReentrantLock();

    private final Condition condition = lock.newCondition();

    public AckLock(String lockId) {
        this.lockId = lockId;
    }

    public Lock getLock() {
        return lock;
    }

    public void lock() {
        lock.lock();
    }

    public void unlock() {
        lock.unlock();
    }

    public void signal() {
        // Wakes a single waiting thread only, so each AckLock suits one sender.
        condition.signal();
    }

    /**
     * 等待ACK，超时返回false
     */
    public boolean await(long time, TimeUnit unit) throws InterruptedException {
        // Releases the lock while waiting and takes it back before returning, so the caller must
        // still call unlock afterwards.
        return condition.await(time, unit);
    }
}
