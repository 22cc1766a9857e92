/*
 * MyBatis-Plus maps this entity to the WORKSTATION table. Beyond the inherited base fields it adds
 * only the "no" column, and equality also compares the inherited fields.
 */
package com.velreto.rcs.domain.workstation.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.velreto.rcs.framework.entity.AbstractEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@TableName("WORKSTATION")
public class WorkstationEntity extends AbstractEntity {

    @TableField("no")
    private String no;

}
