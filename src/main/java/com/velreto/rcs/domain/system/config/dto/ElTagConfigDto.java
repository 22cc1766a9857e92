/*
 * Carries the electronic-tag controllers that make up the tag configuration as one list.
 */
package com.velreto.rcs.domain.system.config.dto;

import com.velreto.rcs.equipment.electronic.tag.ElTagController;

import java.util.List;

import lombok.Data;

@Data
public class ElTagConfigDto {

    private List<ElTagController> elTagControllers;

}
