/*
 * Keeps a line-based TCP link between this client and an echo server: the send methods build
 * backtick-separated messages, send() adds the conference id and a newline, and a Reader thread
 * parses incoming lines and hands them to an EchoConnectionListener. The constructor starts a
 * thread whose run() connects with one-second retries, opens both streams, sends the password and
 * the client's announcement, optionally starts a Pinger, and then wakes the waiting constructor.
 * The volatile done flag stops every loop. Each local failure path ends in disconnected(), which
 * tears down the link once and clears the listener. Stand-alone mode skips the network entirely.
 */
package dj;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;

/**
 * Runs as its own thread only for connecting and the initial handshake; once run() returns, the
 * Reader and Pinger threads carry the connection.
 */
public class EchoConnection extends Thread {
    private static final Logger logger  =
	Logger.getLogger(EchoConnection.class.getName());

    /**
     * Receives the parsed server messages; disconnected() sets it to null after teardown, which
     * makes send() refuse and most processLine() branches skip.
     */
    private EchoConnectionListener listener;
    /**
     * Role of this client; log() appends it to every message as Screener or DJ.
     */
    private boolean isScreener;
    private MixManager mixManager;

    private InetSocketAddress echoServerIsa;
    private static ServerSocket serverSocket;
    /**
     * Replaced on each connect attempt in run(), then closed and nulled by disconnected().
     */
    private Socket socket;
    /**
     * True once both streams are ready, or at once in stand-alone mode, until disconnected()
     * clears it; send() drops messages while it is false.
     */
    private boolean connected;
    /**
     * send() adds this as the last field of every outgoing line; it stays null in stand-alone
     * mode, where nothing is sent.
     */
    private String conferenceId;
    private boolean standAlone;

    /**
     * Time of the last PING line seen by the Reader; PingReceiver compares it with the clock to
     * detect a silent server.
     */
    private long lastPingTime;


    private DataOutputStream output;
    private Reader reader;
    /**
     * Stops the connect loop and both pinger loops; it is volatile because the thread that calls
     * disconnected() sets it and the other threads read it. The Reader has its own flag with the
     * same name.
     */
    private volatile boolean done;
    /**
     * Guarded by this; it makes sure the teardown in disconnected() runs only once.
     */
    private boolean disconnected;

    private void log(String message) {
	log(Level.INFO, message);
    }

    /**
     * Writes to the class logger and also forwards the same text to the mix manager as a comment,
     * so every status message reaches both.
     */
    private void log(Level level, String message) {
	message += " " + (isScreener? "Screener" : "DJ");
	logger.log(level,  message);
	mixManager.sendComment(message);
    }

    /**
     * Throws IOException for an empty or unresolvable server address; a resolution failure is
     * rethrown as IOException, so callers handle a single exception type.
     */
    public EchoConnection(EchoConnectionListener listener,
			  boolean isScreener,
			  MixManager mixManager) throws IOException {
	this.listener = listener;
	this.isScreener = isScreener;
	this.mixManager = mixManager;
	

	// In stand-alone mode no thread is started, send() returns without writing, and isConnected()
	// reports true.
	this.standAlone = Args.standAlone;
	if (standAlone) {
	    this.connected = true;
	    return;
	}

	conferenceId = Args.conferenceId;

	String echoServerIPAddress = Args.echoServerIP;
	if (echoServerIPAddress.length() == 0) {
	    throw new IOException("No Echo Server IP Address! Reconfigure and try again.");
	}
	int echoServerPort = Args.echoServerPort;

	try {
	    echoServerIsa = 
		new InetSocketAddress(InetAddress.getByName(echoServerIPAddress),
				      echoServerPort);
	} catch (UnknownHostException e) {
	    throw new IOException("Invalid Echo Server IP Address " + echoServerIPAddress);
	}
	

	start();

	// Blocks until run() calls notifyAll after the handshake; an interrupt ends the wait early and
	// is otherwise ignored.
	synchronized (this) {
	    try {
		wait();
	    } catch (InterruptedException e) {
	    }
	}
	    
    }

    /**
     * Built only when Args.pingTimeout is positive; it starts two threads that share the outer
     * done flag and lastPingTime.
     */
    class Pinger {

	/**
	 * Converts seconds from the arguments to milliseconds, truncated; for example, 1.5 becomes
	 * 1500.
	 */
	int pingTimeout = (int)(Args.pingTimeout * 1000);

	public Pinger() {
	    log("Ping timeout ms " + pingTimeout);
	    new PingSender();
	    new PingReceiver();
	}

