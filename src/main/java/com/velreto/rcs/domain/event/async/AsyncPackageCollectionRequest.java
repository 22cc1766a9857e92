/*
 * Async event naming only the chute, by id, for which package collection is requested. It adds no
 * other data to AsyncEvent.
 */
package com.velreto.rcs.domain.event.async;

import com.velreto.rcs.framework.message.AsyncEvent;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

@Getter
@Setter
@SuperBuilder
@NoArgsConstructor
@ToString
public class AsyncPackageCollectionRequest extends AsyncEvent {

    /**
     * 格口id
     */
    private Long chuteId;

}
