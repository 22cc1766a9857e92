/*
 * Holds one delivery task's state, load and unload times, slot, workstation, camera and barcode;
 * Lombok generates accessors, and equals and hashCode also include the AbstractDto comparison
 * through callSuper.
 */
package com.velreto.rcs.domain.deliver.task.dto;

import com.velreto.rcs.framework.dto.AbstractDto;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 投递任务 Dto
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class DeliverTaskDto extends AbstractDto {
    /**
     * Boxed Integer, so an unset state stays null rather than zero.
     */
    @Schema(description = "投递任务状态")
    private Integer state;
    @Schema(description = "货物-装载时间")
    private java.sql.Timestamp loadTime;
    @Schema(description = "货物-卸载时间")
    private java.sql.Timestamp unloadTime;
    @Schema(description = "斜槽编号")
    private String slotNo;
    @Schema(description = "工作站编码")
    private String workstationNo;
    @Schema(description = "逻辑号")
    private String logicNo;
    @Schema(description = "相机编码")
    private String cameraNo;
    @Schema(description = "条码")
    private String barcode;
    /**
     * Records the original target slot as a separate field from slotNo.
     */
    @Schema(description = "原目标格口")
    private String sourceSlotNo;
}
