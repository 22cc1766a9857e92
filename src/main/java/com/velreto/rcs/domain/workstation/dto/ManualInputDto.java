package com.velreto.rcs.domain.workstation.dto;

import lombok.Data;

/**
 * 人工输入信息：推送工作站、缓存待输入，并由工作站提交
 */
@Data
public class ManualInputDto {

    /**
     * 工作站号
     */
    private String workstationNo;

    /**
     * 任务ID
     */
    private Long taskId;

    /**
     * 申请ID
     */
    private Long applyId;

    /**
     * 分拣工作模式
     */
    private String workMode;

    /**
     * 条码
     */
    private String barcode;

    /**
     * 邮编
     */
    private String postalCode;

    /**
     * 国家
     */
    private String country;

    /**
     * 街道
     */
    private String streetName;

    /**
     * 楼名
     */
    private String buildName;

    /**
     * 楼号
     */
    private String buildingNo;

}
