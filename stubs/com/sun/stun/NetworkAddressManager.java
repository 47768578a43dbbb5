/*
 * Stand-in for the voice bridge's client library (not served by any registry): finds the local
 * address that routes to the bridge, and asks the bridge's SIP (UDP) port which address it sees.
 */
package com.sun.stun;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class NetworkAddressManager {

    /** spec is "server:host:port:timeout"; the answer is the local end of a route to host:port. */
    public static InetAddress getPrivateLocalAddress(String spec) throws UnknownHostException {
	String[] s = spec.split(":");
	if (s.length < 3) {
	    throw new UnknownHostException("Bad server spec " + spec);
	}
	try (DatagramSocket socket = new DatagramSocket()) {
	    socket.connect(new InetSocketAddress(InetAddress.getByName(s[1]), Integer.parseInt(s[2])));
	    InetAddress local = socket.getLocalAddress();
	    if (local == null || local.isAnyLocalAddress()) {
		throw new UnknownHostException("No route to " + s[1]);
	    }
	    return local;
	} catch (IOException | NumberFormatException e) {
	    throw new UnknownHostException(e.getMessage());
	}
    }

    /** Sends "STUN" from socket to the bridge, which answers "STUN host:port" as it sees us. */
    public static InetSocketAddress getPublicAddressFor(InetSocketAddress server, DatagramSocket socket)
	    throws IOException {
	byte[] probe = "STUN".getBytes("UTF-8");
	socket.setSoTimeout(2000);
	socket.send(new DatagramPacket(probe, probe.length, server));
	DatagramPacket reply = new DatagramPacket(new byte[512], 512);
	try {
	    socket.receive(reply);
	} catch (SocketTimeoutException e) {
	    throw new IOException("No answer from " + server);
	}
	String s = new String(reply.getData(), 0, reply.getLength(), "UTF-8");
	if (!s.startsWith("STUN ")) {
	    throw new IOException("Bad answer from " + server + ": " + s);
	}
	String address = s.substring(5).trim();
	int ix = address.lastIndexOf(':');
	return new InetSocketAddress(InetAddress.getByName(address.substring(0, ix)),
	    Integer.parseInt(address.substring(ix + 1)));
    }
}
