/*
 * Stand-in voice bridge (the telephony conference server is a host that is not part of this
 * project). It keeps real conference, call and private-mix state so that the project's code
 * runs, but mixes no audio:
 *  - control port (TCP, default 6666): the commands of com.sun.voip...VoiceBridgeConnection and
 *    BridgeConnector, one a line; it answers with "STATUS <code>\tkey=value..." lines;
 *  - SIP port (UDP, default 5062): the stand-in softphone's calls (INVITE / AUDIO / BYE),
 *    "STUN" address probes and "ECHO" network-test probes;
 *  - watchdog port (TCP, default 5555): accepts and closes.
 * Typed commands on its console play the phone network (type "help"); "comments" shows the
 * newest of the log lines the clients send it.
 *
 * Usage: java -cp <jar> standin.StandInBridge [controlPort [sipPort [watchdogPort [password]]]]
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class StandInBridge {
    static final String INCOMING = "IncomingConference";

    final String password;
    final Map<String, Call> calls = new LinkedHashMap<String, Call>();
    /** listener call id -> (speaker call id -> volume) */
    final Map<String, Map<String, String>> mixes = new LinkedHashMap<String, Map<String, String>>();
    final ArrayList<Control> controls = new ArrayList<Control>();
    final Timer timer = new Timer(true);
    final ServerSocket controlSocket;
    final DatagramSocket sipSocket;
    final ServerSocket watchdogSocket;
    int incomingCount;
    /** The softphone's own id of an incoming softphone call -> the bridge's id */
    final Map<String, String> sipIds = new LinkedHashMap<String, String>();

    static class Call {
	String id, conferenceId, callInfo, toAddress, treatment;
	boolean muted;
	SocketAddress softphone;
	long lastHeard, received, lost, lastSeq = -1, lastArrival, lastSent;
	double jitter;
    }

    class Control extends Thread {
	final Socket socket;
	final OutputStream out;
	final Set<String> conferences = new HashSet<String>();
	boolean monitorIncoming, authenticated;

	Control(Socket socket) throws IOException {
	    this.socket = socket;
	    out = socket.getOutputStream();
	    authenticated = password == null;
	}

	synchronized void send(String line) {
	    try {
		out.write((line + "\n").getBytes("UTF-8"));
		out.flush();
	    } catch (IOException e) {
		close();
	    }
	}

	void close() {
	    try {
		socket.close();
	    } catch (IOException e) {
	    }
	}

	public void run() {
	    try {
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
		String line;
		while ((line = in.readLine()) != null) {
		    if (line.startsWith("comment=")) {
			comment(line.substring(8));
			continue;
		    }
		    if (!authenticated) {
			if (!line.equals(password)) {
			    send("STATUS 999\ttext=SHUTDOWN: invalid voice bridge password");
			    break;
			}
			authenticated = true;
			continue;
		    }
		    command(this, line);
		}
	    } catch (IOException e) {
	    }
	    close();
	    synchronized (StandInBridge.this) {
		controls.remove(this);
	    }
	}
    }

    public StandInBridge(int controlPort, int sipPort, int watchdogPort, String password) throws IOException {
	this.password = password;
	controlSocket = new ServerSocket(controlPort);
	sipSocket = new DatagramSocket(sipPort);
	watchdogSocket = new ServerSocket(watchdogPort);
	daemon(new Runnable() { public void run() { acceptControls(); } });
	daemon(new Runnable() { public void run() { receiveSip(); } });
	daemon(new Runnable() { public void run() { acceptWatchdogs(); } });
	timer.schedule(new TimerTask() { public void run() { dropSilentSoftphones(); } }, 1000, 1000);
    }

    static void daemon(Runnable r) {
	Thread t = new Thread(r);
	t.setDaemon(true);
	t.start();
    }

    void acceptControls() {
	while (true) {
	    try {
		Control c = new Control(controlSocket.accept());
		synchronized (this) {
		    controls.add(c);
		}
		c.start();
	    } catch (IOException e) {
		return;
	    }
	}
    }

    void acceptWatchdogs() {
	while (true) {
	    try {
		watchdogSocket.accept().close();
	    } catch (IOException e) {
		return;
	    }
	}
    }

    /** The clients' log lines, which they send as comments: the newest are kept. */
    final java.util.LinkedList<String> comments = new java.util.LinkedList<String>();

    synchronized void comment(String text) {
	comments.add(text);
	if (comments.size() > 40) {
	    comments.removeFirst();
	}
    }

    /** The statuses of a call go to the control connections of its conference. */
    synchronized void status(int code, Call call, String... extra) {
	StringBuilder sb = new StringBuilder("STATUS " + code + "\tcallId=" + call.id
	    + "\tconferenceId=" + call.conferenceId + "\tcallInfo=" + call.callInfo);
	if (call.toAddress != null) {
	    sb.append("\tToAddress=").append(call.toAddress);
	}
	for (String e : extra) {
	    sb.append('\t').append(e);
	}
	for (Control c : new ArrayList<Control>(controls)) {
	    if (c.authenticated && (c.conferences.contains(call.conferenceId)
		    || (INCOMING.equals(call.conferenceId) && c.monitorIncoming))) {
		c.send(sb.toString());
	    }
	}
    }

    synchronized Call newCall(String id, String conferenceId, String callInfo) {
	Call old = calls.remove(id);
	if (old != null) {
	    removeMixes(id);
	}
	Call call = new Call();
	call.id = id;
	call.conferenceId = conferenceId;
	call.callInfo = callInfo;
	call.lastHeard = System.currentTimeMillis();
	calls.put(id, call);
	return call;
    }

    synchronized void endCall(String id, String reason) {
	Call call = calls.remove(id);
	if (call == null) {
	    return;
	}
	removeMixes(id);
	if (call.softphone != null) {
	    sendSip("BYE " + sipId(id), call.softphone);
	}
	System.out.println("Call " + id + " ended: " + reason);
	status(299, call, "reason=" + reason);
    }

    synchronized void removeMixes(String id) {
	mixes.remove(id);
	for (Map<String, String> m : mixes.values()) {
	    m.remove(id);
	}
    }

    static Map<String, String> fields(String s) {
	Map<String, String> f = new LinkedHashMap<String, String>();
	for (String part : s.split("\t")) {
	    int ix = part.indexOf('=');
	    if (ix > 0) {
		f.put(part.substring(0, ix), part.substring(ix + 1));
	    }
	}
	return f;
    }

    synchronized void command(Control control, String line) {
	if (line.startsWith("placeCall")) {
	    Map<String, String> f = fields(line);
	    String number = f.get("phoneNumber");
	    Call call = newCall(f.get("callId"), f.get("conferenceId"),
		number != null ? number : "treatment:" + f.get("inputTreatment"));
	    System.out.println("Call " + call.id + " placed to " + call.callInfo
		+ " in " + call.conferenceId + (f.get("name") != null ? " (" + f.get("name") + ")" : ""));
	    status(200, call);
	    return;
	}
	int ix = line.indexOf('=');
	String name = ix < 0 ? line : line.substring(0, ix);
	String value = ix < 0 ? "" : line.substring(ix + 1);
	String[] v = value.split(":");
	if (name.equals("createConference")) {
	    control.conferences.add(v[0]);
	} else if (name.equals("monitorIncomingCalls")) {
	    control.monitorIncoming = value.equals("true");
	} else if (name.equals("cancel")) {
	    endCall(value, "ended by the client");
	} else if (name.equals("transferCall")) {
	    Call call = calls.get(v[0]);
	    if (call != null && v.length > 1) {
		call.conferenceId = v[1];
		System.out.println("Call " + call.id + " transferred to " + v[1]);
	    }
	} else if (name.equals("playTreatmentToCall")) {
	    playTreatment(v[0], value.substring(v[0].length() + 1));
	} else if (name.equals("stopTreatmentToCall")) {
	    Call call = calls.get(v[0]);
	    if (call != null) {
		call.treatment = null;
	    }
	} else if (name.equals("pmx")) {
	    // pmx=on:0:0:volume:speaker:listener
	    if (v.length == 6) {
		Map<String, String> m = mixes.get(v[5]);
		if (m == null) {
		    mixes.put(v[5], m = new LinkedHashMap<String, String>());
		}
		if (v[0].equals("1")) {
		    m.put(v[4], v[3]);
		} else {
		    m.remove(v[4]);
		}
	    }
	} else if (name.equals("rmpmx")) {
	    // The private mixes that this call hears
	    mixes.remove(value);
	} else if (name.equals("mute")) {
	    Call call = calls.get(v.length > 1 ? v[1] : "");
	    if (call != null) {
		call.muted = v[0].equals("true");
	    }
	} else if (name.equals("sendConferenceInfo")) {
	    StringBuilder sb = new StringBuilder("CONFERENCEINFO:");
	    for (String conf : control.conferences) {
		sb.append(conf).append(':');
		String sep = "";
		for (Call call : calls.values()) {
		    if (conf.equals(call.conferenceId)) {
			sb.append(sep).append(call.id);
			sep = " ";
		    }
		}
		sb.append(';');
	    }
	    control.send("STATUS 888\tInfo=" + sb);
	} else if (name.equals("sendNetworkInfo")) {
	    StringBuilder sb = new StringBuilder("NETWORKINFO:");
	    String sep = "";
	    for (Call call : calls.values()) {
		if (control.conferences.contains(call.conferenceId)) {
		    long expected = call.received + call.lost;
		    double loss = expected == 0 ? 0 : 100.0 * call.lost / expected;
		    sb.append(sep).append(call.id).append(':').append(String.format("%.1f", loss))
			.append(':').append(Math.round(call.jitter)).append(':').append(call.received);
		    sep = ";";
		}
	    }
	    if (sep.length() > 0) {
		control.send("STATUS 888\tInfo=" + sb);
	    }
	} else if (name.equals("gmd")) {
	    System.out.print(mixReport());
	}
	// Every other command (recording, DTMF settings, thresholds, ...) is accepted as is.
    }

    void playTreatment(final String callId, final String treatment) {
	Call call = calls.get(callId);
	if (call == null) {
	    return;
	}
	call.treatment = treatment;
	System.out.println("Playing " + treatment + " to " + callId);
	timer.schedule(new TimerTask() {
	    public void run() {
		synchronized (StandInBridge.this) {
		    Call c = calls.get(callId);
		    if (c != null && treatment.equals(c.treatment)) {
			c.treatment = null;
			status(230, c, "treatment=" + treatment);
		    }
		}
	    }
	}, 1500);
    }

    synchronized String mixReport() {
	StringBuilder sb = new StringBuilder();
	for (Call call : calls.values()) {
	    sb.append(String.format("  %-28s %-20s %s%s%s%n", call.id, call.conferenceId, call.callInfo,
		call.muted ? " MUTED" : "", call.treatment != null ? " playing " + call.treatment : ""));
	}
	if (calls.isEmpty()) {
	    sb.append("  no calls\n");
	}
	for (Map.Entry<String, Map<String, String>> e : mixes.entrySet()) {
	    if (!e.getValue().isEmpty()) {
		sb.append("  ").append(e.getKey()).append(" hears ").append(e.getValue()).append('\n');
	    }
	}
	return sb.toString();
    }

    void sendSip(String s, SocketAddress to) {
	try {
	    byte[] b = s.getBytes("UTF-8");
	    sipSocket.send(new DatagramPacket(b, b.length, to));
	} catch (IOException e) {
	}
    }

    void receiveSip() {
	byte[] buf = new byte[2048];
	while (true) {
	    DatagramPacket p = new DatagramPacket(buf, buf.length);
	    try {
		sipSocket.receive(p);
	    } catch (IOException e) {
		return;
	    }
	    String s;
	    try {
		s = new String(p.getData(), 0, p.getLength(), "UTF-8");
	    } catch (IOException e) {
		continue;
	    }
	    InetSocketAddress from = (InetSocketAddress) p.getSocketAddress();
	    // A real STUN exchange uses binary messages, and the server reports the mapped address in
	    // an attribute of its response; here the probe is the plain text "STUN" and the answer is
	    // the text "STUN host:port" as the datagram's source appears to this socket.
	    if (s.equals("STUN")) {
		sendSip("STUN " + from.getAddress().getHostAddress() + ":" + from.getPort(), from);
	    } else if (s.startsWith("ECHO")) {
		sendSip(s, from);
	    } else if (s.startsWith("INVITE")) {
		invite(fields(s), from);
	    } else if (s.startsWith("AUDIO")) {
		audio(s.split("\t"));
	    } else if (s.startsWith("BYE ")) {
		bye(bridgeId(s.substring(4).trim()), from);
	    }
	}
    }

    synchronized String bridgeId(String sipId) {
	String id = sipIds.get(sipId);
	return id != null ? id : sipId;
    }

    synchronized String sipId(String bridgeId) {
	for (Map.Entry<String, String> e : sipIds.entrySet()) {
	    if (e.getValue().equals(bridgeId)) {
		return e.getKey();
	    }
	}
	return bridgeId;
    }

    /** Only the softphone that holds a call can hang it up. */
    synchronized void bye(String id, SocketAddress from) {
	Call call = calls.get(id);
	if (call != null && from.equals(call.softphone)) {
	    endCall(id, "softphone hung up");
	}
    }

    /**
     * A softphone's call: into its conference, or, with none, an incoming call to its address.
     * A call id that another live softphone holds is refused.
     */
    synchronized void invite(Map<String, String> f, SocketAddress from) {
	String id = f.get("callId");
	String conf = f.get("conferenceId");
	Call live = calls.get(id);
	if (live != null && live.softphone != null && !from.equals(live.softphone)
		&& System.currentTimeMillis() - live.lastHeard < 5000) {
	    System.out.println("Refused a second softphone call " + id);
	    sendSip("BYE " + id, from);
	    return;
	}
	Call call;
	if (conf != null && conf.length() > 0) {
	    call = newCall(id, conf, f.get("address"));
	} else {
	    // An incoming call gets the bridge's own id; the softphone keeps using its own.
	    String incomingId = "IN-" + (++incomingCount);
	    sipIds.put(id, incomingId);
	    call = newCall(incomingId, INCOMING, id + "@softphone");
	    call.toAddress = "<" + f.get("address") + ">";
	}
	call.softphone = from;
	sendSip("OK " + id, from);
	System.out.println("Softphone call " + id + " established in " + call.conferenceId);
	status(200, call);
    }

    /** AUDIO \t callId \t sequence \t sent time: counts loss and inter-arrival jitter. */
    synchronized void audio(String[] a) {
	Call call = a.length >= 4 ? calls.get(bridgeId(a[1])) : null;
	if (call == null) {
	    return;
	}
	long now = System.currentTimeMillis();
	long seq = Long.parseLong(a[2]);
	long sent = Long.parseLong(a[3]);
	if (call.lastSeq >= 0) {
	    if (seq > call.lastSeq + 1) {
		call.lost += seq - call.lastSeq - 1;
	    }
	    long d = Math.abs((now - call.lastArrival) - (sent - call.lastSent));
	    call.jitter += (d - call.jitter) / 16.0;
	}
	call.lastSeq = Math.max(seq, call.lastSeq);
	call.lastArrival = now;
	call.lastSent = sent;
	call.received++;
	call.lastHeard = now;
    }

    synchronized void dropSilentSoftphones() {
	long now = System.currentTimeMillis();
	for (Call call : new ArrayList<Call>(calls.values())) {
	    if (call.softphone != null && now - call.lastHeard > 5000) {
		endCall(call.id, "softphone went silent");
	    }
	}
    }

    /** Console commands that play the phone network. */
    public synchronized String console(String line) {
	String[] w = line.trim().split("\\s+");
	if (w[0].equals("call") && w.length >= 2) {
	    Call call = newCall("IN-" + (++incomingCount), INCOMING, w[1] + "@standin");
	    call.toAddress = "<sip:" + (w.length > 2 ? w[2] : "show") + "@standin>";
	    status(200, call);
	    return "Incoming call " + call.id + " from " + w[1];
	} else if (w[0].equals("hangup") && w.length == 2) {
	    if (!calls.containsKey(w[1])) {
		return "No call " + w[1];
	    }
	    endCall(w[1], "caller hung up");
	    return "";
	} else if (w[0].equals("dtmf") && w.length == 3) {
	    Call call = calls.get(w[1]);
	    if (call == null) {
		return "No call " + w[1];
	    }
	    status(269, call, "dtmfKey=" + w[2]);
	    return "";
	} else if (w[0].equals("list") || w[0].equals("calls")) {
	    return mixReport();
	} else if (w[0].equals("comments")) {
	    StringBuilder sb = new StringBuilder();
	    for (String c : comments) {
		sb.append("  ").append(c).append('\n');
	    }
	    return sb.toString();
	}
	return "Commands:\n  call <from number> [<called number>]   an incoming call\n"
	    + "  hangup <callId>                         the caller hangs up\n"
	    + "  dtmf <callId> <key>                     the caller presses a key\n"
	    + "  list                                    calls and who hears whom\n"
	    + "  comments                                the clients' newest log lines";
    }

    public static void main(String[] args) throws IOException {
	int control = args.length > 0 ? Integer.parseInt(args[0]) : 6666;
	int sip = args.length > 1 ? Integer.parseInt(args[1]) : 5062;
	int watchdog = args.length > 2 ? Integer.parseInt(args[2]) : 5555;
	StandInBridge bridge = new StandInBridge(control, sip, watchdog, args.length > 3 ? args[3] : null);
	System.out.println("Stand-in voice bridge: control " + control + ", SIP " + sip
	    + ", watchdog " + watchdog + ".  Type help.");
	BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
	String line;
	while ((line = in.readLine()) != null) {
	    if (line.trim().length() > 0) {
		System.out.println(bridge.console(line));
	    }
	}
	// With no console (started in the background), keep serving.
	while (true) {
	    try {
		Thread.sleep(60000);
	    } catch (InterruptedException e) {
	    }
	}
    }
}
