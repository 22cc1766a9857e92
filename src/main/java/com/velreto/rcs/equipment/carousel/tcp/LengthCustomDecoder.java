/*
 * Netty frame decoder that cuts frames by a length field. It adds an extra decode entry that also
 * consumes the length field when the frame is not yet complete.
 */
package com.velreto.rcs.equipment.carousel.tcp;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;

/**
 * 木马通信 长度解码器：分隔符之后按长度字段切帧，帧内保留长度字段
 */
public class LengthCustomDecoder extends LengthFieldBasedFrameDecoder {

    private final int lengthFieldLength;

    public LengthCustomDecoder(final int maxFrameLength, final int lengthFieldOffset, final int lengthFieldLength) {
        super(maxFrameLength, lengthFieldOffset, lengthFieldLength);
        this.lengthFieldLength = lengthFieldLength;
    }

    /**
     * 帧未收全时仍读过长度字段，DelimiterCustomDecoder 按“分隔符长度+2”回退读指针到分隔符起点
     */
    public Object decodeProcess(final ChannelHandlerContext ctx, final ByteBuf in) throws Exception {
        final Object frame = super.decode(ctx, in);
        // Netty returns null without moving the reader index when the frame is incomplete.
        // Skipping lengthFieldLength bytes here gives DelimiterCustomDecoder a known offset for
        // its rewind.
        if (frame == null && in.readableBytes() >= lengthFieldLength) {
            in.skipBytes(lengthFieldLength);
        }
        return frame;
    }
}
