/*
 * Maps one row of the WARNING table through MyBatis-Plus, adding severity, type, message, location
 * numbers, barcode and task id to the columns inherited from AbstractEntity. Lombok generates the
 * accessors that the service's lambda query filters use. Level and type are stored as raw
 * integers, and nothing in this class converts them to the enums. The taskId field is written to
 * JSON as a string and read back with the Long deserializer, so large ids stay exact for clients
 * that parse JSON numbers as doubles.
 */
package com.velreto.rcs.domain.warning.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.deser.std.NumberDeserializers;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import com.velreto.rcs.framework.entity.AbstractEntity;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Setting callSuper makes equals and hashCode also call AbstractEntity's own equality, not just
 * compare the fields declared here.
 */
@EqualsAndHashCode(callSuper = true)
@Data
@ToString
@TableName("WARNING")
public class WarningEntity extends AbstractEntity {

 	/**
	 * 警告等级
	 */
    @TableField("level")
    private Integer level;
 	/**
	 * 警告类型
	 */
    @TableField("type")
    private Integer type;
 	/**
	 * 警告信息
	 */
    @TableField("message")
    private String message;
 	/**
	 * 工站编号
	 */
    @TableField("workstation_no")
    private String workstationNo;
 	/**
	 * 车辆编号
	 */
    @TableField("vehicle_no")
    private String vehicleNo;
 	/**
	 * 相机ID
	 */
    @TableField("camera_no")
    private Integer cameraNo;
 	/**
	 * 点位
	 */
    @TableField("logic_no")
    private String logicNo;
 	/**
	 * 格口号
	 */
    @TableField("chute_no")
    private String chuteNo;
 	/**
	 * 条码
	 */
    @TableField("barcode")
    private String barcode;
 	/**
	 * 任务ID
	 */
	@JsonSerialize(using = ToStringSerializer.class)
	@JsonDeserialize(using = NumberDeserializers.LongDeserializer.class)
    @TableField("task_id")
    private Long taskId;

}
