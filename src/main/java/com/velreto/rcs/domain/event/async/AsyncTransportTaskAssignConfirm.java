package com.velreto.rcs.domain.event.async;

import java.util.List;

import com.velreto.rcs.framework.message.AsyncEvent;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

/**
 * 运输任务下发确认事件（木马批次反馈）
 */
@Getter
@Setter
@SuperBuilder
@NoArgsConstructor
@ToString
public class AsyncTransportTaskAssignConfirm extends AsyncEvent {

    /**
     * 下发结果
     */
    private Boolean result;

    /**
     * RCS任务号列表
     */
    private List<Long> tasks;

}
