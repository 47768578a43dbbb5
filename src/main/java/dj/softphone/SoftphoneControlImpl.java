/*
 * Starts the softphone as a child Java process on demand and talks to it over its standard
 * streams: commands are written one per line to its input, and a daemon reader thread splits each
 * printed line into a keyword and the rest and dispatches it to the listeners. process,
 * toSoftphone, closed and sipAddress are guarded by this object's monitor; the reader's notifyAll
 * wakes startSoftphone while it waits for an address or for the process to end. Command methods
 * fail through send when no process is running; only callVoiceBridge and startSoftphone start one
 * first. stopSoftphone clears process before the reader sees end of stream, so a deliberate stop
 * is not reported as an exit.
 */
package dj.softphone;

import dj.Args;
import dj.DJJFrame;
import dj.Launcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.logging.Level;

/**
 * Runs the softphone (the softphone.jar resource) as a separate process. Each command goes to
 * the process's standard input as one line; the lines it prints become listener callbacks.
 */
public class SoftphoneControlImpl {

    /**
     * The listener lists have their own locks; dispatch works on copies, so a listener may add or
     * remove listeners during a callback.
     */
    private final ArrayList<SoftphoneListener> softphoneListeners = new ArrayList<SoftphoneListener>();
    private final ArrayList<MicrophoneInfoListener> microphoneInfoListeners = new ArrayList<MicrophoneInfoListener>();

    /**
     * Null while no process runs; the reader compares it with its own process to tell whether that
     * process is still current.
     */
    private Process process;
    private OutputStream toSoftphone;
    private boolean closed;
    /**
     * True only while start is building and launching the process.
     */
    private boolean restarting;
    /**
     * Mirrors the last VISIBLE line from the softphone, not the last setVisible request.
     */
    private boolean visible;
    private String sipAddress;

    /** The devices this softphone uses; a show-mix monitor sets its own. */
    private String microphone = Args.microphone;
    private String speaker = Args.speaker;

    public SoftphoneControlImpl() {
    }

    /** A softphone on other devices: the show-mix monitor's. */
    public SoftphoneControlImpl(String microphone, String speaker) {
	this.microphone = microphone;
	this.speaker = speaker;
    }

    private static void log(String s) {
	DJJFrame.log(Level.INFO, "Softphone: " + s);
    }

    public void addSoftphoneListener(SoftphoneListener l) {
	synchronized (softphoneListeners) {
	    softphoneListeners.add(l);
	}
    }

    public void removeSoftphoneListener(SoftphoneListener l) {
	synchronized (softphoneListeners) {
	    softphoneListeners.remove(l);
	}
    }

    public void addMicrophoneInfoListener(MicrophoneInfoListener l) {
	synchronized (microphoneInfoListeners) {
	    microphoneInfoListeners.add(l);
	}
    }

    public void removeMicrophoneInfoListener(MicrophoneInfoListener l) {
	synchronized (microphoneInfoListeners) {
	    microphoneInfoListeners.remove(l);
	}
    }

    private ArrayList<SoftphoneListener> softphoneListeners() {
	synchronized (softphoneListeners) {
	    return new ArrayList<SoftphoneListener>(softphoneListeners);
	}
    }

    /**
     * Starts the softphone process with the settings from Args, unless it is already running.
     */
    private synchronized void start() throws IOException {
	// A running process is reused, so repeated calls start at most one softphone.
	if (process != null) {
	    return;
	}
	restarting = true;
	try {
	    ArrayList<String> command = new ArrayList<String>();
	    command.add(Launcher.getJavaPath());
	    command.add("-jar");
	    command.add(Launcher.createFile("softphone.jar"));
	    option(command, "-microphone", microphone);
	    option(command, "-speaker", speaker);
	    option(command, "-audioQuality", Args.audioQuality);
	    option(command, "-logLevel", String.valueOf(Args.softphoneLogLevel));
	    option(command, "-visible", String.valueOf(Args.showSoftphone));
	    log("Starting " + command);
	    // Merging stderr into stdout means error lines reach the reader too, where they are logged
	    // as unrecognised lines.
	    process = new ProcessBuilder(command).redirectErrorStream(true).start();
	    toSoftphone = process.getOutputStream();
	    closed = false;
	    // The reader is bound to this exact process, so it can later tell whether process still
	    // refers to it.
	    final Process p = process;
	    Thread reader = new Thread("Softphone reader") {
		public void run() {
		    read(p);
		}
	    };
	    // A daemon thread, so the reader does not keep the JVM alive.
	    reader.setDaemon(true);
	    reader.start();
	} finally {
	    restarting = false;
	}
    }

