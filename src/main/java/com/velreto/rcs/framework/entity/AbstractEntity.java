/*
 * Base of the database entities: MyBatis-Plus treats id as an auto-increment key and never
 * includes create_time in updates.
 */
package com.velreto.rcs.framework.entity;

import com.baomidou.mybatisplus.annotation.FieldStrategy;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

import java.sql.Timestamp;

/**
 * 实体基类：自增主键与创建时间（创建时间由数据库默认值填写）
 */
@Data
public abstract class AbstractEntity {

    /**
     * IdType.AUTO leaves the id to the database, so it is null before insert.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    @TableField(value = "create_time", updateStrategy = FieldStrategy.NEVER)
    private Timestamp createTime;
}
