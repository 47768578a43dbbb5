/*
 * Stand-in for the voice bridge's client library (not served by any registry): the control
 * connection (TCP, one command a line) to the bridge. A reader thread turns the bridge's
 * "STATUS" lines into CallStatus for every listener.
 */
package com.sun.voip.client.connector.impl;

import com.sun.voip.CallParticipant;
import com.sun.voip.client.connector.CallStatus;
import com.sun.voip.client.connector.CallStatusListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

public class VoiceBridgeConnection {
    private final String host;
    private final int port;
    private final ArrayList<CallStatusListener> listeners = new ArrayList<CallStatusListener>();
    private Socket socket;
    private OutputStream out;
    private volatile boolean connected;

    public VoiceBridgeConnection(String host, int port) {
	this.host = host;
	this.port = port;
    }

    public synchronized void connect() throws IOException {
	final Socket s = new Socket();
	s.connect(new InetSocketAddress(host, port), 5000);
	final BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
	socket = s;
	out = s.getOutputStream();
	connected = true;
	Thread reader = new Thread("VoiceBridgeConnection reader") {
	    public void run() {
		try {
		    String line;
		    while ((line = in.readLine()) != null) {
			if (line.startsWith("STATUS ")) {
			    notifyListeners(new CallStatus(line));
			}
		    }
		} catch (IOException e) {
		}
		synchronized (VoiceBridgeConnection.this) {
		    if (socket == s) {
			connected = false;
		    }
		}
	    }
	};
	reader.setDaemon(true);
	reader.start();
    }

    private void notifyListeners(CallStatus status) {
	ArrayList<CallStatusListener> copy;
	synchronized (listeners) {
	    copy = new ArrayList<CallStatusListener>(listeners);
	}
	for (CallStatusListener l : copy) {
	    try {
		l.callStatusChanged(status);
	    } catch (RuntimeException e) {
		e.printStackTrace();
	    }
	}
    }

    public synchronized void disconnect() {
	connected = false;
	if (socket != null) {
	    try {
		socket.close();
	    } catch (IOException e) {
	    }
	    socket = null;
	}
    }

    public boolean isConnected() {
	return connected;
    }

    public synchronized void sendMessage(String message) throws IOException {
	if (!connected) {
	    throw new IOException("Not connected to the voice bridge");
	}
	if (!message.endsWith("\n")) {
	    message += "\n";
	}
	try {
	    out.write(message.getBytes("UTF-8"));
	    out.flush();
	} catch (IOException e) {
	    disconnect();
	    throw e;
	}
    }

    public void placeCall(CallParticipant cp) throws IOException {
	sendMessage("placeCall" + cp.toCommand());
    }

    public void endCall(String callId) throws IOException {
	sendMessage("cancel=" + callId);
    }

    public void transferCall(String callId, String conferenceId) throws IOException {
	sendMessage("transferCall=" + callId + ":" + conferenceId);
    }

    public void playTreatmentToCall(String callId, String treatment) throws IOException {
	sendMessage("playTreatmentToCall=" + callId + ":" + treatment);
    }

    public void monitorIncomingCalls(boolean monitor) throws IOException {
	sendMessage("monitorIncomingCalls=" + monitor);
    }

    public void addCallStatusListener(CallStatusListener l) {
	synchronized (listeners) {
	    listeners.add(l);
	}
    }

    public void removeCallStatusListener(CallStatusListener l) {
	synchronized (listeners) {
	    listeners.remove(l);
	}
    }
}
