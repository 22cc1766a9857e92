/*
 * Jackson-mapped entry pairing a chute with an error code and exception type; extra JSON fields
 * are skipped.
 */
package com.velreto.rcs.domain.upstream.dto.res;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExceptionChuteDto {
    private String chute;
    private String errorCode;
    private String exceptionType;
}