	class PingSender extends Thread {
	    public PingSender() {
		start();
	    }
	    /**
	     * Sends a PING line every two seconds until done is set; a failed write counts as losing
	     * the server, so it tears the connection down and ends this loop.
	     */
	    public void run() {
		while (!done) {
		    try {
			send("PING from client");
		    } catch (IOException e) {
			disconnected(isScreener, DJJFrame.getMyCallId(), "Unable to send PING!");
			break;
		    }
		    try {
			Thread.sleep(2 * 1000);
		    } catch (InterruptedException e) {
		    }
		}
		log("PingSender exiting");
	    }
	}

	class PingReceiver extends Thread {
	    public PingReceiver() {
		start();
	    }

	    public void run() {
		// Starts the clock when the thread starts, so the first check does not fire before any
		// PING could arrive.
		lastPingTime = System.currentTimeMillis();
		while (!done) {
		    try {
			Thread.sleep(pingTimeout);
		    } catch (InterruptedException e) {
		    }
		    // The server counts as gone once no PING has arrived for more than twice the timeout.
		    // The check runs only after each sleep, so with a 1500 ms timeout and a last PING at
		    // time 0, the checks at 1500 and 3000 pass (3000 is not greater than 3000) and the
		    // check at 4500 disconnects.
		    if (System.currentTimeMillis() - lastPingTime >
			pingTimeout * 2) {
			disconnected(isScreener, DJJFrame.getMyCallId(), "No PING from server!");
			break;
		    }
		}
		log("PingReceiver exiting!");
	    }
	}
    }

    public void run() {
	boolean firstTime = true;
	// Retries once a second until a connect succeeds or done is set, closing the previous
	// attempt's socket each time; the retry notice is logged only after the first failure.
	while (!done) {
	    try {
		if (socket != null) {
		    try {socket.close();} catch (IOException e) {}
		}
		socket = new Socket();
		socket.connect(echoServerIsa);
		break;
	    } catch (IOException e) {
		if (firstTime) {
		    log("retrying once a second to connect to EchoServer at " + 
			    echoServerIsa);
		    firstTime = false;
		}
	    }
	    try {
		Thread.sleep(1 * 1000);
	    } catch (InterruptedException e1) {
	    }
	}

	log("Successfully Connected to Echo Server at " + echoServerIsa +
	    " local port " + socket.getLocalPort());


	// A failure to open either stream tears the connection down through disconnected() and ends
	// run().
	try {
	    output = new DataOutputStream(socket.getOutputStream());
	} catch (IOException e) {
	    log(Level.SEVERE, "Unable to get output stream to EchoServer: " + e.getMessage());
	    disconnected(isScreener, DJJFrame.getMyCallId(), "Unable to get output stream to EchoServer: " + e.getMessage());
	    return;
	}

	try {
	    // Constructing the Reader starts its thread, so incoming lines can be processed while the
	    // steps below are still running.
	    reader = new Reader(socket);
	} catch (IOException e) {
	    log(Level.SEVERE, "Unable to get input stream to EchoServer: " + e.getMessage());
	    disconnected(isScreener, DJJFrame.getMyCallId(), "Unable to get input stream to EchoServer: " + e.getMessage());
	    return;
	}
	// Set before the first send, because send() drops every message while not connected.
	connected = true;

	// When a password is configured, it is the first line written; like any message, it gets the
	// conference id appended, and send() keeps it out of the log.
	if (Args.echoServerPassword != null) {
	    log(Level.INFO, "Sending password");
	    try {
		send(Args.echoServerPassword);
	    } catch (IOException e) {
		log(Level.SEVERE, "Unable to send password to EchoServer: " + e.getMessage());
		disconnected(isScreener, DJJFrame.getMyCallId(), "Unable to send password to EchoServer: " + e.getMessage());
		return;
	    }
	}

	// A zero or negative timeout starts neither pinger thread, which also disables the dead-server
	// check.
	if (Args.pingTimeout > 0) {
	    new Pinger();
	} else {
	    log("Ping timeout is <= 0.  Not starting pinger.");
	}

	
	// Failures here and for the phone number are only logged; the connection stays up and the
	// constructor is still woken.
	try {
	    sendConnectedMessage();
	} catch (IOException e) {
	    log(Level.SEVERE, "Unable to send connected message:  " + e.getMessage());
	}

	if (Args.phoneNumber != null) {
	    try {
		sendPhoneNumber();
	    } catch (IOException e) {
		log(Level.SEVERE, "Unable to send phone number:  " + e.getMessage());
	    }
	}


	synchronized (this) {
	    notifyAll();
	}
    }


