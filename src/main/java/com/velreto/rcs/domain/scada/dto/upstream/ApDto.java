/*
 * Carries a list of entries, each pairing a string number with an integer mode.
 */
package com.velreto.rcs.domain.scada.dto.upstream;

import java.util.List;

import lombok.Data;

@Data
public class ApDto {
    private List<ApInfo> apList;

    @Data
    public static class ApInfo {
        private String apNo;
        private Integer apMode;
    }
}
