/*
 * One system configuration record: its number and its content as raw JSON text. Equality and
 * hashCode also compare the fields inherited from AbstractDto.
 */
package com.velreto.rcs.domain.system.config.dto;

import com.velreto.rcs.framework.dto.AbstractDto;
import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class SystemConfigDto extends AbstractDto {

    @Schema(description = "配置编号")
    private String no;

    @Schema(description = "配置内容（JSON）")
    private String config;
}
