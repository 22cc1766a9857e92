package com.velreto.rcs.domain.communication.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Map;

/**
 * 通信任务执行结果
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CommunicationTaskResponseDto {

    /** 通信任务ID */
    private Long taskId;

    /** 任务状态 */
    private Integer status;

    /** 错误消息 */
    private String message;

    /** 响应内容 */
    private String data;

    /** 响应头 */
    private Map<String, List<String>> headers;
}
