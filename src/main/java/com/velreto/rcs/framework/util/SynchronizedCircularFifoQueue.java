/*
 * Guards a fixed-capacity FIFO ring buffer with one reentrant lock so each operation runs alone.
 * When the buffer is full, CircularFifoQueue drops the oldest element to make room for an add.
 * Null items are ignored on enqueue, remove and contains.
 */
package com.velreto.rcs.framework.util;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.collections4.queue.CircularFifoQueue;

public class SynchronizedCircularFifoQueue<T> {

    private final CircularFifoQueue<T> queue;
    private final Lock lock;

    /**
     * CircularFifoQueue rejects a capacity of zero or less.
     */
    public SynchronizedCircularFifoQueue(int capacity) {
        this.queue = new CircularFifoQueue<>(capacity);
        this.lock = new ReentrantLock();
    }

    public void enqueue(T item) {
        if (item == null) {
            return;
        }
        lock.lock();
        try {
            queue.add(item);
        } finally {
            lock.unlock();
        }
    }

    public void remove(T item) {
        if (item == null) {
            return;
        }
        lock.lock();
        try {
            // Removes every equal element; any exception from the buffer is swallowed and the
            // queue is left as it stands.
            queue.removeIf(item::equals);
        } catch (Exception e) {
            // ignore
        } finally {
            lock.unlock();
        }
    }

    public T dequeue() {
        lock.lock();
        try {
            // poll returns null when the queue is empty.
            return queue.poll();
        } finally {
            lock.unlock();
        }
    }

    public boolean contains(T target) {
        if (target != null) {
            lock.lock();
            try {
                return queue.contains(target);
            } finally {
                lock.unlock();
            }
        }
        return false;
    }

    public void printQueue() {
        lock.lock();
        try {
            System.out.println(queue);
        } finally {
            lock.unlock();
        }
    }

}
