package com.velreto.rcs.domain.system.config.dto;

import lombok.Data;

/**
 * 上游请求域名模型
 */
@Data
public class UpstreamUrlDto {

    /**
     * 分拣系统配置信息同步域名
     */
    private String syncConfig;

    /**
     * 目的地址申请接口
     */
    private String destRequest;

    /**
     * 分拣结果上报接口
     */
    private String sortReport;

    /**
     * 格口变更通知上游接口
     */
    private String chuteChange;

    /**
     * 获取格口状态接口
     */
    private String chuteStatus;

    /**
     * 主动同步格口状态接口
     */
    private String chuteStateSync;

    /**
     * 包裹设置接口
     */
    private String parcelSet;

    /**
     * OCR主机接口
     */
    private String ocrMaster;

    /**
     * OCR从机接口
     */
    private String ocrSlave;

    /**
     * 设备状态上报接口
     */
    private String equipmentStatusReport;

    /**
     * 登录接口
     */
    private String login;

    /**
     * 注销接口
     */
    private String logout;

    /**
     * 菜单接口
     */
    private String menu;
}