    private static void option(ArrayList<String> command, String name, String value) {
	// Null or empty values leave the option out entirely: a null speaker adds no "-speaker".
	if (value != null && value.length() > 0) {
	    command.add(name);
	    command.add(value);
	}
    }

    private void read(Process p) {
	try {
	    BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
	    String line;
	    while ((line = in.readLine()) != null) {
		handle(line);
	    }
	} catch (IOException e) {
	    log("Unable to read from softphone: " + e.getMessage());
	}
	boolean exited;
	synchronized (this) {
	    // exited is true only if nothing replaced or cleared process meanwhile; after
	    // stopSoftphone, or once a newer process runs, it is false.
	    exited = process == p;
	    if (exited) {
		process = null;
		toSoftphone = null;
		closed = true;
	    }
	    // Wakes startSoftphone, which then sees process null and stops waiting before its
	    // deadline.
	    notifyAll();
	}
	// Only a softphone that went away by itself is reported as exited.
	if (exited) {
	    log("Softphone exited");
	    for (SoftphoneListener l : softphoneListeners()) {
		l.softphoneExited();
	    }
	}
    }

    private void handle(String line) {
	// "MUTED true" gives word MUTED, rest "true" and flag true; "GAIN_TOO_HIGH" gives rest "" and
	// flag false, and any rest other than exactly "true" is false.
	int ix = line.indexOf(' ');
	String word = ix < 0 ? line : line.substring(0, ix);
	String rest = ix < 0 ? "" : line.substring(ix + 1);
	boolean flag = rest.equals("true");
	if (word.equals("CONNECTED")) {
	    for (SoftphoneListener l : softphoneListeners()) {
		l.softphoneConnected(flag);
	    }
	} else if (word.equals("VISIBLE")) {
	    visible = flag;
	    for (SoftphoneListener l : softphoneListeners()) {
		l.softphoneVisible(flag);
	    }
	} else if (word.equals("MUTED")) {
	    for (SoftphoneListener l : softphoneListeners()) {
		l.softphoneMuted(flag);
	    }
	} else if (word.equals("GAIN_TOO_HIGH")) {
	    for (SoftphoneListener l : softphoneListeners()) {
		l.microphoneGainTooHigh();
	    }
	} else if (word.equals("MIC_DATA") || word.equals("MIC_VOLUME")) {
	    ArrayList<MicrophoneInfoListener> copy;
	    synchronized (microphoneInfoListeners) {
		copy = new ArrayList<MicrophoneInfoListener>(microphoneInfoListeners);
	    }
	    for (MicrophoneInfoListener l : copy) {
		if (word.equals("MIC_DATA")) {
		    l.microphoneData(rest);
		} else {
		    l.microphoneVolume(rest);
		}
	    }
	} else if (word.equals("SIP_ADDRESS")) {
	    // Set under the monitor with notifyAll so a waiting startSoftphone wakes as soon as the
	    // address arrives.
	    synchronized (this) {
		sipAddress = rest;
		notifyAll();
	    }
	} else if (word.equals("INPUTS") || word.equals("OUTPUTS")) {
	    // The show mix is monitored on devices of this same machine
	    String[] devices = rest.split("\t");
	    // The same array becomes both the normal and the show-mix device list; only OUTPUTS calls
	    // setInputAndOutputDevices, so an INPUTS line alone updates Args without telling DJJFrame.
	    if (word.equals("INPUTS")) {
		Args.inputs = devices;
		Args.showMixInputs = devices;
	    } else {
		Args.outputs = devices;
		Args.showMixOutputs = devices;
		DJJFrame.getInstance().setInputAndOutputDevices();
	    }
	} else {
	    // Unrecognised lines, including merged stderr output, only go to the log.
	    log(line);
	}
    }

