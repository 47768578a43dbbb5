/*
 * Stand-in for the voice bridge's client library (not served by any registry): echoes UDP
 * probes off the bridge's SIP port and measures loss and round trip times.
 */
package com.sun.voip;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

public class NetworkTester {
    private final NetworkTestResults results = new NetworkTestResults();

    public NetworkTester(String host, int sipPort, int packets) throws IOException {
	InetSocketAddress bridge = new InetSocketAddress(host, sipPort);
	long[] elapsed = new long[packets];
	int received = 0;
	try (DatagramSocket socket = new DatagramSocket()) {
	    socket.setSoTimeout(500);
	    for (int i = 0; i < packets; i++) {
		byte[] probe = ("ECHO " + i).getBytes("UTF-8");
		long start = System.nanoTime();
		socket.send(new DatagramPacket(probe, probe.length, bridge));
		DatagramPacket reply = new DatagramPacket(new byte[512], 512);
		try {
		    while (true) {
			socket.receive(reply);
			String s = new String(reply.getData(), 0, reply.getLength(), "UTF-8");
			if (s.equals("ECHO " + i)) {
			    elapsed[received++] = (System.nanoTime() - start) / 1000000;
			    break;
			}
		    }
		} catch (SocketTimeoutException e) {
		}
	    }
	}
	results.packetsSent = packets;
	results.packetsReceived = received;
	results.elapsedTimes = Arrays.copyOf(elapsed, received);
	double mean = 0;
	for (long e : results.elapsedTimes) {
	    mean += e;
	}
	mean = received == 0 ? 0 : mean / received;
	double var = 0;
	for (long e : results.elapsedTimes) {
	    var += (e - mean) * (e - mean);
	}
	results.stddev = received == 0 ? 0 : Math.sqrt(var / received);
    }

    public NetworkTestResults getNetworkTestResults() {
	return results;
    }
}
