/*
 * Hooks electronic tag setup into startup through ComponentInitializer, reporting priority 10 and
 * a caption. initialization delegates to ElTagManager.init and reports the result as a boolean:
 * any exception is logged and turned into false instead of being thrown.
 */
package com.velreto.rcs.equipment.electronic.tag;

import com.velreto.rcs.framework.system.ComponentInitializer;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ElTagComponentInitializer implements ComponentInitializer {

    private final static Logger log = LoggerFactory.getLogger(ElTagComponentInitializer.class);

    @Resource
    private ElTagManager elTagManager;

    @Override
    public Integer getPriority() {
        return 10;
    }

    @Override
    public String getCaption() {
        return "电子标签";
    }

    @Override
    public boolean initialization() {
        try{
            elTagManager.init();
        }catch (Exception e){
            log.error("电子标签初始化失败", e);
            return false;
        }

        return true;
    }
}
