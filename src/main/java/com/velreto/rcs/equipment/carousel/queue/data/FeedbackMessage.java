/*
 * Pairs an operation state with the task numbers it covers; Lombok supplies accessors, builder and
 * constructors.
 */
package com.velreto.rcs.equipment.carousel.queue.data;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class FeedbackMessage {
    /**
     * 操作状态
     */
    private Boolean state;
    /**
     * 任务编号
     */
    private List<Long> taskNo;
}
