package com.velreto.rcs.domain.upstream.constants;

/**
 * Describe：RCS 向上接口相关常量定义
 */
public class UpstreamConstants {

}
