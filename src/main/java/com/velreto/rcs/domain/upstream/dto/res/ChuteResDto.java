/*
 * Jackson-mapped holder of a request ID, a barcode and its chute codes; unknown JSON fields are
 * ignored.
 */
package com.velreto.rcs.domain.upstream.dto.res;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

import java.util.List;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class ChuteResDto {
    private String requestId;
    private String barcode;
    private List<String> chuteCodes;
}
