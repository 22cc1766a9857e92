package com.velreto.rcs.equipment.carousel.tcp;

import com.velreto.rcs.equipment.carousel.queue.data.PlcActionMessages;
import com.velreto.rcs.equipment.carousel.tcp.data.CarouselState;
import com.velreto.rcs.equipment.carousel.tcp.data.TcpServerFixedConfiguration;
import com.velreto.rcs.framework.web.Response;

import java.util.Map;

/**
 * 木马通信 TCP服务引擎
 */
public interface TcpServerEngine {

    /**
     * 配置（创建消息队列）
     */
    void config();

    /**
     * 启动服务
     */
    void run();

    /**
     * 停止服务
     */
    void stop();

    /**
     * 服务状态
     */
    CarouselState getState();

    /**
     * 发送消息给木马，等待ACK
     */
    Response<String> post(PlcActionMessages plcActionMessages);

    /**
     * 服务配置
     */
    TcpServerFixedConfiguration getConfig();

    /**
     * 已注册的客户端，按通道ID
     */
    Map<String, ClientEngine> clientMapGet();

    /**
     * 更新服务状态
     */
    void updateState(CarouselState carouselState);

    /**
     * 版型编号
     */
    String getStereotypeNo();
}
