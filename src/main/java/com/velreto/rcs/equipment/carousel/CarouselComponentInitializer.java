/*
 * Resets the carousel's communication when the system starts, as an initializer with priority 2:
 * it tears down the TCP server and the communication bus queues, then builds the TCP server again.
 */
package com.velreto.rcs.equipment.carousel;

import com.velreto.rcs.equipment.carousel.queue.bus.BusQueueManger;
import com.velreto.rcs.equipment.carousel.tcp.TcpServerEngineManager;
import com.velreto.rcs.framework.system.ComponentInitializer;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * <p>
 * 木马系统初始化器
 * 用于系统启动时，执行一些初始化操作
 *
 */
@Component
public class CarouselComponentInitializer implements ComponentInitializer {

    private static final Logger log = LoggerFactory.getLogger(CarouselComponentInitializer.class);

    @Resource
    private TcpServerEngineManager tcpServerEngineManager;
    @Resource
    private BusQueueManger busQueueManger;

    @Override
    public Integer getPriority() {
        return 2;
    }

    @Override
    public String getCaption() {
        return "木马本体";
    }

    @Override
    public boolean initialization() {
        // Tearing down before creating lets the new TCP server start without leftover connections
        // or buses. An exception in any of the three steps stops the rest, is logged, and returns
        // false instead of propagating.
        try {
            //销毁TCP服务连接
            tcpServerEngineManager.destroy();
            //销毁所有通信总线
            busQueueManger.destroyBusQueue();
            //重建TCP服务连接
            tcpServerEngineManager.create();
            return true;
        } catch (Exception e) {
            log.error("系统错误，木马本体启动失败！消息",e);
            return false;
        }
    }
}
