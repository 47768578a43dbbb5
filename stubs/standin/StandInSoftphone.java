/*
 * Stand-in softphone (the audio phone is a device, not part of this project). Built into the
 * class-path resource softphone.jar, it is started by dj.softphone.SoftphoneControlImpl and
 * reads one command a line on standard input:
 *   call <callId> <phone number>  places the call with the bridge's SIP (UDP) port and keeps it
 *                                 alive ("sip:<user>@<host>:<port> c=*<conference> callId=<id>";
 *                                 with no "c=*" the bridge takes it as an incoming call)
 *   start <callId> <localAddress> answers "SIP_ADDRESS sip:<callId>@<address>:<port>"
 *   visible true|false, devices, hangup, exit, and the rest, which it acknowledges with "OK".
 * It answers on standard output: CONNECTED true|false, VISIBLE b, MUTED b, INPUTS / OUTPUTS
 * (tab-separated audio devices that javax.sound.sampled sees), MIC_VOLUME v, OK <command>.
 * Options: -microphone m -speaker s -audioQuality q -logLevel n -visible b
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

public class StandInSoftphone {
    private final Map<String, String> options = new LinkedHashMap<String, String>();
    private DatagramSocket socket;
    private volatile InetSocketAddress bridge;
    private volatile String callId;
    private volatile boolean connected;

    static synchronized void say(String s) {
	System.out.println(s);
	System.out.flush();
    }

    void call(String id, String number) throws IOException {
	hangup();
	// sip:<user>@<host>:<port> c=*<conference> callId=<id>
	String address = number.split(" ")[0];
	String conference = "";
	for (String w : number.split(" ")) {
	    if (w.startsWith("c=*")) {
		conference = w.substring(3);
	    } else if (w.startsWith("callId=")) {
		id = w.substring(7);
	    }
	}
	String hostPort = address.substring(address.indexOf('@') + 1);
	int ix = hostPort.lastIndexOf(':');
	bridge = new InetSocketAddress(hostPort.substring(0, ix), Integer.parseInt(hostPort.substring(ix + 1)));
	callId = id;
	send("INVITE\tcallId=" + id + "\tconferenceId=" + conference + "\taddress=" + address);
    }

    void hangup() {
	if (callId != null && bridge != null) {
	    send("BYE " + callId);
	}
	callId = null;
	setConnected(false);
    }

    void setConnected(boolean c) {
	if (c != connected) {
	    connected = c;
	    say("CONNECTED " + c);
	}
    }

    void send(String s) {
	try {
	    byte[] b = s.getBytes("UTF-8");
	    socket.send(new DatagramPacket(b, b.length, bridge));
	} catch (IOException e) {
	    say("LOG unable to send to the bridge: " + e.getMessage());
	}
    }

    /** Packets from the bridge: OK for our call, BYE when it ends it. */
    void receive() {
	byte[] buf = new byte[1024];
	while (true) {
	    DatagramPacket p = new DatagramPacket(buf, buf.length);
	    try {
		socket.receive(p);
	    } catch (IOException e) {
		return;
	    }
	    String s = new String(p.getData(), 0, p.getLength());
	    String id = callId;
	    if (id != null && s.equals("OK " + id)) {
		setConnected(true);
	    } else if (id != null && s.equals("BYE " + id)) {
		callId = null;
		setConnected(false);
	    }
	}
    }

    /** Keeps the call alive with a small numbered packet every 100 ms. */
    void keepAlive() {
	long seq = 0;
	while (true) {
	    String id = callId;
	    if (id != null && connected) {
		send("AUDIO\t" + id + "\t" + (seq++) + "\t" + System.currentTimeMillis());
	    }
	    try {
		Thread.sleep(100);
	    } catch (InterruptedException e) {
	    }
	}
    }

    static String devices(boolean input) {
	ArrayList<String> names = new ArrayList<String>();
	for (Mixer.Info info : AudioSystem.getMixerInfo()) {
	    Mixer mixer = AudioSystem.getMixer(info);
	    Class<?> c = input ? TargetDataLine.class : SourceDataLine.class;
	    if (mixer.getTargetLineInfo().length + mixer.getSourceLineInfo().length > 0
		    && mixer.isLineSupported(new javax.sound.sampled.Line.Info(c))) {
		names.add(info.getName());
	    }
	}
	if (names.isEmpty()) {
	    names.add("Default");
	}
	StringBuilder sb = new StringBuilder();
	for (String n : names) {
	    sb.append(sb.length() == 0 ? "" : "\t").append(n.replace('\t', ' '));
	}
	return sb.toString();
    }

    void command(String line) throws IOException {
	String[] w = line.split(" ", 3);
	String c = w[0];
	if (c.equals("call") && w.length == 3) {
	    call(w[1], w[2]);
	} else if (c.equals("start") && w.length == 3) {
	    say("SIP_ADDRESS sip:" + w[1] + "@" + w[2] + ":" + socket.getLocalPort());
	} else if (c.equals("visible") && w.length == 2) {
	    options.put("-visible", w[1]);
	    say("VISIBLE " + w[1]);
	} else if (c.equals("devices")) {
	    say("INPUTS " + devices(true));
	    say("OUTPUTS " + devices(false));
	} else if (c.equals("hangup")) {
	    hangup();
	} else if (c.equals("exit")) {
	    hangup();
	    System.exit(0);
	} else if (c.equals("testAudio")) {
	    say("MIC_VOLUME " + (connected ? "0.5" : "0"));
	    say("OK " + line);
	} else if (c.equals("printPreferences")) {
	    say("LOG preferences " + options);
	    say("OK " + line);
	} else if (c.equals("clearPreferences")) {
	    options.clear();
	    say("OK " + line);
	} else {
	    if (c.equals("logLevel") && w.length == 2) {
		options.put("-logLevel", w[1]);
	    }
	    say("OK " + line);
	}
    }

    public static void main(String[] args) throws IOException {
	final StandInSoftphone phone = new StandInSoftphone();
	for (int i = 0; i + 1 < args.length; i += 2) {
	    phone.options.put(args[i], args[i + 1]);
	}
	phone.socket = new DatagramSocket();
	Thread r = new Thread() { public void run() { phone.receive(); } };
	r.setDaemon(true);
	r.start();
	Thread k = new Thread() { public void run() { phone.keepAlive(); } };
	k.setDaemon(true);
	k.start();
	say("VISIBLE " + ("true".equals(phone.options.get("-visible"))));
	say("MUTED false");
	BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
	String line;
	while ((line = in.readLine()) != null) {
	    if (line.trim().length() > 0) {
		phone.command(line.trim());
	    }
	}
	// The controller went away: the call ends with it.
	phone.hangup();
	System.exit(0);
    }
}