    /**
     * Reports the operating system name, then announces this client with its call id, version,
     * build date, screener flag and number of lines, for example CONNECTED`id`ver`date`false`4,
     * before send() adds the conference id.
     */
    private void sendConnectedMessage() throws IOException {
	send("OSNAME`" + System.getProperty("os.name"));
	send("CONNECTED`" + DJJFrame.getMyCallId() + "`" + 
		Version.getVersion() + "`" + Version.getBuildDate() +
		"`" + Args.isScreener + "`" + Args.numberOfLines);

    }

    private void sendPhoneNumber() throws IOException {
	send("PHONE_NUMBER`" + Args.phoneNumber);
    }

    /**
     * Each sender below builds one message with the tag first and the fields joined by backticks;
     * send() appends the conference id and the newline.
     */
    public void sendEstablishedMessage(String callId) throws IOException {
	send("ESTABLISHED`" + callId);
    }


    public void sendTalkMessage(boolean isTalking) throws IOException {
	send("TALK`" + isTalking);
    }

    public void sendListenMessage(boolean isListening) throws IOException {
	send("LISTEN`" + isListening);
    }

    public void sendMicVolumeMessage(int micVolume, boolean isScreener) throws IOException {
	send("MICVOLUME`" + micVolume + "`" + isScreener);
    }

    public void sendCallerVolumeMessage(int callerPanelId, int volume) throws IOException {
	send("CALLERVOLUME`" + callerPanelId + "`" + volume);
    }

    public void sendBusyAllMessage(boolean busyAll) throws IOException {
	send("BUSYALL`" + busyAll);
    }

    public void sendAutoAirMessage() throws IOException {
	send("AUTOAIR`" + Args.autoAir);
    }

    public void sendAutoHoldMessage() throws IOException {
	send("AUTOHOLD`" + Args.autoHold);
    }

    public void sendRecordMessage(boolean record) throws IOException {
	send("RECORD_CONFERENCE`" + record);
    }

    public void sendMonitorVolumeMessage(int monitorVolume) throws IOException {
	send("MONITORVOLUME`" + monitorVolume);
    }

    public void sendChatText(String name, String s) throws IOException {
	send("CHAT`" + name + "`" + s);
    }

    public void sendConfigurationInfo() throws IOException {
	// The same text is logged and then sent; its last field is always true, and the
	// CONFIGURATION_INFO branch of processLine() needs at least ten tokens.
	log("CONFIGURATION_INFO`" + Args.mainId + "`" + Args.guestId + 
		"`" + (Args.autoAir ? "true" : "false") + "`" +
		(Args.autoHold ? "true" : "false") + "`" +
		(Args.allowTalkback ? "true" : "false") + "`" +
		(Args.allowTalkbackToDJ ? "true" : "false") + "`" +
		(Args.allowTalkbackToHQ ? "true" : "false") + "`" +
		(Args.allowTalkbackToLQ ? "true" : "false") + "`" +
		"true");
	send("CONFIGURATION_INFO`" + Args.mainId + "`" + Args.guestId + 
		"`" + (Args.autoAir ? "true" : "false") + "`" +
		(Args.autoHold ? "true" : "false") + "`" +
		(Args.allowTalkback ? "true" : "false") + "`" +
		(Args.allowTalkbackToDJ ? "true" : "false") + "`" +
		(Args.allowTalkbackToHQ ? "true" : "false") + "`" +
		(Args.allowTalkbackToLQ ? "true" : "false") + "`" +
		"true");
    }

    public void sendConfigurationInfoRequest() throws IOException {
	send("CONFIGURATION_INFO_REQUEST");
    }

    public void sendDumpMessage(boolean dump) throws IOException {
	send("DUMP`" + dump);
    }

    public void sendDialMessage(String callId, int callerPanelId) throws IOException {
	send("DIAL`" + callId + "`" + callerPanelId);
    }

    public void sendStateMessage(CallerPanel.State state, int callerPanelId) throws IOException {
	send("STATE`" + state + "`" + callerPanelId);
    }

    public void sendCallerInfoRequest(int callerPanelId) throws IOException {
	send("CALLERINFOREQUEST`" + callerPanelId);
    }

