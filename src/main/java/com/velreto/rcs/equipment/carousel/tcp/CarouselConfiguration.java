/*
 * Loads carousel TCP server settings from system config rows into two public static lists that
 * other code reads. The main list gets one entry parsed from a JSON object, and the feeder list
 * gets the entries of a JSON array. Init only appends and destroy only clears, so calling init
 * twice without destroy in between duplicates the entries.
 */
package com.velreto.rcs.equipment.carousel.tcp;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.fasterxml.jackson.core.type.TypeReference;
import com.velreto.rcs.domain.system.config.entity.SystemConfigEntity;
import com.velreto.rcs.domain.system.config.service.SystemConfigService;
import com.velreto.rcs.equipment.carousel.tcp.data.TcpServerFixedConfiguration;
import com.velreto.rcs.framework.util.JacksonHelper;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 木马配置
 *
 */
@Component("carouselConfiguration")
public class CarouselConfiguration {
    private static final Logger log = LoggerFactory.getLogger(CarouselConfiguration.class);

    /**
     * tcp服务器信息
     */
    public static List<TcpServerFixedConfiguration> TCP_SERVER_INFOS = new ArrayList<>();

    /**
     * 供料器TCP服务器信息
     */
    public static List<TcpServerFixedConfiguration> TCP_FEEDER_SERVER_INFOS = new ArrayList<>();

    /**
     * 系统配置
     */
    @Resource
    private SystemConfigService systemConfigService;

    /**
     * 初始化
     */
    public void initCarouselConfiguration() {
        initCarousel();
    }

    /**
     * 销毁
     */
    public void destroyCarouselConfiguration() {
        // Empties both shared lists, so a later init starts from nothing instead of appending to
        // old entries.
        TCP_SERVER_INFOS.clear();
        TCP_FEEDER_SERVER_INFOS.clear();
    }

    /**
     * 初始化木马配置
     */
    private void initCarousel() {
        // Any failure here is only logged. If the workstation step fails, the main server entry
        // already added stays, and the lists are left partly filled.
        try {
            // If no row has this No, getOne returns null, and reading its config on the next line
            // throws into the catch.
            SystemConfigEntity config = systemConfigService.getOne(new QueryWrapper<SystemConfigEntity>().lambda().eq(SystemConfigEntity::getNo, "CAROUSEL_CONFIGURATION"));
            // The config column must hold a single JSON object, which is mapped onto one
            // TcpServerFixedConfiguration.
            TcpServerFixedConfiguration tcpServerFixedConfiguration = JacksonHelper.getMapper().readValue(config.getConfig(), TcpServerFixedConfiguration.class);
            TCP_SERVER_INFOS.add(tcpServerFixedConfiguration);

            SystemConfigEntity workstationConfig = systemConfigService.getOne(new QueryWrapper<SystemConfigEntity>().lambda().eq(SystemConfigEntity::getNo, "CAROUSEL_WORKSTATION_CONFIGURATION"));
            // This config column must be a JSON array. The anonymous TypeReference keeps the
            // generic element type, so Jackson builds TcpServerFixedConfiguration items rather
            // than maps.
            List<TcpServerFixedConfiguration> tcpServerFixedConfigurationList = JacksonHelper.getMapper().readValue(workstationConfig.getConfig(), new TypeReference<List<TcpServerFixedConfiguration>>() {});
            TCP_FEEDER_SERVER_INFOS.addAll(tcpServerFixedConfigurationList);
        } catch (Exception ex) {
            // Logs with the stack trace and returns normally, so the caller goes on with whatever
            // the lists hold.
            log.error("木马TCP服务器初始化失败! 错误信息", ex);
        }
    }
}
