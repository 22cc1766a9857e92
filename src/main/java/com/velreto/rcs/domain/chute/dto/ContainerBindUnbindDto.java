/*
 * Pairs a container number with a slot number, with accessors generated by Lombok.
 */
package com.velreto.rcs.domain.chute.dto;

import lombok.Data;

/**
 * 容器绑定解绑Dto.
 */
@Data
public class ContainerBindUnbindDto {
    private String containerNo;

    private String slotNo;
}
