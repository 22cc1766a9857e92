/*
 * Data holder for a message carrying a list of workstation entries, each with number, address,
 * mode, status and error fields.
 */
package com.velreto.rcs.domain.scada.dto.upstream;

import lombok.Data;

import java.util.List;

@Data
public class WorkstationDto {
    private List<WorkstationInfo> packageList;

    @Data
    public static class WorkstationInfo {
        private String packageNo;
        private String ip;
        /**
         * Boxed Integer fields can be null, unlike int.
         */
        private Integer packageMode;
        private Integer packageStatus;
        private String errorCode;
        private String errorMessage;
    }
}
