/*
 * Jackson-mapped sort configuration with cycle limit, modes, project and nested exception chute
 * entries; unknown fields are ignored.
 */
package com.velreto.rcs.domain.upstream.dto.res;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

import java.util.List;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class SortConfigResDto {
    private String requestId;
    /**
     * Boxed, so an absent JSON value stays null, not zero.
     */
    private Integer maxCycle;
    private String sortMode;
    private String workMode;
    private Integer projectId;
    private List<ExceptionChuteDto> exceptionChutes;
}
