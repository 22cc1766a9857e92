/*
 * Pools Moka7 S7Client connections to one PLC in three blocking queues: one index reader, a set of
 * content readers and a set of content writers, each filled at construction. Callers take a
 * connection, use it and put it back; readDB and writeDB do the put in a finally block so the
 * connection returns even on an exception. Each S7Connection wraps one client, retries its connect
 * with growing sleeps, and reconnects and retries once when a read or write fails.
 */
package com.velreto.rcs.equipment.s7;

import com.sourceforge.snap7.moka7.S7Client;
import com.velreto.rcs.equipment.s7.data.S7Response;

import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class S7ConnectionManager {
    private static final Logger log = LoggerFactory.getLogger(S7ConnectionManager.class);
    /**
     * Queue capacities equal the pool sizes, so putting back a connection that was taken never
     * waits.
     */
    private final ArrayBlockingQueue<S7Connection> INDEX_READERS;
    private final ArrayBlockingQueue<S7Connection> CONTENT_READERS;
    private final ArrayBlockingQueue<S7Connection> CONTENT_WRITERS;

    private final String endpoint;
    private final Integer rack;
    private final Integer slot;
    private final Integer maxContentReaders;
    private final Integer maxContentWriters;

    public S7ConnectionManager(String endpoint, Integer rack, Integer slot, Integer maxContentReaders, Integer maxContentWriters) {
        this.endpoint = endpoint;
        this.rack = rack;
        this.slot = slot;
        this.maxContentReaders = maxContentReaders;
        this.maxContentWriters = maxContentWriters;
        this.INDEX_READERS = new ArrayBlockingQueue<>(1);
        this.CONTENT_WRITERS = new ArrayBlockingQueue<>(maxContentWriters);
        this.CONTENT_READERS = new ArrayBlockingQueue<>(maxContentReaders);
        // Connects every pooled link before returning, so construction can block for as long as
        // connecting keeps failing.
        this.setup();
    }

    /**
     * Blocks until the index reader is free; if the waiting thread is interrupted it logs and
     * returns null, which callers must check.
     */
    public S7Connection takeIR() {
        try {
            return this.INDEX_READERS.take();
        } catch (InterruptedException e) {
            log.error("error occurs when take item from index readers queue!" + e.getMessage());
            return null;
        }
    }


    public S7Connection takeCR() {
        try {
            return this.CONTENT_READERS.take();
        } catch (InterruptedException e) {
            log.error("error occurs when take item from content readers queue!" + e.getMessage());
            return null;
        }
    }

    /**
     * Same contract as takeIR, for the writer pool.
     */
    public S7Connection takeCW() {
        try {
            return this.CONTENT_WRITERS.take();
        } catch (InterruptedException e) {
            log.error("error occurs when take item from content writers queue!" + e.getMessage());
            return null;
        }
    }


    /**
     * An interrupt while waiting is logged and the connection is not queued again.
     */
    public void putIR(S7Connection connection) {
        try {
            this.INDEX_READERS.put(connection);
        } catch (InterruptedException e) {
            log.error("error occurs when put item to index readers queue!" + e.getMessage());
        }

    }


    public void putCR(S7Connection connection) {
        try {
            this.CONTENT_READERS.put(connection);
        } catch (InterruptedException e) {
            log.error("error occurs when put item to content readers queue!" + e.getMessage());
        }

    }

    public void putCW(S7Connection connection) {
        try {
            this.CONTENT_WRITERS.put(connection);
        } catch (InterruptedException e) {
            log.error("error occurs when put item to content writers queue!" + e.getMessage());
        }
    }

    private void setup() {
        this.createAndOffer("IndexReader", 1, this.INDEX_READERS);
        this.createAndOffer("ContentReader", this.maxContentReaders, this.CONTENT_READERS);
        this.createAndOffer("ContentWriter", this.maxContentWriters, this.CONTENT_WRITERS);
    }

    /**
     * Reads through the shared index reader, so it waits behind any poll holding it; amount bytes
     * are read into data.
     */
    public boolean readDB(int dbNumber, int start, int amount, byte[] data) {
        S7Connection ir = takeIR();
        if (ir==null) {
            log.error("no available connection for index read!");
            return false;
        }
        try {
            return  ir.read(0x84, dbNumber, start, amount, data);
        } finally {
            putIR(ir);
        }
    }

    public boolean writeDB(int dbNumber, int start, int amount, byte[] data) {
        S7Connection cw = takeCW();

        if (cw==null) {
            log.error("no available connection for content write!");
            return false;
        }

        try {
            return  cw.write(0x84, dbNumber, start, amount, data);
        } finally {
            putCW(cw);
        }
    }

    /**
     * Only connections that report connected are queued; one that failed is dropped, leaving fewer
     * connections to share.
     */
    private void createAndOffer(String prefix, Integer max, Queue<S7Connection> queue) {

        for(int i = 0; i < max; ++i) {
            S7Connection connection = new S7Connection(prefix + "-" + i, this.endpoint, this.rack, this.slot);
            if (connection.isConnected()) {
                queue.offer(connection);
            }
        }

    }

    @Data
    static class S7Connection {
        private final String APPENDER;
        private String id;
        private String endpoint;
        private Integer rack;
        private Integer slot;
        private S7Client client;

        /**
         * Uses rack 0 and slot 0 and connects at once.
         */
        public S7Connection(String id, String endpoint) {
            this.id = id;
            this.endpoint = endpoint;
            this.rack = 0;
            this.slot = 0;
            this.APPENDER = " id: " + id + " endpoint: " + endpoint + " rack: " + this.rack + " slot: " + this.slot;
            this.connect();
        }

        public S7Connection(String id, String endpoint, Integer rack, Integer slot) {
            this.id = id;
            this.endpoint = endpoint;
            this.rack = rack;
            this.slot = slot;
            this.APPENDER = " id: " + id + " endpoint: " + endpoint + " rack: " + this.rack + " slot: " + this.slot;
            this.connect();
        }

        /**
         * Synchronized so two threads reconnecting the same link do not both dial; the client is
         * made once and reused.
         */
        public synchronized boolean connect() {
            if (this.client == null) {
                this.client = new S7Client();
            }

            if (!this.client.Connected) {

                try {
                    // 以递增的间隔重试,直到连接成功
                    boolean connecting=true;
                    // Each round tries four times, sleeping 50, 500, 5000 and 50000 ms after the
                    // misses, about 55.5 s per round; the outer loop starts another round with no
                    // limit, so only success or an exception ends it.
                    while (connecting) {
                        for (int i = 0; i < 4; i++) {
                            this.client.ConnectTo(this.endpoint, this.rack, this.slot);
                            if (this.client.Connected) {
                                connecting = false;
                                break;
                            }
                            Thread.sleep((long) (50 * Math.pow(10,i)));
                        }
                    }
                } catch (Exception e) {
                    log.error("error occurs when connect to plc!" + this.APPENDER + e.getMessage());
                }
                // Reached on success or after an exception, so the result reflects the client's
                // state at that point.
                return this.client.Connected;

            }
            return true;
        }

        /**
         * On a failed write it reconnects and tries once more; a second failure, such as a
         * missing data block, returns false.
         */
        public boolean write(int area, int dbNumber, int start, int amount, byte[] data) {
            for (int attempt = 0; attempt < 2; attempt++) {
                int ret = this.client.WriteArea(area, dbNumber, start, amount, data);
                if (S7Response.SUCCESS.getId().equals(ret)) {
                    return true;
                }
                log.error("write failed, reconnect IP:{}", this.endpoint);
                // Each failed attempt, including the last, ends with a disconnect and a blocking
                // reconnect, so a failed write can take as long as connect does.
                this.disConnect();
                this.connect();
            }
            return false;
        }

        /**
         * On a failed read it reconnects and tries once more; a second failure, such as a missing
         * data block or a bad range, returns false.
         */
        public boolean read(int area, int dbNumber, int start, int amount, byte[] data) {
            for (int attempt = 0; attempt < 2; attempt++) {
                int ret = this.client.ReadArea(area, dbNumber, start, amount, data);
                if (S7Response.SUCCESS.getId().equals(ret)) {
                    return true;
                }
                log.error("read failed, reconnect IP:{}", this.endpoint);
                // As in write, the reconnect also follows the second failure, leaving the link
                // reconnected for the next caller.
                this.disConnect();
                this.connect();
            }
            return false;
        }

        /**
         * Reports the client's own Connected flag without contacting the PLC.
         */
        public boolean isConnected() {
            return this.client.Connected;
        }

        public void disConnect() {
            this.client.Disconnect();
        }
    }
}
