/*
 * Shares a single ObjectMapper that omits null fields on output and ignores unknown JSON
 * properties on input.
 */
package com.velreto.rcs.framework.util;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * 提供配置好的Jackson ObjectMapper
 */
public class JacksonHelper {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private JacksonHelper() {
    }

    public static ObjectMapper getMapper() {
        // These settings are applied again on every call, not once at class load.
        MAPPER.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return MAPPER;
    }
}
