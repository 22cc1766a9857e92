/*
 * Startup step that fetches the sorting configuration from the upstream system and passes its data
 * to SystemConfigService for synchronisation. A failed fetch aborts startup by throwing instead of
 * returning false.
 */
package com.velreto.rcs.domain.system;

import cn.hutool.json.JSONUtil;

import com.velreto.rcs.domain.system.config.service.SystemConfigService;
import com.velreto.rcs.domain.upstream.dto.res.SortConfigResDto;
import com.velreto.rcs.domain.upstream.dto.res.UpstreamResDto;
import com.velreto.rcs.domain.upstream.service.RequestUpstreamService;
import com.velreto.rcs.framework.exception.RcsException;
import com.velreto.rcs.framework.system.ComponentInitializer;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class CacheComponentInitializer implements ComponentInitializer {

    /**
     * 日志
     */
    private static final Logger log = LoggerFactory.getLogger(CacheComponentInitializer.class);

    /**
     * 系统配置服务
     */
    @Resource
    private SystemConfigService systemConfigService;

    /**
     * 向对应上游请求
     */
    @Resource
    private RequestUpstreamService requestUpstreamService;

    @Override
    public Integer getPriority() {
        return 4;
    }

    @Override
    public String getCaption() {
        return "缓存处理";
    }

    @Override
    public boolean initialization() {
        // 从上游获取分拣配置
        UpstreamResDto<SortConfigResDto> sortConfig = requestUpstreamService.getSortConfig();
        // The whole upstream response is logged as JSON before throwing, so the sync below only
        // runs with data from a successful reply.
        if (!sortConfig.getSuccess()) {
            log.error("项目启动-获取分拣配置失败 上游系统返回：{}", JSONUtil.toJsonStr(sortConfig));
            // 系统启动失败，抛异常中断
            throw new RcsException("项目启动-获取分拣配置失败。");
        }

        // 同步分拣系统配置信息
        systemConfigService.sortConfigSync(sortConfig.getData());
        // Reached only after a successful fetch and sync; failure is reported by the RcsException
        // above, so this method never returns false.
        return true;
    }
}
