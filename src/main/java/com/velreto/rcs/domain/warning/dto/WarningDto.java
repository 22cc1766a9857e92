/*
 * Holds one warning record: level and type codes, a message, where it arose (workstation, vehicle,
 * camera, chute, container), the goods, the task and the time. Lombok generates the accessors, and
 * the annotations only steer JSON and column mapping.
 */
package com.velreto.rcs.domain.warning.dto;

import com.baomidou.mybatisplus.annotation.TableField;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.deser.std.NumberDeserializers;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import com.velreto.rcs.framework.dto.AbstractDto;

import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.sql.Timestamp;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@Tag(name ="告警Dto")
public class WarningDto extends AbstractDto {

    @Schema(description = "告警级别")
    private Integer level;

    @Schema(description = "告警类型")
    private Integer type;

    @Schema(description = "告警信息")
    private String message;

    @Schema(description = "工作站")
    private String workstationNo;

    @Schema(description = "车号")
    private String vehicleNo;

    @Schema(description = "相机号")
    private Integer cameraNo;

    @Schema(description = "逻辑号")
    @JsonSerialize(using = ToStringSerializer.class)
    @JsonDeserialize(using = NumberDeserializers.LongDeserializer.class)
    private Long logicNo;

    @Schema(description = "波次组号")
    private String waveGroupNo;

    @Schema(description = "格口号")
    private String chuteNo;

    @Schema(description = "容器号")
    private String containerNo;

    @Schema(description = "商品编码")
    private String skuNo;

    @Schema(description = "商品条码")
    private String barcode;

    @Schema(description = "任务ID")
    @TableField("task_id")
    @JsonSerialize(using = ToStringSerializer.class)
    @JsonDeserialize(using = NumberDeserializers.LongDeserializer.class)
    private Long taskId;

    @Schema(description = "发生时间")
    @TableField("timing")
    private Timestamp timing;

}
