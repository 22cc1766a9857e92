/*
 * Carries a communication task's type, state, error message, retry counters and reported data as a
 * Swagger-documented DTO; Lombok generates the accessors, and equality and hashing also include
 * AbstractDto's own equals and hashCode.
 */
package com.velreto.rcs.domain.communication.dto;

import com.velreto.rcs.framework.dto.AbstractDto;

import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.tags.Tag;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@Tag(name = "通信任务 Dto", description = "通信任务 Dto")
public class CommunicationTaskDto extends AbstractDto {

    @Schema(description = "类型 1 2 3 4 5", example = "1")
    private Integer type;

    @Schema(description = "业务类型", example = "1")
    private Integer businessType;

    /**
     * Holds a TaskStateEnum code, which TaskStateEnum.fromCode maps back to a state and rejects if
     * unknown.
     */
    @Schema(description = "状态（10: 执行中 80: 完成 91: 网络异常 92: 上游反馈错误 93: 其他错误）", example = "10")
    private Integer state;

    @Schema(description = "错误消息", example = "网络异常")
    private String message;

    @Schema(description = "可否重试", example = "true")
    private Boolean retryAble;

    @Schema(description = "自动重试次数", example = "3")
    private Integer autoRetryTimes;

    @Schema(description = "人工重试次数", example = "1")
    private Integer manualRetryTimes;

    @Schema(description = "上报数据")
    private String data;
}
