package com.velreto.rcs.domain.event.async;

import com.velreto.rcs.framework.message.SyncEvent;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

/**
 * 格口组状态变化事件
 */
@Getter
@Setter
@SuperBuilder
@NoArgsConstructor
public class SyncChuteGroupStateChange extends SyncEvent {
    /**
     * 格口组
     */
    private String chuteGroupNo;
    /**
     * 是否控制模块告警
     */
    private Boolean alarm;
    /**
     * 是否急停
     */
    private Boolean emergencyStop;
}
