/*
 * Plugs the system configuration service's startup into the ComponentInitializer mechanism as a
 * Spring component, supplying a caption, a fixed priority of 3, and a success flag for that step.
 */
package com.velreto.rcs.domain.system.config;

import com.velreto.rcs.domain.system.config.service.SystemConfigService;
import com.velreto.rcs.framework.system.ComponentInitializer;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SystemConfigComponentInitializer implements ComponentInitializer {

    private static final Logger log = LoggerFactory.getLogger(SystemConfigComponentInitializer.class);

    @Resource
    private SystemConfigService systemConfigService;

    @Override
    public Integer getPriority() {
        return 3;
    }

    @Override
    public String getCaption() {
        return "系统配置缓存";
    }

    @Override
    public boolean initialization() {
        try {
            systemConfigService.initialization();
            return true;
        } catch (Exception e) {
            log.error("系统配置缓存初始化失败", e);
            return false;
        }
    }

}
