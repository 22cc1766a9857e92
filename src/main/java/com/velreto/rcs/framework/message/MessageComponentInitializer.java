/*
 * Plugs the event dispatcher into startup. SystemInitializer sorts by ascending priority, so -1
 * runs before components at 0 or above. initialization always returns true, so failure shows only
 * as a thrown exception.
 */
package com.velreto.rcs.framework.message;

import com.velreto.rcs.framework.system.ComponentInitializer;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class MessageComponentInitializer implements ComponentInitializer {

    @Resource
    private EventDispatcher eventDispatcher;

    @Override
    public Integer getPriority() {
        return -1;
    }

    @Override
    public String getCaption() {
        return "事件加载";
    }

    @Override
    public boolean initialization() {

        // 初始化事件调度
        eventDispatcher.init();

        return true;
    }

}
