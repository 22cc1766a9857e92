/*
 * Wraps a Netty NIO datagram channel that hands inbound packets to the supplied handler and sends
 * outbound packets through the bound channel. run creates the event loop group and bootstrap and
 * starts the bind. post writes through the channel from that bind, and stop shuts the group down.
 * post and stop rely on fields that run sets, so they only act after a run.
 */
package com.velreto.rcs.framework.udp;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.DatagramPacket;
import io.netty.channel.socket.nio.NioDatagramChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultUdpServer implements UdpServer {

	private static final Logger log = LoggerFactory.getLogger(DefaultUdpServer.class);

	private final SimpleChannelInboundHandler<DatagramPacket> udpHandler;

	private EventLoopGroup eventLoopGroup;
	private Bootstrap bootstrap;
	private ChannelFuture channelFuture;

	public DefaultUdpServer(SimpleChannelInboundHandler<DatagramPacket> udpHandler) {
		this.udpHandler = udpHandler;
	}

	@Override
	public void run() {
		// Port 0 lets the operating system pick a free ephemeral port.
		run(0);
	}

	@Override
	public void run(Integer port) {
		eventLoopGroup = new NioEventLoopGroup();
		try {
			bootstrap = new Bootstrap();
			bootstrap
					.group(eventLoopGroup)
					.channel(NioDatagramChannel.class)
					.option(ChannelOption.SO_BROADCAST, true)
					.handler(udpHandler);
			// The returned future is not awaited, so run returns before the socket is bound.
			channelFuture = bootstrap.bind(port);
		} catch (Exception e) {
			log.error("connect udp server fail:{}", e.toString());
			// Clearing the fields means a later stop hits a null group, and its catch only logs
			// that.
			eventLoopGroup = null;
			bootstrap = null;
		}
	}

	@Override
	public void stop() {
		try {
			eventLoopGroup.shutdownGracefully();
			eventLoopGroup = null;
			bootstrap = null;
		} catch (Exception e) {
			log.error("stop udp server fail:{}", e.toString());
		}
	}

	@Override
	public void post(DatagramPacket dp) {
		try {
			// Uses the channel from the last run; before any run the null future throws and the
			// error is only logged.
			channelFuture.channel().writeAndFlush(dp);
		} catch (Exception e) {
			log.error("send udp message fail:{}", e.toString());
		}
	}
}
