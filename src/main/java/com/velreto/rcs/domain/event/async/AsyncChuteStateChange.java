/*
 * Async event carrying a chute's new lock and packed states with its id and number. The command
 * service publishes it after persisting those states during consolidation.
 */
package com.velreto.rcs.domain.event.async;

import com.velreto.rcs.framework.message.AsyncEvent;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

@Getter
@Setter
@SuperBuilder
@NoArgsConstructor
public class AsyncChuteStateChange extends AsyncEvent {

    /**
     * 格口id
     */
    private Long id;

    /**
     * 格口编号
     */
    private String chuteNo;

    /**
     * 格口包装状态
     */
    private Integer toPacked;

    /**
     * 格口锁格状态
     */
    private Integer toLocked;
}
