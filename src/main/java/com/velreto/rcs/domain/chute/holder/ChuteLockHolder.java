/*
 * Keeps one process-wide map from chute id to a read-write lock: putChuteLock registers or
 * replaces the lock for an id, and getChuteLock returns null for any id never registered.
 */
package com.velreto.rcs.domain.chute.holder;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ChuteLockHolder {

  private static final Map<Long, ReentrantReadWriteLock> chuteLockMap = new HashMap<>();

  public static ReentrantReadWriteLock getChuteLock(Long chuteId) {
    return chuteLockMap.get(chuteId);
  }

  public static void putChuteLock(Long chuteId, ReentrantReadWriteLock chuteLock) {
    chuteLockMap.put(chuteId, chuteLock);
  }
}
