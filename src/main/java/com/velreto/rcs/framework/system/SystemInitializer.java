/*
 * Runs every ComponentInitializer bean once, in ascending priority order, and stops at the first
 * failure. Components come from ApplicationContextHolder, so the context must already be captured.
 * Each step is timed and logged. An exception, or a false result, becomes InitializationException,
 * and later components never run.
 */
package com.velreto.rcs.framework.system;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemInitializer {

    private static final Logger log = LoggerFactory.getLogger(SystemInitializer.class);

    /**
     * 执行所有组件的初始化，按优先级从高到低排序
     */
    public static void initialize() {
        // 查找所有组件初始化器
        List<ComponentInitializer> initializers = ApplicationContextHolder.getBeans(ComponentInitializer.class);

        // No beans is not an error; startup just continues.
        if (initializers.isEmpty()) {
            log.warn("系统初始化 >>>> 未找到任何组件初始化器，跳过初始化。");
            return;
        }

        // 按优先级排序（数值越小，优先级越高）
        List<ComponentInitializer> sortedInitializers = initializers.stream()
                .sorted(Comparator.comparingInt(ComponentInitializer::getPriority))
                .collect(Collectors.toList());

        // 依次执行初始化方法
        for (ComponentInitializer initializer : sortedInitializers) {
            String caption = initializer.getCaption();
            int priority = initializer.getPriority();

            log.info("系统初始化 >>>> 开始初始化组件: [{}]，优先级: {}", caption, priority);

            // The timing covers only initialization(), not the logging around it.
            long startTime = System.currentTimeMillis();
            boolean success;

            try {
                success = initializer.initialization();
            } catch (Exception e) {
                log.error("系统初始化 >>>> 组件 [{}] 初始化异常", caption, e);
                // Logged here and rethrown wrapped, so the caller sees the component's caption in
                // the message.
                throw new InitializationException("组件初始化失败: " + caption, e);
            }

            long duration = System.currentTimeMillis() - startTime;
            log.info("系统初始化 >>>> 组件 [{}] 初始化完成，耗时: {}ms，结果: {}", caption, duration, success);

            // The result is logged before this check, so a failing component still shows its
            // duration.
            if (!success) {
                throw new InitializationException("组件初始化返回失败: " + caption);
            }
        }
    }

    /**
     * 初始化异常
     */
    public static class InitializationException extends RuntimeException {
        public InitializationException(String message) {
            super(message);
        }

        public InitializationException(String message, Throwable cause) {
            super(message, cause);
        }
    }

}
