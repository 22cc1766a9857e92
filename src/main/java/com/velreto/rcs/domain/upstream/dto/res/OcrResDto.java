/*
 * Shape of the OCR service reply. The useful fields sit four levels down, under output, result,
 * content and structuredInformation, and each level ignores unknown JSON properties, so extra
 * fields from the service do not break parsing.
 */
package com.velreto.rcs.domain.upstream.dto.res;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

import java.util.List;

/**
 * @Description: OCR识别 - 响应 DTO（不包在 UpstreamResDto 中）
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class OcrResDto {

    /** 结果码 "0"-成功 */
    private String code;

    /** 识别结果，取第一条 */
    private List<Output> output;

    /**
     * Output, Result and Content each wrap a single nested object, so a tracking number is read as
     * output.get(0).getResult().getContent().getStructuredInformation().getTrackingNumber().
     * Jackson leaves any level the reply omits as null.
     */
    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Output {
        private Result result;
    }

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Result {
        private Content content;
    }

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Content {
        private StructuredInformation structuredInformation;
    }

    /**
     * 结构化信息
     */
    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class StructuredInformation {
        /** 运单号 */
        private String trackingNumber;
        /** 邮编 */
        private String postalCode;
        /** 收件国家 */
        private String recipientCountry;
        /** 收件城市 */
        private String recipientCity;
        /** 街道 */
        private String streetName;
        /** 楼名 */
        private String buildName;
        /** 楼号 */
        private String buildingNo;
        /** 单元 */
        private String unitNo;
        /** 楼层 */
        private String floor;
    }
}
