package com.velreto.rcs.domain.event.async;

import com.velreto.rcs.framework.message.AsyncEvent;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

/**
 * 格口已满光电触发
 */
@Getter
@Setter
@SuperBuilder
@NoArgsConstructor
@ToString
public class AsyncChuteFullPhotoelectric extends AsyncEvent {

    /**
     * 格口tagid
     */
    private String tagId;

    /**
     * 状态 1:检测到 2:解除
     */
    private Integer status;

}
