/*
 * Static holder for one shared Jackson ObjectMapper with default settings, created on first use.
 */
package com.velreto.rcs.framework.system;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * 静态工具类
 */
public final class Helper {

    /**
     * 私有构造方法，防止实例化
     */
    private Helper() {
        // Throws even when the constructor is reached through reflection.
        throw new UnsupportedOperationException("Helper is a utility class and cannot be instantiated");
    }

    /**
     * 懒加载的 ObjectMapper 持有者
     */
    private static class ObjectMapperHolder {
        /**
         * The JVM initialises this nested class only on the first getObjectMapper call, and class
         * initialisation runs once, so concurrent first calls still share one mapper.
         */
        private static final ObjectMapper INSTANCE = createObjectMapper();

        private static ObjectMapper createObjectMapper() {
            return new ObjectMapper();
        }
    }

    /**
     * 获取 ObjectMapper 实例
     */
    public static ObjectMapper getObjectMapper() {
        // Every caller gets the same instance, so reconfiguring it changes behaviour everywhere.
        return ObjectMapperHolder.INSTANCE;
    }

}
