package com.velreto.rcs.domain.event.async;

import com.velreto.rcs.framework.message.AsyncEvent;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

/**
 * 包裹供包事件（木马申请策略 90）
 */
@Getter
@Setter
@SuperBuilder
@NoArgsConstructor
@ToString
public class AsyncParcelInduction extends AsyncEvent {

    /**
     * 申请ID
     */
    private Long applyId;

    /**
     * 工作站号
     */
    private String workstationNo;

    /**
     * 条码
     */
    private String barcode;

    /**
     * 照片ID
     */
    private String photoId;

    /**
     * 长
     */
    private Integer length;

    /**
     * 宽
     */
    private Integer width;

    /**
     * 高
     */
    private Integer height;

    /**
     * 重量
     */
    private Integer weight;

}
