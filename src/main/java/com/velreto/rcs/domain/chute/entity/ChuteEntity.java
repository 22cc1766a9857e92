/*
 * Maps one row of the CHUTE table for MyBatis-Plus, and Lombok generates its accessors.
 */
package com.velreto.rcs.domain.chute.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.velreto.rcs.framework.entity.AbstractEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * equals and hashCode include the superclass fields, and the id read elsewhere through getId is
 * not declared here, so it comes from AbstractEntity.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("CHUTE")
public class ChuteEntity extends AbstractEntity {

    /**
     * 号码
     */
    @TableField("no")
    private String no;

    /**
     * 是否满格
     */
    @TableField("container_full")
    private Integer containerFull;

    /**
     * 格口口满
     */
    @TableField("chute_full")
    private Integer chuteFull;

    /**
     * 是否分配合单
     * @see com.velreto.rcs.domain.chute.enums.ChutePackedEnum
     */
    @TableField("packed")
    private Integer packed;

    /**
     * 是否锁定格口
     * @see com.velreto.rcs.domain.chute.enums.ChuteLockStateEnum
     */
    @TableField("locked")
    private Integer locked;

    /**
     * 格口类型
     */
    @TableField("type")
    private Integer type;

    /**
     * 格口图位置
     */
    @TableField("axis_x")
    private Float axisX;

    /**
     * The vertical pair of axisX, giving the chute's position on the chute map.
     */
    @TableField("axis_y")
    private Float axisY;

    /**
     * 子格口号码
     */
    @TableField("chute_group_no")
    private String chuteGroupNo;
}