    /**
     * Synchronized so that commands from different threads cannot interleave within one line.
     */
    private synchronized void send(String command) throws IOException {
	if (toSoftphone == null) {
	    throw new IOException("Softphone is not running");
	}
	toSoftphone.write((command + "\n").getBytes());
	toSoftphone.flush();
    }

    /** For the commands whose callers don't handle a failure. */
    private void sendOrLog(String command) {
	try {
	    send(command);
	} catch (IOException e) {
	    log(e.getMessage());
	}
    }

    /** Has the softphone place the call for callId to the bridge's phone number. */
    public void callVoiceBridge(String callId, String localAddress, String phoneNumber,
	    boolean restart) throws IOException {
	start();
	send("call " + callId + " " + phoneNumber);
    }

    /** Starts the softphone and returns the SIP address the bridge then calls. */
    public synchronized String startSoftphone(String callId, String localAddress) throws IOException {
	// Synchronized for the whole wait, but wait releases the monitor, which lets the reader's
	// synchronized SIP_ADDRESS handler run.
	start();
	// Cleared before sending so an address left from an earlier start is not returned.
	sipAddress = null;
	send("start " + callId + " " + localAddress);
	// Waits up to 10 seconds, waking at least once a second to recheck; it stops early when an
	// address arrives or the reader clears process after the softphone exits.
	long end = System.currentTimeMillis() + 10000;
	while (sipAddress == null && process != null && System.currentTimeMillis() < end) {
	    try {
		wait(1000);
	    } catch (InterruptedException e) {
	    }
	}
	// A timeout or an exited process both end here as an IOException.
	if (sipAddress == null) {
	    throw new IOException("The softphone didn't give its SIP address");
	}
	return sipAddress;
    }

    /** Ends the softphone process without reporting it as exited. */
    public void stopSoftphone() {
	Process p;
	synchronized (this) {
	    p = process;
	    // process is cleared under the lock before the exit command, so the reader later finds
	    // process != p and skips the exit callback.
	    process = null;
	    closed = true;
	    if (toSoftphone != null) {
		try {
		    // Write errors are ignored because the process may already be gone.
		    toSoftphone.write("exit\n".getBytes());
		    toSoftphone.flush();
		} catch (IOException e) {
		}
	    }
	    toSoftphone = null;
	}
	if (p != null) {
	    try {
		// Waiting happens outside the lock so the reader can take the monitor while the process
		// ends; an interrupt destroys the process instead.
		p.waitFor();
	    } catch (InterruptedException e) {
		p.destroy();
	    }
	}
    }

    public void shutdown() {
	stopSoftphone();
    }

    /**
     * Also false before the first start, since closed is only set once a process has ended or been
     * stopped.
     */
    public synchronized boolean isClosed() {
	return closed;
    }

    public boolean isRestarting() {
	return restarting;
    }

    public boolean isVisible() {
	return visible;
    }

    /**
     * isVisible changes only when the softphone answers with a VISIBLE line.
     */
    public void setVisible(boolean visible) throws IOException {
	send("visible " + visible);
    }

    public void getInputAndOutputDevices() throws IOException {
	send("devices");
    }

    public void testAudio() throws IOException {
	send("testAudio");
    }

    public void recordReceivedAudio(String path) throws IOException {
	send("recordReceivedAudio " + path);
    }

    public void stopRecordReceivedAudio() throws IOException {
	send("stopRecordReceivedAudio");
    }

    public void recordSentAudio(String path) throws IOException {
	send("recordSentAudio " + path);
    }

    public void stopRecordSentAudio() throws IOException {
	send("stopRecordSentAudio");
    }

    public void recordReceivedRtp(String path) throws IOException {
	send("recordReceivedRtp " + path);
    }

    public void startPerfMonitor() throws IOException {
	send("startPerfMonitor");
    }

    public void stopPerfMonitor() throws IOException {
	send("stopPerfMonitor");
    }

    /**
     * These commands go through sendOrLog, so a missing process is only logged.
     */
    public void printPreferences() {
	sendOrLog("printPreferences");
    }

    public void clearPreferences() {
	sendOrLog("clearPreferences");
    }

    public void setLogLevel(int level) {
	sendOrLog("logLevel " + level);
    }

    public void stackTrace() {
	sendOrLog("stackTrace");
    }
}
