/*
 * Holds one print request's ID, chute code, consolidation flag and fields to print; Lombok @Data
 * generates accessors, equals, hashCode and toString.
 */
package com.velreto.rcs.domain.upstream.dto.req;

import com.velreto.rcs.domain.print.dto.PrintField;
import lombok.Data;

import java.util.List;

@Data
public class PrintReqDto {
    /**
     * 请求ID
     */
    private String requestId;
    /**
     * 格口编号
     */
    private String chuteCode;

    /**
     * 是否需要集包
     */
    private boolean needConsolidation;

    /**
     * 打印内容
     */
    private List<PrintField> fields;
}