    public void sendCallerInfo(int callerPanelId, 
			       CallerInfo callerInfo) throws IOException {
	// Fields follow the order the CALLERINFO branch of processLine() reads them: panel id at token
	// 1, then state through payload at tokens 2 to 13.
	send("CALLERINFO`" + callerPanelId + "`" +
		callerInfo.stateString + "`" + 
		callerInfo.lineId + "`" +
		callerInfo.callId + "`" + 
		callerInfo.name + "`" + 
		callerInfo.location + "`" + 
		callerInfo.topic + "`" + 
		(callerInfo.blackListed ? "true" : "false") + "`" + 
		callerInfo.phoneNumber + "`" + 
		callerInfo.startTime + "`" + 
		callerInfo.volume + "`" + 
		callerInfo.isBusy + "`" + 
		callerInfo.payload);

    }

    public void sendCallInfo(int numberOfLines, String callInfo) throws IOException {
	send("CALLINFO`" + numberOfLines + "`" + callInfo);
    }

    public void sendSpecialCall(SpecialCall specialCall, 
				boolean callStarted) throws IOException {
	send("SPECIALCALL`" + specialCall.callId + "`" +
		specialCall.type + "`" + (callStarted ? "true" : "false"));
    }


    public void sendAttenuation(int callerPanelId, int attenuation) throws IOException {
	send("ATTENUATION`" + callerPanelId + "`" + attenuation);
    }

    public void sendOffThresh(int callerPanelId, int offThresh) throws IOException {
	send("OFF_THRESH`" + callerPanelId + "`" + offThresh);
    }

    public void sendAddPhoneBookEntry(PhoneBookEntry entry) throws IOException {
	// A missing name or phone number only prints a stack trace; the message is still sent, and
	// send() turns each null field into an empty one.
	if (entry.name == null || entry.phoneNumber == null) {
	    new Exception("bad phoneBookEntry").printStackTrace();
	}
	send("ADD_PHONE_BOOK_ENTRY`" +  entry.name + "`" + entry.location + "`"  +
		entry.topic + "`" + entry.blackListed + "`" + entry.phoneNumber);
    }

    public void sendRemovePhoneBookEntry(PhoneBookEntry entry) throws IOException {
	if (entry.name == null || entry.phoneNumber == null) {
	    new Exception("bad phoneBookEntry").printStackTrace();
	}
	send("REMOVE_PHONE_BOOK_ENTRY`" +  entry.name + "`" + entry.phoneNumber);
    }

    public void sendAddCallLogEntry(PhoneBookEntry entry) throws IOException {
	if (entry.name == null || entry.phoneNumber == null) {
	    new Exception("bad phoneBookEntry").printStackTrace();
	}
	send("ADD_CALL_LOG_ENTRY`" + 
		entry.name + "`" + entry.location + "`"  +
		entry.topic + "`" + entry.blackListed + "`" + entry.phoneNumber);
    }

    public void sendRemoveCallLogEntry(PhoneBookEntry entry) throws IOException {
	if (entry.name == null || entry.phoneNumber == null) {
	    new Exception("bad phoneBookEntry").printStackTrace();
	}
	send("REMOVE_CALL_LOG_ENTRY`" +  entry.name + "`" + entry.phoneNumber);
    }

    /**
     * All outgoing messages pass through this method. It appends a backtick, the conference id and
     * a newline, so sendTalkMessage(true) with conference id c1 writes TALK`true`c1 followed by a
     * newline.
     */
    private void send(String s) throws IOException {
	if (standAlone) {
	    return;
	}
	// Before the connection is up, and after disconnected() has set done or cleared the listener,
	// messages are only logged and dropped, with no exception.
	if (!connected || done || listener == null) {
	    log("Unable to send:  Not connected!");
	    return;
	}

	 // null fields are sent as empty fields
	 if (s.indexOf("`null") >= 0) {
	     log("replacing `null with ` in " + s);
	     // For example "CHAT`bob`null" goes out as "CHAT`bob`"; "CHAT`bob`nullify" stays as it is.
	     s = s.replaceAll("`null(?=`|$)", "`");
	 }


	 // Keeps ping traffic and the password out of the log.
	 if (s.indexOf("PING") < 0 && !s.equals(Args.echoServerPassword)) {
	     log("ECHO client sending " + s);
	 }
	 s += "`" + conferenceId + "\n";

	 // getBytes() encodes with the platform default charset.
	 if (output != null) {
	     output.write(s.getBytes());
	 } else {
	     throw new IOException("Unable to send:   output stream is null.");
	 }
    }

     public boolean isConnected() {
	 return connected;
     }


     private void disconnected(boolean isScreener, String callId, String reason) {
	 disconnected(isScreener, callId, reason, false);
     }

