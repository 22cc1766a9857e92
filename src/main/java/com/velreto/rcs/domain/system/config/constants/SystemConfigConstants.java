/*
 * Holds the string keys used to look up cached configuration, the upstream address setting, system
 * and print settings.
 */
package com.velreto.rcs.domain.system.config.constants;

/**
 * 系统配置常量
 */
public class SystemConfigConstants {

    /**
     * el_tag配置缓存key
     */
    public static final String EL_TAG_CONFIG_CACHE_KEY = "el_tag";

    /**
     * el_tag颜色配置缓存key
     */
    public static final String EL_TAG_COLOR_CACHE_KEY = "el_tag_color";

    /**
     * 上游域名配置key
     */
    public static final String UPSTREAM_URI = "upstream_api";

    /**
     * 系统配置key
     */
    public static final String SYSTEM_CONFIG = "system_config";

    /**
     * 打印配置key
     */
    public static final String PRINT_CONFIG = "print_config";
    /**
     * Unlike the snake_case keys above, this value is camelCase, so lookups must use it exactly as
     * written.
     */
    public static final String DEVICE_PHYSICAL_EXCEPTION = "devicePhysicalException";
}
