/*
 * Maps a CHUTE_GROUP table row through MyBatis-Plus, adding a "no" column and an "alarm" flag to
 * the inherited AbstractEntity fields.
 */
package com.velreto.rcs.domain.chute.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.velreto.rcs.framework.entity.AbstractEntity;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@TableName("CHUTE_GROUP")
@ToString
public class ChuteGroupEntity extends AbstractEntity {

    @TableField("no")
    private String no;
    /**
     * As a Boolean wrapper, alarm can be null when the column holds no value.
     */
    @TableField("alarm")
    private Boolean alarm;

}