     /**
      * Handles both this client's own loss of connection and notices that another party left;
      * comparing callId with this client's own call id tells them apart.
      */
     private void disconnected(boolean isScreener, String callId, String reason,
	     boolean isDuplicate) {
	 log("DISCONNECTED " + reason + " isScreener " + 
		 isScreener + " callId " + callId + " isDuplicate " + isDuplicate +
		 " already disconnected " + disconnected +
		 " numberOfDJs " + DJJFrame.numberOfDJs() +
		 " numberOfScreeners " + DJJFrame.numberOfScreeners());
	 // Another party left: only the listener is told, and this connection stays open.
	 if (!callId.equals(DJJFrame.getMyCallId())) {
	     listener.disconnected(isScreener, callId, reason);
	     return;
	 }
	 // The check and the set happen under the lock, so when the Reader, a pinger thread and a
	 // DISCONNECTED message race, the teardown runs once and later callers only log.
	 synchronized (this) {
	     if (disconnected) {
		 log("Already Disconnected!");
		 return;
	     } 
	     disconnected = true;
	     done = true;
	 }

	 if (socket != null) {
	     try {
		 socket.close();
	     } catch (IOException e) {
		 log(Level.SEVERE, "Unable to close sockets:  " + e.getMessage());
	     }
	 }
	 socket = null;

	 if (output != null) {
	     try {
		 output.close();
	     } catch (IOException e) {
		 log(Level.SEVERE, "Unable to close output:  " + e.getMessage());
	     }
	 }
	 // Closing the reader makes its blocked read fail; the disconnected() call that follows
	 // returns at the already-disconnected check.
	 if (reader != null) {
	     reader.done();
	 }
	 // The two-argument overload passes false, so the listener is told unless the caller marks a
	 // duplicate.
	 if (isDuplicate) {
	     log("Not notifying listeners:  Duplicate");
	 } else {
	     log("EchoConnection disconnected() " + this);
	     listener.disconnected(isScreener, callId, reason);
	 }
	 // With the listener cleared, later send() calls refuse and most processLine() branches ignore
	 // lines still arriving.
	 listener = null;
	 connected = false;
     }

    /**
     * Reads lines from the server on its own thread and dispatches each one through processLine().
     */
    class Reader extends Thread {
	private BufferedReader bufferedReader;
	/**
	 * Shadows the outer done flag; only done() sets it, so the read loop stops either after that
	 * call or on a read failure.
	 */
	private boolean done;

	public Reader(Socket socket) throws IOException {
	    bufferedReader = 
		new BufferedReader(new InputStreamReader(socket.getInputStream()));
	    start();
	}

	/**
	 * A second call returns without closing the stream again.
	 */
	public void done() {
	    if (done) {
		return;
	    }
	    done = true;
	    try {
		bufferedReader.close();
	    } catch (IOException e) {
		log(Level.SEVERE, "Unable to close bufferedReader: " + e.getMessage());
	    }
	}

	public void run() {
	    while (!done) {
		String line;
		try {
		    line = bufferedReader.readLine();
		    // End of stream means the server closed the link; it is handled like a read error and
		    // ends the loop.
		    if (line == null) {
			disconnected(isScreener, DJJFrame.getMyCallId(), "Unable to read data!");
			return;
		    }
		    if (!line.startsWith("PING")) {
			log("Got line " + line);
		    }
		} catch (IOException e) {
		    disconnected(isScreener, DJJFrame.getMyCallId(), e.getMessage());
		    return;
		}
		// Any exception from parsing, such as a bad number, too few tokens or an unknown type
		// name, is logged with its stack trace and the loop moves on, so one malformed line does
		// not drop the connection.
		try {
		    processLine(line);
		} catch (Exception e) {
		    log("Exception! " + e.getMessage());
		    StackTraceElement[] stackTraceElements = e.getStackTrace();
		    for (int i = 0; i < stackTraceElements.length; i++) {
			log(stackTraceElements[i].toString());
		    } 
		}
	    }
	}

