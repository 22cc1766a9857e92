/*
 * Starts, tracks and stops the TCP servers for the carousel and the workstation feeders, keyed by
 * stereotypeNo. create loads the configuration, then builds a DefaultTcpServerEngine for each
 * server and feeder entry, configures and runs it, and registers it. get reads the static map from
 * anywhere, and destroy stops every engine and clears the map and the feeder list.
 */
package com.velreto.rcs.equipment.carousel.tcp;

import com.velreto.rcs.equipment.carousel.tcp.data.TcpServerFixedConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 木马通信 TCP服务管理器，按版型编号管理木马及工作站供料器的TCP服务
 */
@Component
public class TcpServerEngineManager {

    private static final Logger log = LoggerFactory.getLogger(TcpServerEngineManager.class);

    /**
     * 版型编号 -> TCP服务
     */
    private static final Map<String, TcpServerEngine> ENGINES = new ConcurrentHashMap<>();

    @Resource
    private CarouselConfiguration carouselConfiguration;

    /**
     * 读取配置，为木马及每个工作站供料器创建、配置并启动TCP服务
     */
    public void create() {
        carouselConfiguration.initCarouselConfiguration();
        // Copying the list keeps addAll from changing CarouselConfiguration.TCP_SERVER_INFOS
        // itself.
        List<TcpServerFixedConfiguration> configurations = new ArrayList<>(CarouselConfiguration.TCP_SERVER_INFOS);
        configurations.addAll(CarouselConfiguration.TCP_FEEDER_SERVER_INFOS);
        for (TcpServerFixedConfiguration configuration : configurations) {
            DefaultTcpServerEngine engine = new DefaultTcpServerEngine(configuration);
            engine.config();
            engine.run();
            ENGINES.put(configuration.getStereotypeNo(), engine);
            log.info("木马通信 TCP服务已启动! 版型: {} 端口: {}", configuration.getStereotypeNo(), configuration.getPort());
        }
    }

    /**
     * 停止所有TCP服务及客户端心跳检测，清空配置
     */
    public void destroy() {
        ENGINES.values().forEach(engine -> {
            engine.clientMapGet().values().forEach(ClientEngine::shutDownScheduledExecutor);
            engine.stop();
        });
        ENGINES.clear();
        carouselConfiguration.destroyCarouselConfiguration();
        CarouselConfiguration.TCP_FEEDER_SERVER_INFOS.clear();
    }

    /**
     * 按版型编号获取TCP服务
     */
    public static TcpServerEngine get(String stereotypeNo) {
        // Returns null for an unknown stereotypeNo, and for every stereotypeNo between destroy and
        // the next create.
        return ENGINES.get(stereotypeNo);
    }
}
