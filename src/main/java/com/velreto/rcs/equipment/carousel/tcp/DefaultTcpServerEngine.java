/*
 * Runs a Netty TCP server for one carousel configuration and moves messages both ways between PLC
 * clients and the application. Inbound bytes are split by the configured delimiter, and each frame
 * goes to receive. On the worker pool, receive decodes the header, picks a
 * CommunicationMessageHandler by command, forwards business events to the process service and may
 * send an ACK back. Outbound, post encodes an action, puts the delimiter in front, writes it
 * through the client engine found by channel ID, and waits on an AckLock keyed by message ID,
 * resending if it fails. Both directions look up the clients map by the channel ID text read from
 * the message, and run sets the state to RUNNING only after a successful bind.
 */
package com.velreto.rcs.equipment.carousel.tcp;

import cn.hutool.core.thread.ThreadFactoryBuilder;
import cn.hutool.json.JSONUtil;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.velreto.rcs.equipment.carousel.queue.ReceiveProcessMsgService;
import com.velreto.rcs.equipment.carousel.queue.bus.BusQueueManger;
import com.velreto.rcs.equipment.carousel.queue.data.PlcActionMessages;
import com.velreto.rcs.equipment.carousel.queue.data.PlcEventMessages;
import com.velreto.rcs.equipment.carousel.tcp.communication.CommunicationMessageHandler;
import com.velreto.rcs.equipment.carousel.tcp.communication.CommunicationType;
import com.velreto.rcs.equipment.carousel.tcp.data.CarouselState;
import com.velreto.rcs.equipment.carousel.tcp.data.DataSchemaItemByteFixed;
import com.velreto.rcs.equipment.carousel.tcp.data.ResponseCommunication;
import com.velreto.rcs.equipment.carousel.tcp.data.TcpServerFixedConfiguration;
import com.velreto.rcs.equipment.carousel.tcp.queue.AckLock;
import com.velreto.rcs.equipment.carousel.tcp.queue.AckManager;
import com.velreto.rcs.equipment.carousel.tcp.util.PlcFieldDecoder;
import com.velreto.rcs.equipment.carousel.tcp.util.TransformerFixed;
import com.velreto.rcs.framework.message.EventDispatcher;
import com.velreto.rcs.framework.system.ApplicationContextHolder;
import com.velreto.rcs.framework.util.JacksonHelper;
import com.velreto.rcs.framework.web.Response;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultTcpServerEngine implements TcpServerEngine {
    private static final Logger log = LoggerFactory.getLogger(DefaultTcpServerEngine.class);
    protected final TcpServerFixedConfiguration tcpServerFixedConfiguration;
    protected final BusQueueManger busQueueManger;
    /**
     * Keyed by the channel ID string taken from the configured header path; post and the ACK path
     * in receive both read it, and clientMapGet hands out this same map.
     */
    private final Map<String, ClientEngine> clients;
    private final EventDispatcher eventDispatcher;
    protected CarouselState carouselState;
    private EventLoopGroup childGroup;
    private EventLoopGroup parentGroup;
    /**
     * Core size 25 and max 50, but ThreadPoolExecutor adds threads beyond the core only when its
     * queue refuses a task, and this LinkedBlockingDeque has no bound, so receive tasks run on at
     * most 25 threads.
     */
    private final ExecutorService service;

    protected DefaultTcpServerEngine(final TcpServerFixedConfiguration tcpServerFixedConfiguration) {
        this.tcpServerFixedConfiguration = tcpServerFixedConfiguration;
        this.clients = new HashMap<>();
        // Beans come from the application context inside the constructor, so the context must be
        // ready before an engine is built.
        this.eventDispatcher = ApplicationContextHolder.getBean("eventDispatcher", EventDispatcher.class);
        this.carouselState = CarouselState.NOT_STARTED;
        this.busQueueManger = ApplicationContextHolder.getBean("busQueueManger", BusQueueManger.class);
        this.service =
                new ThreadPoolExecutor(25, 50, 60, TimeUnit.SECONDS, new LinkedBlockingDeque<>(),
                        new ThreadFactoryBuilder().setNamePrefix("BROKER-POOL").build());
    }

    @Override
    public void config() {
        createBusQueue();
    }

    @Override
    public void run() {
        try {

            // The parent group accepts connections and the child group does the I/O of each
            // accepted channel, as the order of arguments to group() below shows.
            childGroup = new NioEventLoopGroup();
            parentGroup = new NioEventLoopGroup();
            DefaultTcpServerEngine defaultTcpServerEngine = this;
            // TCP_NODELAY sends short frames at once, and SO_LINGER 0 makes close drop unsent data
            // and reset the connection instead of lingering.
            ServerBootstrap bootstrap = new ServerBootstrap().group(parentGroup, childGroup).channel(NioServerSocketChannel.class)
                    .childOption(ChannelOption.TCP_NODELAY, true).childOption(ChannelOption.SO_LINGER, 0).childOption(ChannelOption.SO_KEEPALIVE, true)
                    .childOption(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT)
                    .childHandler(new ChannelInitializer<SocketChannel>() {
                        // Each accepted channel gets its own decoder, built from the delimiter
                        // string encoded as UTF-8, ahead of the handler, so the handler sees
                        // framed data.
                        @Override
                        protected void initChannel(SocketChannel channel) {
                            //解码器
                            channel.pipeline().addLast(new DelimiterCustomDecoder(Unpooled.copiedBuffer(tcpServerFixedConfiguration.getDelimiter().getBytes(StandardCharsets.UTF_8))));
                            channel.pipeline().addLast(new TcpServerNettyHandler(defaultTcpServerEngine));
                        }
                    });
            // sync blocks until the bind is done; a bind failure throws here, skips the RUNNING
            // update and goes to stop.
            bootstrap.bind(tcpServerFixedConfiguration.getPort()).sync();
            updateState(CarouselState.RUNNING);
        } catch (Exception e) {
            log.error("木马通信 TCP服务启动异常! 版型: {}", this.getConfig().getStereotypeNo(), e);
            this.stop();
        }
    }

    @Override
    public void stop() {
        try {
            // Child group first, then parent, each waited on; if run never created them the call
            // throws, is logged, and the finally block and the state reset still run.
            childGroup.shutdownGracefully().sync();
            parentGroup.shutdownGracefully().sync();
        } catch (Exception exception) {
            log.error("木马通信 TCP服务关闭异常! 版型: {}", this.getConfig().getStereotypeNo());
        } finally {
            // Clearing the fields lets a later run build fresh groups.
            childGroup = null;
            parentGroup = null;
        }
        updateState(CarouselState.NOT_STARTED);
    }


    @Override
    public CarouselState getState() {
        return this.carouselState;
    }

    /**
     * Encodes with the "action" schema, so the action message must hold both the channel ID and
     * the ack unique-code fields at the configured paths; the result is success only once the ACK
     * lock is signalled.
     */
    @Override
    public Response<String> post(final PlcActionMessages plcActionMessages) {
        //json对象
        ObjectNode objectNode = JacksonHelper.getMapper().valueToTree(plcActionMessages);

        //消息体字段
        DataSchemaItemByteFixed dataSchemaItemByteFixed = tcpServerFixedConfiguration.getActions().get("action");
        //转译
        byte[] bytes = TransformerFixed.encode(objectNode, dataSchemaItemByteFixed);
        //通道ID
        String channelId = objectNode.get(tcpServerFixedConfiguration.getHeaderConfig().getChannelIdPath()).asText();
        // An unknown channel ID leaves engine and channel null, and the null-channel check below
        // returns an error before any send.
        ClientEngine engine = this.clients.get(channelId);
        Channel channel = engine == null ? null : engine.getChannel();
        bytes = PlcFieldDecoder.prependByteArray(tcpServerFixedConfiguration.getDelimiter(), bytes);

        // This checks the value after the delimiter was put in front, so it catches a null result
        // from either encode or prepend.
        if (bytes == null) {
            log.error("木马通信 转译后消息为空! 版型: {} 原消息: {}", this.getConfig().getStereotypeNo(), plcActionMessages);
            return Response.error(null);
        }

        if (null == channel) {
            log.error("木马通信 通道为空! 版型: {}", this.getConfig().getStereotypeNo());
            return Response.error(null);
        }

        // count++ > 5 tests the old value, so sends happen while count is 0 through 5, six
        // attempts in all, and the seventh pass returns the error.
        byte count = 0;//n次尝试机制
        //消息ID
        String lockId = objectNode.get(tcpServerFixedConfiguration.getCommunicationInfo().getAck().getUniqueEncodePath()).asText();
        try {
            while (true) {
                if (count++ > 5) {
                    log.error("木马通信 发送消息重试超过5次! 版型: {}", this.getConfig().getStereotypeNo());
                    return Response.error(null);
                }

                // lockId is fixed before the loop, so this fails on the first pass or never; the
                // finally block still removes the lock for it.
                if (StringUtils.isBlank(lockId)) {
                    log.error("木马通信 消息ID为空! 版型: {} 消息: {}", this.getConfig().getStereotypeNo(), plcActionMessages);
                    return Response.error(null);
                }

                assert StringUtils.isNotBlank(lockId);
                // The lock is held across the send and the await; a send that reports false
                // unlocks and retries at once, while a wait longer than 1000 ms retries without
                // unlocking here.
                AckLock lock = AckManager.getLock(lockId, true);
                lock.lock();
                try {
                    if (!engine.send(bytes)) {
                        lock.unlock();
                        continue;
                    }
                    if (!lock.await(1000, TimeUnit.MILLISECONDS)) {
                        continue;
                    }
                } catch (Exception exception) {
                    log.error("木马通信 发送消息异常! 版型: {} 消息: {}", this.getConfig().getStereotypeNo(), plcActionMessages);
                    log.error("系统错误！消息: {} ", exception.getMessage());
                    continue;
                }
                log.info("木马通信 发送消息成功! 版型: {} 消息: {}", this.getConfig().getStereotypeNo(), JSONUtil.toJsonPrettyStr(plcActionMessages));
                // Reached only when the send succeeded and await returned true within the second.
                return Response.success();
            }
        } catch (Exception ex) {
            log.error("连续发送异常", ex);
        } finally {
            // Runs on every way out of the loop, so the lock for this message ID does not outlive
            // the call.
            AckManager.removeLock(lockId);
        }
        // Reached only when something outside the inner try throws, such as the lock lookup.
        return Response.error(null);
    }

    @Override
    public TcpServerFixedConfiguration getConfig() {
        return this.tcpServerFixedConfiguration;
    }

    @Override
    public Map<String, ClientEngine> clientMapGet() {
        return this.clients;
    }

    /**
     * Takes one framed message and its channel; the calling thread returns at once while decoding
     * and dispatch run on the pool.
     */
    public void receive(final Channel channel, final byte[] bytes) {
        // execute rather than submit, so an exception thrown here reaches the thread's
        // uncaught-exception handler instead of a discarded Future.
        service.execute(() -> {
            //先解析包头，对业务进行处理
            Integer index = tcpServerFixedConfiguration.getHeaderConfig().getIndex();
            Integer length = tcpServerFixedConfiguration.getHeaderConfig().getLength();
            // Copies the header slice from index to index + length; with index 2 and length 10
            // that is bytes 2 to 11, and copyOfRange pads with zeros if the frame is shorter.
            byte[] subArray = Arrays.copyOfRange(bytes, index, index + length);
            JsonNode nodeHeader = TransformerFixed.decode(subArray, tcpServerFixedConfiguration.getHeaderConfig().getDataSchemaItemByteFixed());
            assert nodeHeader != null;
            //通讯方式
            String cmd = nodeHeader.get(tcpServerFixedConfiguration.getEventsDispatch().getCmdPath()).asText();
            CommunicationMessageHandler communicationMessageHandler = null;
            //获取处理事件
            List<CommunicationMessageHandler> communicationMessageHandlers = ApplicationContextHolder.getBeans(CommunicationMessageHandler.class);
            // There is no break, so if several handlers share the command string the last one in
            // the bean list wins.
            for (CommunicationMessageHandler handler : communicationMessageHandlers) {
                final String type = handler.getType().getStr();
                if (type.equals(cmd)) {
                    communicationMessageHandler = handler;
                }
            }

            //未匹配时默认BET处理
            if (null == communicationMessageHandler) {
                // A command with no matching handler falls back to the first handler of type BET.
                communicationMessageHandler = communicationMessageHandlers.stream().filter(handler -> handler.getType().equals(CommunicationType.BET)).findFirst().orElse(null);
            }

            assert null != communicationMessageHandler;
            // The two flags in the result are independent: commMsgResult decides event forwarding
            // and ackResult decides the ACK reply.
            ResponseCommunication responseCommunication = communicationMessageHandler.deal(this, nodeHeader, channel);
            // The command maps to an event name, the name to a schema, and the whole frame, not
            // just the header slice, is decoded with it.
            if (responseCommunication.getCommMsgResult()) {
                //事件名字
                String eventName = tcpServerFixedConfiguration.getEventsDispatch().getEventsNames().get(cmd);
                //事件
                DataSchemaItemByteFixed dataSchemaItemByteFixed = tcpServerFixedConfiguration.getEvents().get(eventName);
                //转译业务
                JsonNode jsonNode = TransformerFixed.decode(bytes, dataSchemaItemByteFixed);
                final ReceiveProcessMsgService receiveProcessMsgService = ApplicationContextHolder.getBean("defaultProcessBusService");
                PlcEventMessages plcEventMessages = JacksonHelper.getMapper().convertValue(jsonNode, PlcEventMessages.class);
                //消息进队-接收消息
                receiveProcessMsgService.receive(this.getStereotypeNo(), plcEventMessages);
            }

            if (responseCommunication.getAckResult()) {
                //发送Ack消息给木马模组
                Integer lengthHeader = tcpServerFixedConfiguration.getHeaderConfig().getLength();
                ObjectNode objectNode = (ObjectNode) nodeHeader;
                // The ACK reuses the received header, so the channel ID and other header fields
                // echo the inbound ones; msgLength is the header length minus 2, so a 12-byte
                // header gives 10.
                objectNode.put("msgLength", lengthHeader - 2);
                objectNode.put("command", tcpServerFixedConfiguration.getCommunicationInfo().getAck().getKey());
                byte[] bytesAck = TransformerFixed.encode(objectNode, tcpServerFixedConfiguration.getHeaderConfig().getDataSchemaItemByteFixed());
                assert bytesAck != null;
                bytesAck = PlcFieldDecoder.prependByteArray(tcpServerFixedConfiguration.getDelimiter(), bytesAck);
                //通道ID
                String channelId = objectNode.get(tcpServerFixedConfiguration.getHeaderConfig().getChannelIdPath()).asText();
                try {
                    // An unknown channel ID gives a null engine, and the NullPointerException is
                    // caught and logged like a failed send.
                    ClientEngine engine = this.clients.get(channelId);
                    engine.send(bytesAck);
                } catch (Exception exception) {
                    log.error("系统错误! 木马通信 ACK响应失败！消息: {} ", exception.getMessage());
                }
            }
        });
    }

    @Override
    public void updateState(final CarouselState carouselState) {
        this.carouselState = carouselState;
    }

    @Override
    public String getStereotypeNo() {
        return tcpServerFixedConfiguration.getStereotypeNo();
    }

    //创建消息队列
    private void createBusQueue() {
        // Creates the bus queue keyed by this engine's stereotype number and PLC number.
        busQueueManger.createBusQueue(tcpServerFixedConfiguration.getStereotypeNo(), tcpServerFixedConfiguration.getPlcNo());
    }
}
