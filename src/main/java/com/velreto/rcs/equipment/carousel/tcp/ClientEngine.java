/*
 * Wraps one connected channel with a heartbeat watchdog and a blocking send. create stamps the
 * activity time, marks the owning TcpServerEngine CONNECTED and schedules a check every `second`
 * seconds. Incoming traffic must keep calling updateTimeStamp. When two consecutive checks see the
 * same stamp, the channel is disconnected, the watchdog stops and the engine state becomes
 * NOT_STARTED.
 */
package com.velreto.rcs.equipment.carousel.tcp;

import com.velreto.rcs.equipment.carousel.tcp.data.CarouselState;

import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;

import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import lombok.Data;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 木马通信 Server引擎 | 缓存 Channel 检测 | 活跃时间设置
 */
@Data
public class ClientEngine {

    private static final Logger log = LoggerFactory.getLogger(ClientEngine.class);

    /**
     * 心跳调度池
     */
    private final ScheduledExecutorService pollingPool;

    /**
     * 木马通信 服务
     */
    private final TcpServerEngine tcpServerEngine;

    /**
     * 最后活跃时间
     */
    private volatile Long timeStamp;

    /**
     * 通道
     */
    private Channel channel;

    /**
     * 心跳超时间隔时间 单位(秒)
     */
    private Integer second;

    /**
     * 构造方法
     *
     * @param channel
     */
    public ClientEngine(Channel channel, TcpServerEngine tcpServerEngine) {
        this.tcpServerEngine = tcpServerEngine;
        // The interval is read once here, so later configuration changes do not affect this
        // instance.
        this.second = tcpServerEngine.getConfig().getCommunicationInfo().getReg().getSecond();
        this.channel = channel;
        // A single-thread scheduler owned by this instance; it is shut down on timeout or through
        // shutDownScheduledExecutor.
        pollingPool = new ScheduledThreadPoolExecutor(1, Executors.defaultThreadFactory());
    }

    /**
     * 创建
     */
    public void create() {
        this.timeStamp = System.currentTimeMillis();
        // Starting at 0 makes the immediate first check just record the stamp. A timeout fires at
        // the first check that finds no update since the previous one, which is between one and
        // two intervals after the last update.
        AtomicReference<Long> oldTime = new AtomicReference<>(0L);
        pollingPool.scheduleAtFixedRate(new Thread(() -> {
            if (Objects.equals(timeStamp, oldTime.get())) {
                channel.disconnect();
                channel.closeFuture();
                log.error("木马通信 心跳超时，断开连接等待重连！版型: {}", getTcpServerEngine().getConfig().getStereotypeNo());
                // Stopping the scheduler ends further checks, so one ClientEngine times out at
                // most once.
                pollingPool.shutdown();
                tcpServerEngine.updateState(CarouselState.NOT_STARTED);
            } else {
                oldTime.set(timeStamp);
            }
        }), 0, second, TimeUnit.SECONDS);
        // The first check runs at delay 0 but cannot time out, so CONNECTED is not immediately
        // overwritten.
        tcpServerEngine.updateState(CarouselState.CONNECTED);
    }

    /**
     * 更新时间戳
     */
    public void updateTimeStamp() {
        this.timeStamp = System.currentTimeMillis();
    }

    /**
     * 发送消息
     *
     * @param bytes
     */
    public boolean send(byte[] bytes) {
        if (channel != null) {
            try {
                ChannelFuture future = channel.writeAndFlush(Unpooled.wrappedBuffer(bytes));
                if (future == null) {
                    return false;
                }
                // The send waits at most 100 ms. A slower write returns false even if it completes
                // later, and an interrupt during the wait lands in the catch.
                if (!future.await(100L, TimeUnit.MILLISECONDS)) {
                    log.error("木马通信 发送消息超时！版型: {}", getTcpServerEngine().getConfig().getStereotypeNo());
                    return false;
                }
                return future.isSuccess();
            } catch (Exception exception) {
                log.error("木马通信 发送消息异常！版型: {}", getTcpServerEngine().getConfig().getStereotypeNo());
                log.error("系统错误！消息:", exception);
                return false;
            }
        }
        log.error("木马通信 连接为空！版型: {}", getTcpServerEngine().getConfig().getStereotypeNo());
        return false;
    }

    /**
     * 关闭调度线程池
     */
    public void shutDownScheduledExecutor() {
        if (!ObjectUtils.isEmpty(pollingPool)) {
            pollingPool.shutdown();
        }

    }

}
