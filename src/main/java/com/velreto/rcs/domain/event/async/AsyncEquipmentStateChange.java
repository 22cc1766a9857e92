package com.velreto.rcs.domain.event.async;

import com.velreto.rcs.framework.message.AsyncEvent;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

/**
 * 设备状态变化异步事件
 */
@Getter
@Setter
@SuperBuilder
@NoArgsConstructor
@ToString
public class AsyncEquipmentStateChange extends AsyncEvent {

    /**
     * 设备状态
     */
    private Integer state;

}
