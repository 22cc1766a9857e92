/*
 * Lombok's @Data gives every DTO subclass an id with getter and setter.
 */
package com.velreto.rcs.framework.dto;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Data;

/**
 * DTO 基类
 */
@Data
public abstract class AbstractDto {

    @Schema(description = "ID")
    private Long id;
}
