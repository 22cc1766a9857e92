/*
 * Holds one chute's number, group, status codes, type and position as an API data object. It
 * builds on the fields inherited from AbstractDto, and equals, hashCode and toString include those
 * inherited fields.
 */
package com.velreto.rcs.domain.chute.dto;

import com.velreto.rcs.framework.dto.AbstractDto;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * 格口Dto.
 */
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@Data
@Schema(description = "格口Dto")
public class ChuteDto extends AbstractDto {

    @Schema(description = "格口编号")
    private String no;

    /**
     * The status fields are Integer wrappers rather than primitives, so an unset value stays null
     * instead of reading as 0.
     */
    @Schema(description = "满箱状态 0未满 1满箱")
    private Integer containerFull;

    @Schema(description = "集包状态 0集包中 1集包完成")
    private Integer packed;

    @Schema(description = "格口锁定状态 0未锁 1锁定")
    private Integer locked;

    @Schema(description = "格口类型（0: 常规 1: 物理异常口 2：业务异常口 ）")
    private Integer type;

    @Schema(description = "X轴坐标")
    private Float axisX;

    @Schema(description = "Y轴坐标")
    private Float axisY;

    @Schema(description = "格口组号")
    private String chuteGroupNo;
}
