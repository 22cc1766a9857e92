/*
 * Last inbound handler on a carousel channel. It hands each decoded frame, with its channel, to
 * the engine, logs disconnects, and closes the connection on any pipeline exception.
 */
package com.velreto.rcs.equipment.carousel.tcp;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 木马通信 Netty处理器：将解码后的帧（含长度字段）交给TCP服务引擎
 */
public class TcpServerNettyHandler extends SimpleChannelInboundHandler<ByteBuf> {

    private static final Logger log = LoggerFactory.getLogger(TcpServerNettyHandler.class);

    private final DefaultTcpServerEngine engine;

    public TcpServerNettyHandler(final DefaultTcpServerEngine engine) {
        this.engine = engine;
    }

    @Override
    protected void channelRead0(final ChannelHandlerContext ctx, final ByteBuf msg) {
        // The frame is copied into a byte array because SimpleChannelInboundHandler releases msg
        // once channelRead0 returns, so the engine must not keep the ByteBuf.
        engine.receive(ctx.channel(), ByteBufUtil.getBytes(msg));
    }

    @Override
    public void channelInactive(final ChannelHandlerContext ctx) throws Exception {
        log.warn("木马通信 连接断开! 版型: {} 地址: {}", engine.getStereotypeNo(), ctx.channel().remoteAddress());
        super.channelInactive(ctx);
    }

    @Override
    public void exceptionCaught(final ChannelHandlerContext ctx, final Throwable cause) {
        log.error("木马通信 连接异常，关闭连接! 版型: {} 地址: {}", engine.getStereotypeNo(), ctx.channel().remoteAddress(), cause);
        // Closing the channel makes it inactive, so channelInactive then logs the disconnect as
        // well.
        ctx.close();
    }
}
