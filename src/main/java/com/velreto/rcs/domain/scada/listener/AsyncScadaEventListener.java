/*
 * Forwards four kinds of Spring application events to SCADA over the websocket layer. Each
 * listener runs on Spring's async executor, so the publisher's thread does not wait for the send.
 * Each listener puts its payload into a WebsocketMessage addressed to "SCADA", with a type tag
 * that tells the receiver which event it is, and passes the message to WsManager.send. Load and
 * unload events first normalize the vehicle number through cleanCode.
 */
package com.velreto.rcs.domain.scada.listener;

import com.velreto.rcs.domain.event.async.AsyncChuteStateChange;
import com.velreto.rcs.domain.event.async.AsyncGoodsUnload;
import com.velreto.rcs.domain.event.async.AsyncScadaGoodsLoad;
import com.velreto.rcs.domain.event.async.AsyncVehicleHeadInfo;
import com.velreto.rcs.domain.scada.dto.ScadaChuteStateChange;
import com.velreto.rcs.domain.scada.dto.ScadaGoodsLoadDto;
import com.velreto.rcs.framework.websocket.WebsocketMessage;
import com.velreto.rcs.framework.websocket.WsManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

/**
 * SCADA异步事件监听，通过websocket转发给SCADA（AsyncScadaEventListener）
 */
@Component
public class AsyncScadaEventListener {
    private static final Logger log = LoggerFactory.getLogger(AsyncScadaEventListener.class);

    @EventListener
    @Async
    public void goodsLoad(AsyncScadaGoodsLoad goodsLoad) {
        // The load event is copied into a separate DTO, with the event's slot number becoming the
        // DTO's chute number.
        ScadaGoodsLoadDto scadaGoodsLoadDto = new ScadaGoodsLoadDto();
        scadaGoodsLoadDto.setWorkstationNo(goodsLoad.getWorkstationNo());
        scadaGoodsLoadDto.setChuteNo(goodsLoad.getSlotNo());
        // 清理车辆代码后传递给SCADA
        scadaGoodsLoadDto.setVehicleNo(cleanCode(goodsLoad.getVehicleNo()));
        WebsocketMessage message = WebsocketMessage.builder()
                .workstationNo("SCADA")
                .type("GOODS_LOADED")
                .payload(scadaGoodsLoadDto)
                .build();
        WsManager.send(message);
    }

    @EventListener
    @Async
    public void goodsUnload(AsyncGoodsUnload goodsUnload) {
        // 清理车辆代码后传递给SCADA
        goodsUnload.setVehicleNo(cleanCode(goodsUnload.getVehicleNo()));
        WebsocketMessage message = WebsocketMessage.builder()
                .workstationNo("SCADA")
                .type("GOODS_UNLOADED")
                .payload(goodsUnload)
                .build();
        WsManager.send(message);
    }

    @EventListener
    @Async
    public void chuteStateChange(AsyncChuteStateChange asyncChuteStateChange) {
        ScadaChuteStateChange scadaChuteStateChange = new ScadaChuteStateChange();
        scadaChuteStateChange.setChuteNo(asyncChuteStateChange.getChuteNo());
        scadaChuteStateChange.setPacked(asyncChuteStateChange.getToPacked());
        // The target locked flag is carried in the DTO's state field.
        scadaChuteStateChange.setState(asyncChuteStateChange.getToLocked());
        WebsocketMessage message = WebsocketMessage.builder()
                .workstationNo("SCADA")
                .type("CHUTE_STATE_CHANGE")
                .payload(scadaChuteStateChange)
                .build();
        WsManager.send(message);
    }

    @EventListener
    @Async
    public void vehicleHeadInfo(AsyncVehicleHeadInfo asyncVehicleHeadInfo) {
        // The event object is sent unchanged as the payload.
        WebsocketMessage message = WebsocketMessage.builder()
                .workstationNo("SCADA")
                .type("FIRST_VEHICLE_LOCATION")
                .payload(asyncVehicleHeadInfo)
                .build();
        WsManager.send(message);
    }
    
    /**
     * 清理车辆代码
     * 规则：
     * 1. 如果以"V"开头，去掉"V"
     * 2. 如果去掉"V"后剩余的数字以0开头，去掉开头的0
     * 3. 结果为空时返回"0"
     * 4. 其他情况保持原样
     */
    private static String cleanCode(String code) {
        // Null and empty input are returned as they are, so null stays null and "" stays "", not
        // "0".
        if (code == null || code.isEmpty()) {
            return code;
        }
        
        // 去掉V前缀
        if (code.startsWith("V")) {
            code = code.substring(1);
        }
        
        // 如果剩余的数字以0开头，去掉0
        code = code.replaceFirst("^0+", "");
        
        // 空字符串处理
        if (code.isEmpty()) {
            return "0";
        }
        
        return code;
    }
}
