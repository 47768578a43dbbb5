/*
 * Connects this client to a voice bridge over a text control connection and runs a local softphone
 * that calls into the bridge's conference. The constructor checks the bridge settings from Args,
 * opens the connection object and schedules a task every 5 seconds. That task reconnects when the
 * link drops and restarts the softphone after a reconnect or when it is missing or closed. Most
 * call operations become control messages sent through sendMessage, and log also forwards each
 * message to the bridge as a comment. The shutdown flag, set by shutdown() or by a SHUTDOWN call
 * status, makes the timer task and restartSoftphone return early.
 */
package dj;

import com.sun.voip.CallParticipant;
import com.sun.voip.client.connector.CallStatus;
import com.sun.voip.client.connector.CallStatusListener;
import com.sun.voip.client.connector.impl.VoiceBridgeConnection;

import dj.softphone.MicrophoneInfoListener;
import dj.softphone.SoftphoneControlImpl;
import dj.softphone.SoftphoneListener;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class BridgeConnector
	implements SoftphoneListener, MicrophoneInfoListener, CallStatusListener
{
    private static final Logger logger =
	Logger.getLogger(BridgeConnector.class.getName());

    /**
     * Prepended by getNextCallId and tested only at index 0 by isOutgoingCall.
     */
    private static final String OUTGOING_CALLID_PREFIX = "OUTGOING_";

    private String voiceBridgeIPAddress;
    private int voiceBridgeSipPort;
    private int voiceBridgeControlPort;
    private String conferenceId;

    /**
     * Static so the static isNetworkDown can read it; constructing another connector replaces it
     * for every instance.
     */
    private static VoiceBridgeConnection voiceBridgeConnection;

    private String sipURL;

    /**
     * Advanced once per getNextCallId and never reset, so ids stay distinct for the life of this
     * object.
     */
    private int outgoingCallNumber = 0;

    private BridgeConnectionListener bridgeConnectionListener;

    private SoftphoneControlImpl softphoneControl;

    /**
     * Only ever set to true in the code here.
     */
    private boolean shutdown;

    public void log(String s) {
	log(Level.INFO, s);
    }

    /**
     * Messages logged before the bridge link is up are kept only locally, because sendComment
     * drops text while disconnected.
     */
    public void log(Level level, String s) {
	logger.log(level, s);
	sendComment(s);
    }

    /**
     * Create a connection to the voice bridge.
     */
    public BridgeConnector(BridgeConnectionListener bridgeConnectionListener)
	    throws IOException
    {
	this.bridgeConnectionListener = bridgeConnectionListener;

	conferenceId = Args.conferenceId;

	voiceBridgeIPAddress = Args.bridgeIP;

	// An empty address or a zero port aborts construction with an IOException before any
	// connection object is made.
	if (voiceBridgeIPAddress.length() == 0) {
	    throw new IOException(
		"No voice bridge IP Address! Reconfigure and try again.");
	}

	voiceBridgeSipPort = Args.bridgeSIPPort;

	if (voiceBridgeSipPort == 0) {
	    throw new IOException(
		"No voice bridge SIP Port! Reconfigure and try again.");
	}

	voiceBridgeControlPort = Args.bridgeControlPort;

	if (voiceBridgeControlPort == 0) {
	    throw new IOException(
		"No voice bridge control port! Reconfigure and try again.");
	}

	// Under the jitsi option the softphone starts here, before the bridge link exists. Otherwise
	// the first timer tick starts it after connecting.
	if (Args.jitsi) {
	    restartSoftphone();
	}

	log("Bridge server " + voiceBridgeIPAddress
		+ " sip " + voiceBridgeSipPort
		+ " control " + voiceBridgeControlPort
	);

	// No connect call is made here: the timer task's first run finds isConnected false and calls
	// connectToVoiceBridge.
	voiceBridgeConnection = new VoiceBridgeConnection(
	    voiceBridgeIPAddress, voiceBridgeControlPort);

	// Registers this object so a SHUTDOWN status reaches callStatusChanged.
	voiceBridgeConnection.addCallStatusListener(this);

        // new Timer() runs its tasks one after another on a single non-daemon thread.
        Timer timer = new Timer();

	log("SCHEDULE NEW TIMER TASK");

	// The first run has no delay, then it repeats every 5000 ms. A reconnect runs inside the task,
	// so a long retry loop delays later ticks.
	timer.schedule(new TimerTask() {
	    public void run() {
		if (shutdown) {
		    return;
		}

		// Skips the tick while another thread is inside the connect loop.
		if (isConnecting) {
		    return;
		}

		boolean reconnected = false;

		if (!voiceBridgeConnection.isConnected()) {
		    log(Level.WARNING, "RECONNECTING TO VB");
		    log(Level.WARNING, "vb connected "
			+ voiceBridgeConnection.isConnected()
			+ " isConnecting " + isConnecting);
		    // Tells the listener the bridge is down; connectToVoiceBridge reports true once it
		    // succeeds.
		    bridgeConnectionListener.bridgeConnected(false);
		    connectToVoiceBridge();
		    log("ReConnected to vb");
		    reconnected = true;
		}

		// Reached when connectToVoiceBridge returned early because of shutdown or a connect
		// already in progress.
		if (!voiceBridgeConnection.isConnected()) {
		    log(Level.SEVERE, "Something went wrong.  "
			+ "Can't connect to vb.");
		    return;
		}

		// A reconnect always restarts the softphone so it calls the newly connected bridge.
		// Otherwise it is restarted only when absent or closed.
		if (reconnected || softphoneControl == null
			|| softphoneControl.isClosed())
		{
		    restartSoftphone();
		}
	    }
        }, 0, 5000);
    }

    /**
     * False when no softphone has been created yet.
     */
    private boolean isRestarting() {
	if (softphoneControl == null) {
	    return false;
	}

	return softphoneControl.isRestarting();
    }

    public void setSpeaker() {
	log("setSpeaker:  " + Args.speaker + ", restart softphone");
	restartSoftphone();
    }

    public void setMicrophoneAndSpeaker() {
	log("setMicrophoneAndSpeaker:  " + Args.microphone + " "
	    + Args.speaker + ", restart softphone");
	restartSoftphone();
    }

    /**
     * Replaces any running softphone with a new one and has it call the bridge. If no local IP
     * address is found, the process exits with status 2.
     */
    public void restartSoftphone() {
	if (shutdown) {
	    log("restartSoftphone:  dontRestart is true!");
	    return;
	}
	if (DJJFrame.isDuplicate()) {
	    log("DUPLICATE not restarting softphone");
	    return;
	}

	log("RESTART " +  isRestarting());

	synchronized (this) {
	    // While the current softphone reports it is restarting, nothing is replaced.
	    if (isRestarting()) {
		log("SOFTPHONE IS CURRENTLY RESTARTING");
	        return;
	    }
	}

	log(Level.WARNING, "Starting softphone... softphoneControl "
	    + softphoneControl);

	// Listeners are detached before stopping, so events from the old instance no longer reach this
	// object.
	if (softphoneControl != null) {
	    softphoneControl.removeSoftphoneListener(this);
	    softphoneControl.removeMicrophoneInfoListener(this);
	    softphoneControl.stopSoftphone();
	}

	softphoneControl = new SoftphoneControlImpl();
	softphoneControl.addSoftphoneListener(this);
	softphoneControl.addMicrophoneInfoListener(this);

	InetAddress ia = DJJFrame.getLocalAddress();

	if (ia == null) {
	    log(Level.SEVERE, "Unable to determine local IP address!");
	    System.exit(2);
	}

	String localAddress = ia.getHostAddress();

	log("Starting softphone with local address " + localAddress);

	// The softphone dials the bridge directly. Example: Talent, conference "conf1", bridge
	// "bridgehost" on port 5060 gives "sip:DJ-conf1@bridgehost:5060 c=*conf1 callId=DJ-conf1".
	if (!Args.oldSoftphone) {
	    try {
		String callId = Args.isScreener ? "SCREENER-" : "DJ-";
		callId +=  Args.conferenceId;

		phoneNumber = "sip:" + callId + "@" + Args.bridgeIP
			      + ":" + Args.bridgeSIPPort;

		phoneNumber += " c=*" + Args.conferenceId;
		phoneNumber += " callId=" + callId;

		log("Softphone Calling voice bridge phone number: " + phoneNumber);

		softphoneControl.callVoiceBridge(callId, localAddress,
		    phoneNumber, false);
	    } catch (IOException e) {
	        log(Level.SEVERE, "Unable to start softphone: " + e.getMessage());
	    }

	} else {
	    // The softphone starts and returns its own SIP URL, then the bridge is asked to call that
	    // URL; callSoftphone skips this under jitsi.
	    try {
		sipURL = softphoneControl.startSoftphone(
		    DJJFrame.getMyCallId(), localAddress);

		callSoftphone();

	    } catch (IOException e) {
	        log(Level.SEVERE, "Unable to start softphone: " + e.getMessage());
	    }
	}
    }

    /**
     * Written only by restartSoftphone and holds the last dial string.
     */
    private String phoneNumber;

    /**
     * Newlines become spaces, so the comment stays one control line, since sendMessage ends each
     * message with a newline. Failures go to standard output because reporting them through log
     * would call back into this method.
     */
    public void sendComment(String text) {
	if (voiceBridgeConnection == null || !voiceBridgeConnection.isConnected())
	{
	    return;
	}

	text = text.replaceAll("[\n]", " ");

	try {
	    sendMessage("comment=" + DJJFrame.getMyCallId() + ": " + text);
	} catch (IOException e) {
	    System.out.println(
		"Unable to send message: " + text + ": " + e.getMessage());
	}
    }

    @Override
    public void callStatusChanged(CallStatus callStatus) {
	if (callStatus.toString().indexOf("SHUTDOWN") >= 0) {
	    shutdown = true;
	    new MessageDialog(new JFrame(), "Invalid voice bridge password");
	    System.exit(4);
	}
    }

    public void addCallStatusListener(CallStatusListener l)
	    throws IOException
    {
	voiceBridgeConnection.addCallStatusListener(l);
    }

    public void removeCallStatusListener(CallStatusListener l)
	    throws IOException
    {
	voiceBridgeConnection.removeCallStatusListener(l);
    }

    private void callSoftphone() throws IOException {
	// Under jitsi the softphone dials the bridge itself, so the bridge places no call.
	if (Args.jitsi) {
	    return;
	}

	placeCall(sipURL);
    }

    public boolean isOutgoingCall(String callId) {
        // "OUTGOING_T0-conf1" is outgoing; a name with the prefix anywhere but the start is not.
        return callId.indexOf(OUTGOING_CALLID_PREFIX) == 0;
    }

    public boolean isIncomingCall(CallStatus callStatus) {
	// Decided from the text of the status alone.
	return callStatus.toString().indexOf("Incoming") >= 0;
    }

    public void placeCall(CallParticipant cp) throws IOException
    {
        // DTMF detection is turned on before the participant is handed to the bridge.
        cp.setDtmfDetection(true);
	voiceBridgeConnection.placeCall(cp);
    }

    /**
     * Place an outgoing call to a phone number.
     */
    public void placeCall(String phoneNumber)
	    throws IOException
    {
	// Uses this client's own call id and no display name.
	placeCall(DJJFrame.getMyCallId(), phoneNumber, null);
    }

    public String getNextCallId() {

	// Example: the Talent's counter 0, conference "conf1" gives "OUTGOING_T0-conf1"; the
	// Screener's gives "OUTGOING_S0-conf1", so the two sides' ids never meet.
	String callId = OUTGOING_CALLID_PREFIX + (Args.isScreener ? "S" : "T") + outgoingCallNumber
			+ "-" + conferenceId;

	// Incremented after the id is built, so the first id carries 0.
	outgoingCallNumber++;

        return callId;
    }

    /**
     * Static, so only the first placeCall in the whole process can add the join bell.
     */
    private static boolean firstTime = true;

    /**
     * Set by softphoneExited and cleared when the softphone reports it connected; read by
     * isNetworkDown.
     */
    private static boolean softphoneExited;

    /**
     * Builds a participant from the arguments and Args settings, then asks the bridge to place the
     * call.
     */
    public void placeCall(String callId, String phoneNumber, String name)
	    throws IOException
    {
	CallParticipant cp = new CallParticipant();
	cp.setPhoneNumber(phoneNumber);
	cp.setName(name);
	cp.setConferenceId(conferenceId);

	cp.setCallId(callId);

	cp.setVoiceDetection(true);

	// Calls other than this client's own get attenuation while speaking, and only when the
	// configured value is zero or more.
	if (!callId.equals(DJJFrame.getMyCallId())) {
	    cp.setDtmfDetection(true);
	    if (Args.attenuationWhenSpeaking >= 0) {
		cp.setAttenuationWhenSpeaking(
			    Args.attenuationWhenSpeaking);
	    }
	}

	// Zero keeps the bridge's default timeout.
	if (Args.callTimeout != 0) {
	    cp.setCallTimeout(Args.callTimeout);
	}

	// The flag is used up by the first call even without an '@'. So if the first number is
	// "5551234", a later SIP address gets no bell.
	if (firstTime) {
	    firstTime = false;

	    // Requires '@' after at least one character, as in a SIP address.
	    if (phoneNumber.indexOf("@") > 0) {
		cp.setCallEstablishedTreatment("joinBELL.au");
	    }
	}

        // Applies to every call here, the client's own included.
        cp.setDtmfDetection(true);

	log("place call " + cp);
	voiceBridgeConnection.placeCall(cp);
    }

    public void setOffThresh(String callId, int offThresh)
	    throws IOException
    {
	// Example: offThresh 10 on "A" sends "offThresh=10:A".
	sendMessage("offThresh=" + offThresh + ":" + callId);
    }

    public void whoHearsWho(String comment) throws IOException {
	comment = "WhoHearsWho: " + comment;
	// The comment is only logged; the bridge receives just "gmd".
	log(comment);
	sendMessage("gmd");
    }

    public void setMute(String callId, boolean doMute) throws IOException {
	// Both a null id and the literal text "null" print a stack trace and send nothing.
	if (callId == null) {
	    new Exception("setMute callId has value null").printStackTrace();
	    return;
	}

	if (callId.equals("null")) {
	    new Exception("setMute callId has String value null").printStackTrace();
	    return;
	}

	sendMessage("mute=" + doMute + ":" + callId);
    }

    public void sendConferenceInfo() throws IOException {
        sendMessage("sendConferenceInfo");
    }

    public void removeAllMixes(String callId) throws IOException {
	sendMessage("rmpmx=" + callId);
    }

    public void addMixFor(String listener, String speaker) throws IOException {
	// Full volume, 1.0.
	addMixFor(listener, speaker, 1.0f);
    }

    public void addMixFor(String listener, String speaker, float volume)
	    throws IOException
    {
	// The speaker comes before the listener: addMixFor("A", "B", 0.5f) sends "pmx=1:0:0:0.5:B:A".
	sendMessage("pmx=1:0:0:" + volume + ":" + speaker + ":" + listener);
    }

    public void removeMixFor(String listener, String speaker) throws IOException {
	// Same layout with a leading 0 and volume 0.
	sendMessage("pmx=0:0:0:0:" + speaker + ":" + listener);
    }

    public void endCall(String callId) throws IOException {
	// Private mixes are removed before the call ends.
	removeAllMixes(callId);
	voiceBridgeConnection.endCall(callId);
    }

    public void transferCall(String callId) throws IOException {
        voiceBridgeConnection.transferCall(callId, conferenceId);
	// Sent only for a nonzero value.
	if (Args.attenuationWhenSpeaking != 0) {
	    sendMessage("attenuationWhenSpeaking="
		+ Args.attenuationWhenSpeaking + ":" + callId);
	}
    }

    /**
     * Start playing a treatment (e.g. music) to a specific call
     */
    public void startInputTreatment(String callId, String treatment)
            throws IOException
    {
	// The participant carries only conference, call id and treatment; placeCall(cp) adds DTMF
	// detection.
	CallParticipant cp = new CallParticipant();
	cp.setConferenceId(conferenceId);
	cp.setCallId(callId);
	cp.setInputTreatment(treatment);
	placeCall(cp);
    }

    public void restartInputTreatment(String callId) throws IOException {
	sendMessage("restartInputTreatment=" + callId);
    }

    public void stopInputTreatment(String callId) throws IOException {
        // Ending the call also clears its private mixes through endCall.
        endCall(callId);
    }

    public void setDtmfVolume(int i) {
	// Failures here and in the two DTMF setters below are logged, not thrown.
	try {
	    sendMessage("setDtmfVolume=" + i);
	} catch (IOException e) {
	    log("Can't set dtmf volume " + e.getMessage());
	}
    }

    public void setDtmfDuration(int i) {
	try {
	    sendMessage("setDtmfDuration=" + i);
	} catch (IOException e) {
	    log("Can't set dtmf duration " + e.getMessage());
	}
    }

    public void setDtmfPackets(int i) {
	try {
	    sendMessage("setDtmfPackets=" + i);
	} catch (IOException e) {
	    log("Can't set dtmf packets " + e.getMessage());
	}
    }

    public void sendDtmfKey(String callId, String key) throws IOException {
	sendMessage("sendDtmfKey=" + key + ":" + callId);
    }

    public void playTreatmentToCall(String callId, String filename)
            throws IOException
    {
	voiceBridgeConnection.playTreatmentToCall(callId, filename);
    }

    public void stopTreatmentToCall(String callId, String filename)
            throws IOException
    {
	// Without a file name, the message carries only the call id.
	if (filename != null) {
	    sendMessage("stopTreatmentToCall=" + callId + ":" + filename);
	} else {
	    sendMessage("stopTreatmentToCall=" + callId);
	}
    }

    public void playRingTone(String callId) throws IOException {
	// Private mixes for the call are removed before the ring tone starts.
	removeAllMixes(callId);
	voiceBridgeConnection.playTreatmentToCall(callId, "ring_tone.au");
    }

    public void stopRingTone(String callId) throws IOException {
        sendMessage("stopTreatmentToCall=" + callId + ":ring_tone.au");
    }

    /**
     * MONTH is zero-based, hence the +1. HOUR is on a 12-hour clock, and fields are not padded.
     * Example: month index 2, day 5, 2:07:09 PM gives "3.5.2.7.9".
     */
    private String getDate() {
	Calendar calendar = Calendar.getInstance();

	String date = calendar.get(Calendar.MONTH) + 1 + ".";
	date += calendar.get(Calendar.DAY_OF_MONTH) + ".";
	date += calendar.get(Calendar.HOUR) + ".";
	date += calendar.get(Calendar.MINUTE) + ".";
	date += calendar.get(Calendar.SECOND);

	return date;
    }

    public void doNotRecord(String callId, boolean doNotRecord)
            throws IOException
    {
	// The request is only logged and has no effect.
	log("For debugging, igroring doNotRecord for " + callId);
    }

    public void recordConference(boolean enableRecording) throws IOException {
	// Example: conference "conf1" with the date above sends
	// "recordConference=true:conf1:conf1-3.5.2.7.9.au:Au".
	String filename = conferenceId + "-" + getDate();

	if (enableRecording) {
	    sendMessage("recordConference=true:" + conferenceId + ":"
		+ filename +  ".au" + ":Au");
	} else {
	    sendMessage("recordConference=false:" + conferenceId);
	}
    }

    public void recordToCall(String callId) throws IOException {
    	// The "To." and "From." prefixes keep the two directions of one call in separate files.
    	String filename = "To." + callId + "-" + getDate() + ".au";
	sendMessage("recordToMember=t:" + callId + ":"
	    + filename + ":Au");
    }

    public void recordFromCall(String callId) throws IOException {
    	String filename = "From." + callId + "-" + getDate() + ".au";
	sendMessage("recordFromMember=t:" + callId + ":"
	    + filename + ":Au");
    }

    public void recordReceivedAudio(String path) throws IOException {
	// Recording here and in the methods below runs in the local softphone, so each throws when
	// none has been created.
	if (softphoneControl == null) {
	    throw new IOException("softphoneControl is null!");
	}

	softphoneControl.recordReceivedAudio(path);
    }

    public void stopRecordReceivedAudio() throws IOException {
	if (softphoneControl == null) {
	    throw new IOException("softphoneControl is null!");
	}

	softphoneControl.stopRecordReceivedAudio();
    }

    public void recordSentAudio(String path) throws IOException {
	if (softphoneControl == null) {
	    throw new IOException("softphoneControl is null!");
	}

	softphoneControl.recordSentAudio(path);
    }

    public void stopRecordSentAudio() throws IOException {
	if (softphoneControl == null) {
	    throw new IOException("softphoneControl is null!");
	}

	softphoneControl.stopRecordSentAudio();
    }

    public void recordReceivedRtp(String path) throws IOException {
	if (softphoneControl == null) {
	    throw new IOException("softphoneControl is null!");
	}

	softphoneControl.recordReceivedRtp(path);
    }

    public void recordIncomingCalls(boolean doRecord) throws IOException {
	sendMessage("recordIncomingCalls=" + doRecord);
    }

    public void recordIncomingCallTimeout(int minutes) throws IOException {
	sendMessage("recordConferenceTimeout=" + minutes);
    }

    public void getInputAndOutputDevices() throws IOException {
	if (softphoneControl == null) {
	    throw new IOException("softphoneControl is null!");
	}

	softphoneControl.getInputAndOutputDevices();
    }

    public void startPerfMonitor(boolean start) throws IOException {
	if (softphoneControl == null) {
	    throw new IOException("softphoneControl is null!");
	}

	if (start) {
	    // Whichever way it goes, the bridge is then asked for network info.
	    softphoneControl.startPerfMonitor();
	} else {
	    softphoneControl.stopPerfMonitor();
	}

	sendMessage("sendNetworkInfo");
    }

    public void setVisible(boolean set) throws IOException {
	if (softphoneControl == null) {
	    throw new IOException("softphoneControl is null!");
	}

	// Does nothing when the softphone is already in the requested state.
	if (set == softphoneControl.isVisible()) {
	    return;
	}

	softphoneControl.setVisible(set);
    }

    public void softphoneVisible(boolean visible) {}

    public void softphoneMuted(boolean muted) {}

    public synchronized void softphoneConnected(boolean connected) {
	log("Softphone connected:  " + connected);
	// Only a connect clears the exited flag; a disconnect leaves it as it is.
	if (connected) {
	    softphoneExited = false;
	}
    }

    public void testAudio() throws IOException {
	if (softphoneControl == null) {
	    log("Can't test audio because softphone isn't running");
	    return;
	}

	softphoneControl.testAudio();
    }

    public static boolean isNetworkDown() {
	// True while the softphone has exited and not reconnected, or while the bridge link is down.
	return softphoneExited || !voiceBridgeConnection.isConnected();
    }

    public void shutdown() {
	log("shutdown called!");
	// Set before anything is torn down, so the timer task and any restart stop acting.
	shutdown = true;

	if (softphoneControl != null) {
	    softphoneControl.shutdown();
	}

	if (voiceBridgeConnection != null) {
	    voiceBridgeConnection.disconnect();
	}
    }

    /**
     * Marks the exit, detaches from the dead softphone, ends this client's call at the bridge and
     * then starts a new softphone. Shutdown makes the restart return early.
     */
    public void softphoneExited() {
	log(Level.WARNING, "Softphone exited");

	softphoneExited = true;

	softphoneControl.removeSoftphoneListener(this);
	softphoneControl.removeMicrophoneInfoListener(this);

	try {
	    endCall(DJJFrame.getMyCallId());
	} catch (IOException e) {
	    log(Level.SEVERE, "Unable to end call " + DJJFrame.getMyCallId()
		+ ":  " + e.getMessage());
	}

	restartSoftphone();
    }

    public void microphoneGainTooHigh() {
    }

    /**
     * Send a control message to the voice bridge.
     *
     * @param s a String containing the message to be sent.
     */
    public void sendMessage(String s) throws IOException {
	// The bridge reads messages one per line, so a single newline is added only when missing.
	if (!s.endsWith("\n")) {
	    s += "\n";
	}

	voiceBridgeConnection.sendMessage(s);
    }

    /**
     * True while the connect loop runs. The timer task and connectToVoiceBridge return early while
     * it is set.
     */
    private boolean isConnecting;

    /**
     * Retries once a second until connected, then sends the password and tells the listener. It
     * then creates the conference, sets up whisper and incoming-call options and clears
     * isConnecting.
     */
    public synchronized void connectToVoiceBridge() {
	synchronized (this) {
	    if (shutdown || isConnecting) {
		return;
	    }

	    if (voiceBridgeConnection.isConnected()) {
		return;
	    }

	    isConnecting = true;
	}

	log("Trying to connect to the voice bridge...");

	boolean firstTime = true;

	while (!voiceBridgeConnection.isConnected()) {

	    // Each attempt starts from a disconnected state.
	    voiceBridgeConnection.disconnect();

	    try {
		voiceBridgeConnection.connect();
	    } catch (IOException e) {
		if (firstTime) {
		    firstTime = false;
		    log("Unable to connect to voice bridge, retrying once a second");
		}
		try {
		    Thread.sleep(1000);
		} catch (InterruptedException e1) {
		}
	    }
	}

	log("Connected to voice bridge.");

	// The password is the first message sent; failing to send it exits with status 3. A refusal
	// comes back as the SHUTDOWN status handled in callStatusChanged.
	if (Args.bridgePassword != null) {
	    log("Sending password to bridge");
	    try {
		sendMessage(Args.bridgePassword);
	    } catch (IOException e) {
		log(Level.SEVERE, "Unable to send password to bridge:  "
		    + e.getMessage());
		System.exit(3);
	    }
	}

	bridgeConnectionListener.bridgeConnected(true);

	String encodedAudioQuality =
	    ConfigurationDialog.getEncodedAudioQuality(Args.conferenceAudioQuality);
	log("Conference audio quality " + encodedAudioQuality);

	try {
	    // One failing message skips the rest of this setup, but isConnecting is still cleared
	    // below.
	    sendMessage("createConference=" + conferenceId
		+ ":" + encodedAudioQuality);

	    sendMessage("whisperGroupOptions=" + conferenceId 
		+ ":" + conferenceId
		+ ":noCommonMix=true");

	    sendMessage("incomingConferenceId=IncomingConference"
		+ ":" + encodedAudioQuality);

	    voiceBridgeConnection.monitorIncomingCalls(true);

	    if (Args.incomingG711Only) {
		sendMessage("incomingG711Only=true");
	    }

	    if (Args.allowableIncomingUserNames != null) {
		sendMessage("allowableIncomingUserNames="
		    + Args.allowableIncomingUserNames);
	    }

	    sendMessage("moc=true");
	    sendMessage("allowShortNames=false");
    	sendMessage("releaseCalls=t");

	} catch (IOException e) {
	    log(Level.SEVERE, "Unable to create conference:  " + e.getMessage());
	}

	isConnecting = false;
    }

    public void microphoneData(String data) {
	// Microphone level data is forwarded to the frame's VU meter.
	DJJFrame.getInstance().micVuMeterData(data);
    }

    public void microphoneVolume(String volume) {
    }

    public void printSoftphonePreferences() {
	if (softphoneControl != null) {
	    softphoneControl.printPreferences();
	}
    }

    public void clearSoftphonePreferences() {
	if (softphoneControl != null) {
	    softphoneControl.clearPreferences();
	}
    }

    public void setSoftphoneLogLevel(int level) {
	if (softphoneControl != null) {
	    softphoneControl.setLogLevel(level);
	}
    }

    /**
     * Gathers diagnostics: a softphone stack trace, a Log thread that records for 5 seconds, and
     * the "gmd" and "gcs" requests to the bridge.
     */
    public void softphoneStackTrace() {
	if (softphoneControl != null) {
	    softphoneControl.stackTrace();
	}

	new Log();

	try {
	    sendMessage("gmd");
	    sendMessage("gcs");
	} catch (IOException e) {
	    log(e.getMessage());
	}
    }

    /**
     * Diagnostic thread: it shows a notice and raises the bridge log level to 8. It records both
     * audio directions for 5 seconds, then restores level 3, stops recording and restarts the
     * softphone.
     */
    class Log extends Thread {

	private JFrame jFrame;

	public Log() {
	    jFrame = new JFrame();

	    // The dialog is built on the Swing event thread, and jFrame is its owner.
	    SwingUtilities.invokeLater(new Runnable() {
		public void run() {
		    new MessageDialog(jFrame,
		    "Please keep talking while this dialog is visible." +
		    "\n\nThe softphone will automatically reconnect in 5 seconds.",
		    false);

		}
	    });

	    // Starts as soon as it is constructed, so new Log() alone runs it.
	    start();
	}

	public void run() {
	    String path = BackboneTalk.getLogPath();

	    String date = DJJFrame.getDate();

	    try {
		sendMessage("logLevel=" + 8);
		sendMessage("recordEverything=0");
		// Files go to the log path as "Received-" or "Sent-" plus the date, with an .au suffix.
		recordReceivedAudio(path + File.separator + "Received-"
			+ date + ".au");
		recordSentAudio(path + File.separator + "Sent-"
			+ date + ".au");
	    } catch (IOException e) {
		log(e.getMessage());
	    }

	    try {
		// Matches the 5 seconds promised in the dialog text.
		Thread.sleep(5000);
	    } catch (InterruptedException e) {
	    }

	    jFrame.setVisible(false);

	    // Failures are only logged, so the softphone is restarted either way.
	    try {
		sendMessage("logLevel=3");
	    	sendMessage("stopRecordEverything");
    		stopRecordReceivedAudio();
		stopRecordSentAudio();
	    } catch (IOException e) {
		log(e.getMessage());
	    }

	    restartSoftphone();
	}
    }

}