	private void processLine(String line) {

	    // PING lines only refresh the liveness time that PingReceiver reads.
	    if (line.startsWith("PING")) {
		lastPingTime = System.currentTimeMillis();
		return;
	    }

	    if (line.startsWith("DUPLICATE")) {
		listener.duplicate();
		return;
	    }

	    if (line.startsWith("SHUTDOWN_REQUEST")) {
		if (listener != null) {
		    listener.shutdownRequest();
		}
		return;
	    }


	    if (line.startsWith("SHUTDOWN_NOW")) {
		// Any occurrence of true in the line is taken as a rejected password; otherwise the third
		// field, if present, is shown. The process then exits with status 999, so nothing below
		// runs for this message.
		if (line.indexOf("true") >= 0) {
		    new MessageDialog(new JFrame(),"Invalid EchoServer password");
		} else {
		    String[] tokens = line.split("`");
		    if (tokens.length >= 3) {
			new MessageDialog(new JFrame(), tokens[2]);
		    }
		}
		System.exit(999);
	    }
	    // Pads empty fields so that split() keeps them: CHAT`bob``c1 becomes CHAT`bob` `c1. A
	    // trailing backtick gets a space because split() drops trailing empty strings. The trim()
	    // below turns each space back into an empty token, so this example yields CHAT, bob, an
	    // empty string and c1.
	    line = line.replaceAll("``", "` `");
	    if (line.endsWith("`")) {
		line += " ";
	    }
	    String[] tokens = line.split("`");
	    for (int i = 0; i < tokens.length; i++) {
		tokens[i] = tokens[i].trim();
	    }

	    if (tokens[0].equals("NAME")) {
		// NAME needs exactly three tokens; the name is the third, and the second is not read.
		if (tokens.length != 3) {
		    log(Level.SEVERE, "Bad line:  " + line);
		    return;
		}
		if (listener != null) {
		    listener.setName(tokens[2]);
		}
	    } else if (tokens[0].equals("STATE")) {
		// Exactly four tokens: state text, caller panel number and one field that is not read.
		if (tokens.length != 4) {
		    log(Level.SEVERE, "Bad line:  " + line);
		    return;
		}
		int callerPanelId = Integer.parseInt(tokens[2]);
		if (listener != null) {
		    listener.setLocalState(tokens[1], callerPanelId);
		}
	    }  else if (tokens[0].equals("CONNECTED")) {
		// Optional trailing fields: phone number info is read when there are at least six tokens,
		// and the DJ and screener counts when there are at least eight.
		String phoneNumberInfo = "";
		if (tokens.length >= 6) {
		    phoneNumberInfo = tokens[5];
		}
		if (tokens.length >= 8) {
		    DJJFrame.setNumberOfDJs(Integer.parseInt(tokens[6]));
		    DJJFrame.setNumberOfScreeners(Integer.parseInt(tokens[7]));
		}
		if (listener != null) {
		    // The role flag is true when the id equals SCREENER ignoring case, or contains
		    // SCREENER in upper case; for example, screener and SCREENER_2 give true and DJ_1
		    // gives false.
		    if (tokens[1].equalsIgnoreCase("SCREENER")) {
			listener.connected(true, tokens[1], 
				tokens[2].equalsIgnoreCase("true"),
				tokens[3].equalsIgnoreCase("true"),
				Integer.parseInt(tokens[4]),
				phoneNumberInfo);
		    } else if (tokens[1].indexOf("SCREENER") >= 0) {
			listener.connected(true, tokens[1], 
				tokens[2].equalsIgnoreCase("true"),
				tokens[3].equalsIgnoreCase("true"),
				Integer.parseInt(tokens[4]),
				phoneNumberInfo);
		    } else {
			listener.connected(false, tokens[1], 
				tokens[2].equalsIgnoreCase("true"),
				tokens[3].equalsIgnoreCase("true"),
				Integer.parseInt(tokens[4]),
				phoneNumberInfo);
		    }
		}
	    } else if (tokens[0].equals("DISCONNECTED")) {
		if (listener != null) {
		    // Counts arrive with DJs at token 3 and screeners at token 4. The notice then goes
		    // through disconnected(), which tears this connection down only when tokens[1] is this
		    // client's own call id.
		    if (tokens.length >= 5) {
			DJJFrame.setNumberOfScreeners(Integer.parseInt(tokens[4]));
			DJJFrame.setNumberOfDJs(Integer.parseInt(tokens[3]));
		    }
		    if (tokens[1].indexOf("SCREENER") >= 0) {
			disconnected(true, tokens[1], "RECEIVED DISCONNECTED MESSAGE");
		    } else {
			disconnected(false, tokens[1], "RECEIVED DISCONNECTED MESSAGE");
		    }
		}
	    }  else if (tokens[0].equals("ESTABLISHED")) {
		if (listener != null) {
		    listener.established(tokens[1]);
		}
	    }  else if (tokens[0].equals("CHAT")) {
		if (tokens.length < 3) {
		    log(Level.SEVERE, "Bad line:  " + line);
		    return;
		}
		if (listener != null) {
		    listener.chatLine(tokens[1], tokens[2]);
		}
	    } else if (tokens[0].equals("CONFIGURATION_INFO")) {
		// Relayed from the other side, the sender's conference id follows
		if (tokens.length < 10) {
		    log(Level.SEVERE, "Bad line:  " + line);
		    return;
		}
		if (listener != null) {
		    listener.setConfigurationInfo(tokens[1], tokens[2],
			    tokens[3].equalsIgnoreCase("true"),
			    tokens[4].equalsIgnoreCase("true"),
			    tokens[5].equalsIgnoreCase("true"),
			    tokens[6].equalsIgnoreCase("true"),
			    tokens[7].equalsIgnoreCase("true"),
			    tokens[8].equalsIgnoreCase("true"),
			    tokens[9].equalsIgnoreCase("true"));
		}
	    } else if (tokens[0].equals("DIAL")) {
		// DIAL needs exactly four tokens: call id, panel number and one field that is not read; a
		// panel number that is not numeric is logged and the line ignored.
		if (tokens.length != 4) {
		    log(Level.SEVERE, "Bad line:  " + line);
		    return;
		}
		int callerPanelId;
		try {
		    callerPanelId = Integer.parseInt(tokens[2]);
		} catch (NumberFormatException e) {
		    log(Level.SEVERE, "Invalid caller panel number:  " + tokens[2]);
		    return;
		}
		if (listener != null) {
		    listener.dial(tokens[1], callerPanelId);
		}
	    } else if (tokens[0].equals("TALK")) {
		if (listener != null) {
		    listener.talk(tokens[1].equalsIgnoreCase("true"));
		}
	    }  else if (tokens[0].equals("LISTEN")) {
		if (listener != null) {
		    listener.listen(tokens[1].equalsIgnoreCase("true"));
		}
	    }  else if (tokens[0].equals("MICVOLUME")) {
		int volume;
		try {
		    volume = Integer.parseInt(tokens[1]);
		} catch (NumberFormatException e) {
		    log(Level.SEVERE, "Invalid volume:  " + tokens[1]);
		    return;
		}
		if (listener != null) {
		    listener.micVolume(volume, tokens[2].equalsIgnoreCase("true"));
		}
	    }  else if (tokens[0].equals("SPECIALCALL")) {
		// Five tokens: call id, type name, started flag and one field that is not read. valueOf()
		// throws on an unknown type name, and the Reader loop logs it.
		if (tokens.length != 5) {
		    log(Level.SEVERE, "Missing tokens:  " + line);
		    return;
		} 
		SpecialCall.Type type = SpecialCall.Type.valueOf(tokens[2]);
		SpecialCall specialCall = new SpecialCall(tokens[1], type);
		listener.handleSpecialCall(specialCall,
			tokens[3].equalsIgnoreCase("true"), false);
	    } else if (tokens[0].equals("SPECIALCALLLIST")) {
		// Works on the padded line, so the fields after the tag must come in call id and type
		// pairs; an odd count is rejected before any list is built.
		line = line.substring("SPECIALCALLLIST`".length()); 
		String[] s = line.split("`");
		if (s.length % 2 != 0) {
		    log(Level.SEVERE, "Missing tokens:  " + line);
		    return;
		} 
		ArrayList<SpecialCall> specialCalls = new ArrayList<SpecialCall>();
		for (int i = 0; i < s.length; i += 2) {
		    SpecialCall.Type type = SpecialCall.Type.valueOf(s[i+1]);
		    specialCalls.add(new SpecialCall(s[i], type));
		}
		listener.updateSpecialCallList(specialCalls);
	    } else if (tokens[0].equals("CALLERINFOREQUEST")) {
		if (listener != null) {
		    listener.sendCallerInfo(Integer.parseInt(tokens[1]));
		}
	    } else if (tokens[0].equals("CALLERINFO")) {
		// The payload is the thirteenth field after the tag, and the literal text null becomes 0.
		// startTime and volume must parse as numbers, or the Reader's handler logs the exception
		// and the line is dropped.
		String payload = tokens[13];
		if (payload.equals("null")) {
		    payload = "0";
		}
		CallerInfo callerInfo = 
		    new CallerInfo(tokens[2],   //  state
			    tokens[3],  // line Id 
			    tokens[4], // callId
			    tokens[5], // name
			    tokens[6], // location
			    tokens[7], // topic
			    tokens[8].equals("true"),  // blackListed
			    tokens[9],  // phoneNumber
			    Long.parseLong(tokens[10]),  // startTime
			    Integer.parseInt(tokens[11]),  // volume
			    tokens[12].equals("true"),  // isBusy
			    payload); // payload
		if (listener != null) {
		    listener.setCallerInfo(Integer.parseInt(tokens[1]), callerInfo);
		}
	    } else if (tokens[0].equals("CALLERVOLUME")) {
		int callerPanelId;
		try {
		    callerPanelId = Integer.parseInt(tokens[1]);
		} catch (NumberFormatException e) {
		    log(Level.SEVERE, "Invalid volume:  " + tokens[1]);
		    return;
		}
		int volume;
		try {
		    volume = Integer.parseInt(tokens[2]);
		} catch (NumberFormatException e) {
		    log(Level.SEVERE, "Invalid volume:  " + tokens[2]);
		    return;
		}
		if (listener != null) {
		    listener.callerVolume(callerPanelId, volume);
		}
	    }  else if (tokens[0].equals("MONITORVOLUME")) {
		if (listener != null) {
		    listener.monitorVolume(Integer.parseInt(tokens[1]));
		}
	    }  else if (tokens[0].equals("BUSYALL")) {
		if (listener != null) {
		    listener.busyAll(tokens[1].equalsIgnoreCase("true"));
		}
	    }  else if (tokens[0].equals("AUTOAIR")) {
		if (listener != null) {
		    listener.autoAir(tokens[1].equalsIgnoreCase("true"));
		}
	    }  else if (tokens[0].equals("AUTOHOLD")) {
		if (listener != null) {
		    listener.autoHold(tokens[1].equalsIgnoreCase("true"));
		}
	    }  else if (tokens[0].equals("RECORD_CONFERENCE")) {
		if (listener != null) {
		    listener.record(tokens[1].equalsIgnoreCase("true"));
		}
	    }  else if (tokens[0].equals("ATTENUATION")) {
		// The caller panel id comes first, as sendAttenuation and sendOffThresh send it
		if (listener != null) {
		    // Only the value at tokens[2] reaches the listener; the panel id is not passed on.
		    listener.setAttenuation(Integer.parseInt(tokens[2]));
		}
	    } else if (tokens[0].equals("OFF_THRESH")) {
		if (listener != null) {
		    listener.setOffThresh(Integer.parseInt(tokens[2]));
		}
	    } else if (tokens[0].equals("DUMP")) {
		if (listener != null) {
		    listener.dump(tokens[1].equalsIgnoreCase("true"));
		}
	    } else if (tokens[0].equals("ADD_PHONE_BOOK_ENTRY")) {
		// Fields arrive in the order sendAddPhoneBookEntry writes them: name, location, topic,
		// blacklist flag and phone number.
		if (tokens[1] == null || tokens[2] == null || tokens[3] == null ||
			tokens[5] == null) {
		    new Exception("Received bad phoneBookEntry").printStackTrace();
		}
		if (listener != null) {
		    listener.addPhoneBookEntry(new PhoneBookEntry(tokens[1], tokens[2], tokens[3],
				tokens[4].equals("true"), tokens[5]));
		}
	    } else if (tokens[0].equals("REMOVE_PHONE_BOOK_ENTRY")) {
		// A removal carries only the name and phone number, matching sendRemovePhoneBookEntry.
		if (tokens[1] == null || tokens[2] == null) {
		    new Exception("Received bad phoneBookEntry").printStackTrace();
		}
		if (listener != null) {
		    listener.removePhoneBookEntry(new PhoneBookEntry(tokens[1], tokens[2]));
		}
	    } else if (tokens[0].equals("ADD_CALL_LOG_ENTRY")) {
		if (tokens[1] == null || tokens[2] == null || tokens[3] == null ||
			tokens[5] == null) {
		    new Exception("Received bad phoneBookEntry").printStackTrace();
		}
		if (listener != null) {
		    listener.addCallLogEntry(new PhoneBookEntry(tokens[1], tokens[2], tokens[3],
				tokens[4].equals("true"), tokens[5]));
		}
	    } else if (tokens[0].equals("REMOVE_CALL_LOG_ENTRY")) {
		if (listener != null) {
		    listener.removeCallLogEntry(new PhoneBookEntry(tokens[1], tokens[2]));
		}
	    }else {
		// Unknown tags are logged and otherwise ignored.
		log(Level.SEVERE, "Got unexpected message: " + line);
	    }
	}
    }
}
