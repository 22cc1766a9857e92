package com.velreto.rcs.domain.print.dto;

import lombok.Data;

/**
 * 打印字段
 */
@Data
public class PrintField {

    /**
     * 字段名称
     */
    private String fieldName;

    /**
     * 字段类型：0 文本，1 时间（value 为日期格式），2 条形码（Code128）
     */
    private Integer fieldType;

    /**
     * 字段值
     */
    private String value;
}
