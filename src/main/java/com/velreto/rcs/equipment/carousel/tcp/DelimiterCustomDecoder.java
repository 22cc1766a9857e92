/*
 * Cuts inbound bytes on the delimiter, then runs a length-field decoder (6000 max, field offset 0,
 * 2 bytes) on the buffer and returns its result. The delimiter frame only shows that a full
 * delimiter arrived. When the length decoder returns nothing, the reader index moves back so the
 * next call finds the delimiter again.
 */
package com.velreto.rcs.equipment.carousel.tcp;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.DelimiterBasedFrameDecoder;

import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DelimiterCustomDecoder extends DelimiterBasedFrameDecoder {
    private static final Logger log = LoggerFactory.getLogger(DelimiterCustomDecoder.class);
    private static final int MAX_FRAME_LENGTH = 6000;
    private final LengthCustomDecoder lengthCustomDecoder;
    private final Integer separatorLength;

    public DelimiterCustomDecoder(final ByteBuf delimiter) {
        super(MAX_FRAME_LENGTH, delimiter);
        // With a 2-byte delimiter this is 4: the delimiter plus the two bytes just before it.
        this.separatorLength = delimiter.readableBytes() + 2;
        this.lengthCustomDecoder = new LengthCustomDecoder(MAX_FRAME_LENGTH, 0, 2);
    }

    @Override
    protected Object decode(final ChannelHandlerContext ctx, final ByteBuf buffer) throws Exception {
        // 先用父类按分隔符切出一帧，frame 可能为 null（数据还没凑齐一整帧）
        final ByteBuf frame = (ByteBuf) super.decode(ctx, buffer);
        // A null frame means no delimiter has arrived yet; the dump uses getBytes at an absolute
        // index, so the reader index stays put for the next call.
        if (frame == null) {
            /* 将可读字节转为可打印文本 */
            log.error("木马通信 消息解码失败，帧为空！ 消息：{}", buffer);
            int readable = buffer.readableBytes();
            byte[] bytes = new byte[readable];
            buffer.getBytes(buffer.readerIndex(), bytes); // 不移动读指针
            log.error(
                    "木马通信 消息解码失败，帧为空！ 可读字节数：{} 内容(hex)：{}",
                    readable,
                    ByteBufUtil.hexDump(bytes));
            log.error("木马通信 消息解码失败，可读内容(ASCII)：{}", new String(bytes, StandardCharsets.UTF_8));
            return null;
        }
        // super.decode has already moved the buffer past the frame and its delimiter, so the
        // length decoder reads the bytes after it, and the frame itself is only released.
        try {// 用长度解码器处理缓冲区，未得到结果时回退读指针
            final Object decodeProcess = this.lengthCustomDecoder.decodeProcess(ctx, buffer);
            if (null == decodeProcess) {
                final int currentReaderIndex = buffer.readerIndex();
                // Steps back over the delimiter and the two bytes before it, so the next decode
                // call cuts at the same delimiter again.
                buffer.readerIndex(currentReaderIndex - this.separatorLength);
            }
            return decodeProcess;
        } finally {
            // 释放切出的帧
            frame.release();
        }
    }
}
