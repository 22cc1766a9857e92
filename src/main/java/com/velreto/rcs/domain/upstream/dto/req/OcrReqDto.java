package com.velreto.rcs.domain.upstream.dto.req;

import lombok.Data;

/**
 * @Description: OCR识别 - 请求 DTO（以 JSON 数组发送）
 */
@Data
public class OcrReqDto {

    /** 图片 */
    private Image image;

    /** 扩展参数 */
    private Extend extend;

    /**
     * 图片
     */
    @Data
    public static class Image {
        /** Base64 编码的图片 */
        private String encodeData;
        /** 色彩空间 */
        private String colorspace;
    }

    /**
     * 扩展参数
     */
    @Data
    public static class Extend {
        /** 请求唯一标识 */
        private String uuid;
        /** 识别模式 */
        private String mode;
    }
}
