/*
 * SimpleChannelInboundHandler releases each packet after the empty channelRead0 returns, so
 * received datagrams are dropped.
 */
package com.velreto.rcs.framework.udp;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.DatagramPacket;

public class UdpHandler extends SimpleChannelInboundHandler<DatagramPacket> {

    @Override
    protected void channelRead0(ChannelHandlerContext channelHandlerContext, DatagramPacket datagramPacket) throws Exception {
    }
}
