/*
 * Contract for starting, stopping and sending datagrams through a UDP server.
 */
package com.velreto.rcs.framework.udp;

import io.netty.channel.socket.DatagramPacket;

public interface UdpServer {

	void run();

	void run(Integer port);

	void stop();

	void post(DatagramPacket datagramPacket);
}
