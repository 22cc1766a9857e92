/*
 * Row of the SYSTEM_CONFIG table mapped through MyBatis-Plus, with no and config stored in columns
 * of the same names. Equality and hashCode include the AbstractEntity fields as well.
 */
package com.velreto.rcs.domain.system.config.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.velreto.rcs.framework.entity.AbstractEntity;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 系统配置：每行一份按编号命名的 JSON 配置
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("SYSTEM_CONFIG")
public class SystemConfigEntity extends AbstractEntity {

    @TableField("no")
    private String no;

    @TableField("config")
    private String config;
}
