/*
 * Keeps one process-wide registry of AckLock objects keyed by a string id, shared through static
 * methods. Both methods are synchronized on the class, so a lookup-then-create in getLock and an
 * unlock-then-remove in removeLock cannot interleave.
 */
package com.velreto.rcs.equipment.carousel.tcp.queue;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * Ack回调管理器
 */
public class AckManager {

    private static final ConcurrentHashMap<String, AckLock> locks = new ConcurrentHashMap<>();


    /**
     * 获取AckLock，如果不存在，并且createIfNotExists为true，则创建一个新的AckLock
     */
    public static synchronized AckLock getLock(String lockId, boolean createIfNotExists) {
        AckLock lock = locks.get(lockId);
        if (lock == null && createIfNotExists) {
            lock = new AckLock(lockId);
            locks.put(lockId, lock);
        }
        return lock;
    }

    public static synchronized void removeLock(String uuid){
        if(StringUtils.isNotBlank(uuid)){
            AckLock lock = locks.get(uuid);
            if (lock != null){
                try {
                    // Any exception from unlocking is swallowed, so the entry is still removed on
                    // the next step.
                    lock.getLock().unlock();
                } catch (Exception ignored) {
                }
            }
            locks.remove(uuid);
        }
    }
}
