package com.velreto.rcs.domain.event.async;

import com.velreto.rcs.framework.message.AsyncEvent;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

/**
 * SCADA商品装载事件
 */
@Getter
@Setter
@SuperBuilder
@NoArgsConstructor
@ToString
public class AsyncScadaGoodsLoad extends AsyncEvent {

    /**
     * 工作站号
     */
    private String workstationNo;

    /**
     * 运输车编码
     */
    private String vehicleNo;

    /**
     * 格口号
     */
    private String slotNo;

}
