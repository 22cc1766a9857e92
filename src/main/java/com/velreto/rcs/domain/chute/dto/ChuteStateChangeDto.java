package com.velreto.rcs.domain.chute.dto;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import io.swagger.v3.oas.annotations.tags.Tag;
import lombok.Data;

/**
 * 格口状态变更Dto.
 */
@Tag(name = "格口状态变更")
@Data
public class ChuteStateChangeDto {

    /**
     * Written as a JSON string so large ids keep full precision in JavaScript clients. Jackson's
     * default Long handling reads it back from either a number or a numeric string.
     */
    @JsonSerialize(using = ToStringSerializer.class)
    private Long id;

    private String slotNo;

    private String containerNo;

    private Integer fromState;

    private Integer toState;
}
