package com.velreto.rcs.domain.upstream.dto.req;

import lombok.Data;

/**
 * @Description: 上行接口 - 目的地（格口）请求 - 请求 DTO
 */
@Data
public class ChuteReqDto {

    /** 条码 */
    private String barcode;

    /** 供件台（工作站）号 */
    private String inductionNo;

    /** 任务id，"3d-" + 任务号 */
    private String taskId;

    /** 请求时间戳，毫秒 */
    private Long packageTimestamp;

    /** 编码方式 */
    private String codingMethod;

    /** 长 */
    private Integer length;
    /** 宽 */
    private Integer width;
    /** 高 */
    private Integer height;
    /** 重量 */
    private Integer weight;

    /** 邮编 */
    private String postcode;

    /** 人工录入邮编 */
    private String manualPostcode;

    /** 人工录入条码 */
    private String manualBarcode;

    /** 人工录入国家 */
    private String manualCountry;

    /** 地址 */
    private Address address;

    /**
     * 地址
     */
    @Data
    public static class Address {
        /** 楼号 */
        private String bldgNo;
        /** 楼名 */
        private String bldgName;
        /** 街道 */
        private String streetName;
        /** 楼层 */
        private String floor;
        /** 单元 */
        private String unit;
        /** 城市 */
        private String city;
        /** 国家 */
        private String country;
    }
}
