/*
 * Handles carousel state reports by caching the overall speed flag and each workstation's camera
 * flag, then pushing one websocket message per workstation. The handler runs asynchronously, so
 * whoever publishes the event does not wait for the cache writes or the sends.
 */
package com.velreto.rcs.domain.workstation.listener;

import com.velreto.rcs.domain.event.async.AsyncCarouselStateReport;
import com.velreto.rcs.domain.workstation.constants.WorkstationConstants;
import com.velreto.rcs.domain.workstation.dto.CarouselStatePush;
import com.velreto.rcs.framework.cache.SystemCacheService;
import com.velreto.rcs.framework.websocket.WebsocketMessage;
import com.velreto.rcs.framework.websocket.WsManager;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@SuppressWarnings({"unused"})
public class WorkstationListener {

    @Resource
    private SystemCacheService systemCacheService;
    
    /**
     * 轮播车状态报告
     */
    @EventListener
    @Async
    public void carouselStateChange(AsyncCarouselStateReport asyncCarouselStateReport) {
        // The speed flag is shared by all workstations, so it is cached once under a single key,
        // and every push below repeats it.
        systemCacheService.set("carousel_speed_qualified", asyncCarouselStateReport.getSpeedQualified());
        // Each map key is a workstation number and each value is its camera flag. An empty map
        // caches only the speed flag and sends nothing.
        asyncCarouselStateReport.getWorkstationCameraQualified().forEach((key, value) -> {
            systemCacheService.set("workstation_camera_qualified_"+key, value);

            CarouselStatePush carouselStatePush = new CarouselStatePush();
            carouselStatePush.setSpeedQualified(asyncCarouselStateReport.getSpeedQualified());
            carouselStatePush.setWorkstationCameraQualified(value);
            carouselStatePush.setWorkstationNo(key);

            WsManager.send(WebsocketMessage.builder()
                    .type(WorkstationConstants.CAROUSEL_STATE_CHANGE).workstationNo(key)
                    .payload(carouselStatePush).build());
        });
        
    }
    
}
