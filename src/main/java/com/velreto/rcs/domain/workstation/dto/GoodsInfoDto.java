/*
 * Carries a workstation number together with one item's barcode, photo URL, weight and three
 * dimensions. Lombok generates the accessors, a builder that subclasses can extend, and a
 * no-argument constructor.
 */
package com.velreto.rcs.domain.workstation.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

@Getter
@Setter
@ToString
@SuperBuilder
@NoArgsConstructor
@SuppressWarnings({"unused"})
public class GoodsInfoDto {

    private String workstationNo;
    private String barcode;
    private String photoUrl;
    private Integer weight;
    private Integer length;
    private Integer width;
    private Integer height;

}
