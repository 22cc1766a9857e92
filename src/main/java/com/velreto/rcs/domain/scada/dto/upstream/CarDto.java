/*
 * Holds four aggregate counts beside a per-entry list; Lombok's @Data generates getters, setters,
 * equals, hashCode and toString at both levels.
 */
package com.velreto.rcs.domain.scada.dto.upstream;

import java.util.List;

import lombok.Data;

@Data
public class CarDto {
    /**
     * The counts are boxed Integers, so an absent value stays null rather than zero.
     */
    private Integer totalCount;
    private Integer hasTaskCount;
    private Integer hasErrorCount;
    private Integer disabledCount;
    private List<CarInfo> carList;

    @Data
    public static class CarInfo {
        private String carNo;
        private Integer carStatus;
        private String targetChutes;
        private String barcode;
        private Integer carMode;
        private String errorCode;
        private Integer circleCount;
        private String vol;
        private String targetChutesFinal;
    }
}
