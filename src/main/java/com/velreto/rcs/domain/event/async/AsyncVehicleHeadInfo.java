/*
 * Async event that reports one vehicle's position: its vehicle number, a location reading and a
 * time value.
 */
package com.velreto.rcs.domain.event.async;

import com.velreto.rcs.framework.message.AsyncEvent;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

/**
 * 货车状态通信Bean
 */
@Getter
@Setter
@SuperBuilder
@NoArgsConstructor
@ToString
public class AsyncVehicleHeadInfo extends AsyncEvent {
    private Double location;
    private String vehicleNo;
    /**
     * Primitive, so an unset time is 0, never null.
     */
    private long time;
}
