/*
 * Keeps one BusQueue per stereotype number in a plain HashMap. Each queue's send loop starts as
 * soon as the queue is created, and destroyBusQueue stops every queue and removes them all.
 */
package com.velreto.rcs.equipment.carousel.queue.bus;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("busQueueManger")
public class BusQueueManger {

    private static final Logger log = LoggerFactory.getLogger(BusQueueManger.class);

    private final Map<String, BusQueue> busQueueHashMap = new HashMap<>();

    public BusQueue getBusQueue(String stereotypeNo) {
        return busQueueHashMap.get(stereotypeNo);
    }

    public void createBusQueue(String stereotypeNo, Integer plcNo) {
        busQueueHashMap.put(stereotypeNo, new BusQueue(stereotypeNo, plcNo));
        // Creating and starting happen together, so a queue obtained through getBusQueue is
        // already sending.
        getBusQueue(stereotypeNo).loop();
    }

    public void destroyBusQueue() {
        busQueueHashMap.forEach((s, busQueue) -> {
            busQueue.stop();
        });
        busQueueHashMap.clear();
    }
}
