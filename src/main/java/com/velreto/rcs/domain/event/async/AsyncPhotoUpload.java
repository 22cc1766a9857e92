package com.velreto.rcs.domain.event.async;

import com.velreto.rcs.framework.message.AsyncEvent;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

/**
 * 地牛拍照回调事件
 */
@Getter
@Setter
@SuperBuilder
@NoArgsConstructor
@ToString
public class AsyncPhotoUpload extends AsyncEvent {

    /**
     * 照片ID
     */
    private String photoId;

    /**
     * 工位编号
     */
    private String workstationNo;

    /**
     * 条码
     */
    private String barcode;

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
    private String weight;

    /**
     * 当前处理的任务id
     */
    private Long taskId;

}
