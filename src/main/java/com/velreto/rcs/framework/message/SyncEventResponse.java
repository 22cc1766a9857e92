/*
 * Base for publishSync results, with a success flag and a message. Builders start result at false.
 */
package com.velreto.rcs.framework.message;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

@Getter
@Setter
@SuperBuilder
@NoArgsConstructor
public abstract class SyncEventResponse {

    @Builder.Default
    private Boolean result = false;

    private String message;
}
