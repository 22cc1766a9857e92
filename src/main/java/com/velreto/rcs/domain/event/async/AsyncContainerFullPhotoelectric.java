/*
 * Async event pairing a chute id with a container-full photoelectric status. It carries data only
 * and adds these two fields to AsyncEvent.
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
public class AsyncContainerFullPhotoelectric extends AsyncEvent {

    /**
     * 格口id
     */
    private Long chuteId;

    /**
     * 状态(1:异常 2:正常(异常检测))
     */
    private Integer status;
}
