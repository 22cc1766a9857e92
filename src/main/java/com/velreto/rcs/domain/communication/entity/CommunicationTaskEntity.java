package com.velreto.rcs.domain.communication.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.velreto.rcs.framework.entity.AbstractEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 通信任务：每次与上游的通信（上行/下行）记录一行
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("COMMUNICATION_TASK")
public class CommunicationTaskEntity extends AbstractEntity {

    /**
     * 任务类型
     * @see com.velreto.rcs.domain.communication.enums.TaskTypeEnum
     */
    @TableField("type")
    private Integer type;

    /**
     * 业务类型
     * @see com.velreto.rcs.domain.upstream.enums.BusinessTypeEnum
     */
    @TableField("business_type")
    private Integer businessType;

    /**
     * 请求 id
     */
    @TableField("request_id")
    private String requestId;

    /**
     * 任务状态
     * @see com.velreto.rcs.domain.communication.enums.TaskStateEnum
     */
    @TableField("state")
    private Integer state;

    /**
     * 可否重试
     */
    @TableField("retry_able")
    private Boolean retryAble;

    /**
     * 通信数据（JSON）
     */
    @TableField("data")
    private String data;

    /**
     * 请求地址
     */
    @TableField("uri")
    private String uri;

    /**
     * 错误消息
     */
    @TableField("message")
    private String message;

    /**
     * 自动重试次数
     */
    @TableField("auto_retry_times")
    private Integer autoRetryTimes;

    /**
     * 人工重试次数
     */
    @TableField("manual_retry_times")
    private Integer manualRetryTimes;
}
