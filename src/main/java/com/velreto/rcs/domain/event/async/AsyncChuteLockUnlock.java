package com.velreto.rcs.domain.event.async;

import com.velreto.rcs.framework.message.AsyncEvent;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

/**
 * 格口锁格异步事件
 */
@Getter
@Setter
@SuperBuilder
@NoArgsConstructor
@ToString
public class AsyncChuteLockUnlock extends AsyncEvent {

    /**
     * 格口id
     */
    private Long chuteId;

}
