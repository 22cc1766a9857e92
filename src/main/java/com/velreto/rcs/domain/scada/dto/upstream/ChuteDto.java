/*
 * Wraps a list of per-entry records, with accessors generated by Lombok.
 */
package com.velreto.rcs.domain.scada.dto.upstream;

import java.util.List;

import lombok.Data;

@Data
public class ChuteDto {
    private List<ChuteInfo> chuteList;

    @Data
    public static class ChuteInfo {
        private String chuteNo;
        /**
         * A primitive int, unlike the boxed fields, so an unset value reads as 0 rather than null.
         */
        private int chuteMode;
        private Integer containerFull;
        private Integer packed;
        private Integer locked;
        private Integer type;
    }
}
