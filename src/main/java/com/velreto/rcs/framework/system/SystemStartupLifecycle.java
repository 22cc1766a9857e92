/*
 * Spring Boot calls run once the context has started, and this runs the ordered startup steps in
 * SystemInitializer. Any failure is rethrown as IllegalStateException, which Spring Boot passes
 * out of application startup. destroy only logs on shutdown.
 */
package com.velreto.rcs.framework.system;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;

@Component
public class SystemStartupLifecycle implements ApplicationRunner, DisposableBean {

    private static final Logger log = LoggerFactory.getLogger(SystemStartupLifecycle.class);

    @Override
    public void run(ApplicationArguments args) {
        log.info("系统启动 >>>> 执行初始化流程...");

        try {
            // 执行系统初始化
            SystemInitializer.initialize();

            log.info("系统启动 >>>> 初始化流程执行完成");

        } catch (Exception e) {
            log.error("系统启动 >>>> 初始化失败", e);
            throw new IllegalStateException("系统初始化失败，启动终止", e);
        }
    }

    @Override
    public void destroy() {
        log.info("系统关闭 >>>> 正在执行资源清理...");
    }

}
