package dj;

import com.sun.stun.NetworkAddressManager;
import com.sun.voip.NetworkTestResults;
import com.sun.voip.client.connector.CallStatus;
import com.sun.voip.client.connector.CallStatusListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JScrollBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Main GUI of the DJ softphone client.
 *
 */
public class DJJFrame extends javax.swing.JFrame	
		implements EchoConnectionListener, CallStatusListener,
			BridgeConnectionListener {
    private static final Logger logger = Logger.getLogger(DJJFrame.class.getName());

    /**
     * Singleton created lazily by getInstance(); the private constructor leaves that as the only
     * way to obtain the frame.
     */
    private static DJJFrame dJJFrame;

    /**
     * Call id of this client's own softphone call to the bridge: set in initialize(String) to
     * "SCREENER-" or "DJ-" plus the conference id, depending on Args.isScreener, and confirmed
     * when a 200 status for that id arrives.
     */
    private static String myCallId;
    /**
     * Talent and screener call ids start as "DJ-"/"SCREENER-" plus the conference id and are
     * overwritten by connected() with the ids the echo server reports; isDJOrScreener() compares
     * against them.
     */
    private static String dJCallId;
    private static String screenerCallId;

    /**
     * Link to the echo server, created in connect(); it stays null before that, which is why
     * several senders check for null and return early.
     */
    private EchoConnection echoConnection;

    /**
     * Cached result of getLocalAddress(); once non-null, later calls return it without contacting
     * the bridge again.
     */
    private static InetAddress localAddress;

    /**
     * Count of CallerPanels built in initialize(String[]); copied from Args.numberOfLines by
     * getPreferences() and sent with conference info to the echo server.
     */
    private int numberOfLines;

    /**
     * Static and set through setNumberOfDJs(); a screener skips caller handling in
     * callStatusChanged() whenever this is above zero.
     */
    private static int numberOfDJs;			// # of DJs connected

    private static int numberOfScreeners;		// # of Screeners connected

    private boolean useSoftphone = true;

    /**
     * One panel per line, kept in index order: the index is the caller panel id used by dial(),
     * callerVolume(), setCallerInfo() and newCall(). Loops over it lock on the list itself.
     */
    private ArrayList<CallerPanel> callerPanels = new ArrayList <CallerPanel> ();

    /**
     * Bridge-side controller created in initialize(String); while it is null, log() buffers
     * messages instead of forwarding them.
     */
    private static MixManager mixManager;

    private static double vuMeterWidth;

    /**
     * Both dialogs are created together on the first connected() callback; until then incoming
     * calls get a busy signal in callStatusChanged().
     */
    private static CallLogDialog callLogDialog; 
    private static PhoneBookDialog phoneBookDialog; 

    public static void log(String message) {
	log(Level.INFO, message);
    }

    /**
     * Messages logged before mixManager exists; guarded by its own monitor and drained once by
     * sendSavedMessages().
     */
    private static ArrayList<String> savedMessages = new ArrayList();

    /**
     * Arguments handed to initialize(String[]); static, although assigned through the instance,
     * and returned unchanged by getCommandLineArguments().
     */
    private static String[] commandLineArguments;

    /**
     * Updated by bridgeConnected(); while false the Updater shows a blinking "Connecting" with a
     * tooltip naming the server connection.
     */
    private boolean isConnectedToBridge;

    public static boolean dontRemind;

    /**
     * Appends the role word ("Screener" or "DJ") to each message, writes it to the Java logger,
     * then either forwards it to the bridge as a comment or, while mixManager is still null, keeps
     * it in savedMessages so lines logged during startup are not lost.
     */
    public static void log(Level level, String message) {
	message += " " + (Args.isScreener ? "Screener" : "DJ");
        logger.log(level, message);

	// The null test is what decides buffering: once mixManager is assigned in initialize(String),
	// every later message goes straight to sendComment().
	if (mixManager == null) {
	    synchronized (savedMessages) {
		savedMessages.add(message);
	    }
	} else {
	    mixManager.sendComment(message);
	}
    }

    /**
     * Called from initialize(String) right after MixManager is created and conference info sent;
     * forwards the buffered messages in the order they were logged. The log() calls inside do not
     * add to the list, because mixManager is already set, and the monitor is reentrant in any
     * case.
     */
    private void sendSavedMessages() {
	synchronized (savedMessages) {
	    if (savedMessages.size() == 0) {
		log("There are no saved messages to send!");
		return;
	    }

	    log("Sending " + savedMessages.size() + " saved messages.");

	    for (String message : savedMessages) {
		mixManager.sendComment(message);
	    }
	    
	    // Clearing after the loop means a second call finds the list empty and only logs that
	    // there is nothing to send.
	    savedMessages.clear();
	    log("Done sending saved messages");
	}
    }

    /**
     * Creates the frame on first call and returns the same object afterwards.
     */
    public static DJJFrame getInstance() {
	if (dJJFrame == null) {
	    dJJFrame = new DJJFrame();
	}

	return dJJFrame;
    }

    /**
     * Empty on purpose: all component building and connecting happens in initialize(String[]).
     */
    private DJJFrame() {
    }

    /**
     * Logs the message, then the calling thread's stack with one log line per frame.
     */
    public static void currentThreadStackTrace(String message) {
	log(message);

	logStackTrace(Thread.currentThread().getStackTrace());
    }

    /**
     * Dumps the name and stack of every live thread through log(); callStatusChanged() runs it for
     * a SOFTPHONE_STACKTRACE info message.
     */
    private void stackTrace() {
	log("Stack trace");

    	// Raw map from Thread.getAllStackTraces(): keys are Thread objects and values
    	// StackTraceElement arrays, hence the casts below.
    	Map st = Thread.getAllStackTraces();

        Iterator i = st.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry me = (Map.Entry)i.next();
            Thread t = (Thread)me.getKey();

            log("");
            log("Thread " + t.getName());

            logStackTrace((StackTraceElement[])me.getValue());
        }
    }

    /**
     * Formats each frame as four spaces then class.method(file:line), for example "
     * dj.Foo.bar(Foo.java:12)", and logs it.
     */
    private static void logStackTrace(StackTraceElement[] stackTraceElements) {

        for (int i = 0; i < stackTraceElements.length; i++) {
	    StackTraceElement ste = stackTraceElements[i];

            StringBuffer outBuf = new StringBuffer("    ");
            outBuf.append(ste.getClassName() + ".");
            outBuf.append(ste.getMethodName() + "(");
            outBuf.append(ste.getFileName() + ":");
            outBuf.append(ste.getLineNumber() + ")");

	    log(outBuf.toString());
        }
    }

    /**
     * Public startup entry. Stores the arguments, builds the Swing components, shows or hides
     * controls by role and debug flags, and derives the window title. It then runs the private
     * initialize(String), which blocks until the bridge answers, builds numberOfLines
     * CallerPanels, connects to the echo server and starts the Updater.
     */
    public void initialize(String[] commandLineArguments) {
	this.commandLineArguments = commandLineArguments;

	new WatchDogJFrame(this);

        initComponents();

	setLookAndFeel();

	// Debug-only menu items are hidden unless Args.debug is set.
	reportProblemMenuItem.setVisible(Args.debug);
	softphoneLogLevelMenuItem.setVisible(Args.debug);
	softphoneStackTraceMenuItem.setVisible(Args.debug);

        // When os.name starts with "Mac" the Configure menu item is hidden and a MacOSXController
        // is created.
        if (System.getProperty("os.name").indexOf("Mac") == 0) {
	    configureMenuItem.setVisible(false);
	}

	if (System.getProperty("os.name").indexOf("Mac") == 0) {
	    new MacOSXController();
	}

	aboutMenuItem.setVisible(false);
	// The label reflects the current Args.showSoftphone; the Updater rewrites it every second too.
	showSoftphoneMenuItem.setText(Args.showSoftphone ? "Hide Softphone" :
							   "Show Softphone");

	// The IFB talk button is hidden when talk/listen buttons are turned off, but the screener
	// branch below shows it again whatever that flag says.
	if (!Args.showTalkListenButtons) {
	    talkButton.setVisible(false);
	}

// Iff screener
	if (Args.isScreener) {
	    talkButton.setVisible(true);
	}

	// New Session is disabled when multi-session is off or when this process is itself a new
	// instance.
	if (!Args.enableMultiSession || Args.newInstance) {
	    newSessionMenu.setEnabled(false);
	}

	// First close listener: shutdown() stops the test-audio process, the show-mix monitor and
	// mixManager, then exits with status 0.
	addWindowListener(new java.awt.event.WindowAdapter() {
	    public void windowClosing(WindowEvent e) {
		log("WINDOW CLOSING!");

                shutdown();
            }
        });

	// The status button starts green; MyNetworkTester recolours it when packet testing is enabled.
	setNetworkStatusButton(Color.GREEN);

	ClassLoader cl = this.getClass().getClassLoader();
	URL resource = cl.getResource("dj/master-backbone-logo.png");

	// A missing logo image is logged and the label is left without an icon, instead of failing
	// startup.
	if (resource != null) {
	    logoLabel.setIcon(new ImageIcon(resource));
	} else {
	    log("Unable to get logo dj/master-backbone-logo.png");
	}

	String title = Args.title;

	// useTitle is true only when sign-on is skipped and Args.title is non-empty; the supplied
	// title is then kept as is, and none of the role, name or phone number parts below are added.
	boolean useTitle = Args.noSignOn && title != null && title.length() > 0;

	// Screener title is "Producer / Screener", followed by the user name when one is given.
	if (Args.isScreener) {
	    if (!useTitle) {
	        title = "Producer / Screener";

		if (Args.name != null && Args.name.length() > 0) {
	            title += " " + Args.name;
		}
	    }

	} else {
	    // Talent title is "Talent" plus the name; the air monitor slider is a screener control, so
	    // it is hidden on this branch.
	    if (!useTitle) {
	        title = "Talent";

		if (Args.name != null && Args.name.length() > 0) {
	            title += " " + Args.name;
		}
	    }

            monitorAirLabel.setVisible(false);
            monitorAirSlider.setVisible(false);
	}

	// Colons and spaces in the name become underscores; for example "Jo Ann:2" becomes "Jo_Ann_2".
	if (Args.name != null) {
	    Args.name = Args.name.replaceAll(":", "_").replace(" ", "_");
	    Args.name = Args.name.replaceAll(" ", "");
	}

	// Args.phoneNumber may carry a label after "=". For "5550100=Main" with mainId "M1",
	// Args.phoneNumber is trimmed to "5550100" and the title gains "       M1 5550100 Main".
	if (!useTitle) {
	    String phoneNumber = Args.phoneNumber;

	    if (phoneNumber != null && phoneNumber.length() > 0) {
		// Splitting a number without "=" yields a single token, so only the number is added.
		String[] tokens = phoneNumber.split("=");

		Args.phoneNumber = tokens[0];

	        title += "       ";

		String mainId = Args.mainId;

		if (mainId != null && mainId.length() > 0) {
	            title += mainId + " ";
		}

	        title += tokens[0];

		if (tokens.length > 1) {
	            title += " " + tokens[1];
		}
	    }

	    // The guest number follows a comma and two spaces, prefixed by the guest id when one is
	    // set; for example ",  G1 5550101".
	    String guestPhoneNumber = Args.guestPhoneNumber;

	    if (guestPhoneNumber != null && guestPhoneNumber.length() > 0) {
	        title += ",  ";

		String guestId = Args.guestId;

		if (guestId != null && guestId.length() > 0) {
	            title += guestId + " ";
		}

	        title += guestPhoneNumber;
	    }
	}

	setTitle(title);

	textChatLabel.setText("Text Chat with " +
	    (Args.isScreener ? "Talent" : "Producer / Screener"));

	setDtmfParametersMenuItem.setVisible(false);

	printSoftphonePreferencesMenuItem.setVisible(Args.debug);
	clearSoftphonePreferencesMenuItem.setVisible(Args.debug);

	// The frame is shown before the private initialize(), so its temporary "Trying to connect to
	// voice bridge" title is visible while getLocalAddress() retries.
	setVisible(true);

	// Sets the call ids, resolves the local address and creates mixManager; the process exits with
	// status 13 or 14 if the bridge connection or listener registration fails.
	initialize(Args.alternateScreenerId);

	// Each panel receives the mixManager created just above, so this loop has to follow the
	// private initialize().
	synchronized (callerPanels) {
	    for (int i = 0; i < numberOfLines; i++) {
	        CallerPanel callerPanel = new CallerPanel(this, mixManager);
	        boxPanel.add(callerPanel, BorderLayout.NORTH);
		callerPanels.add(callerPanel);
	    }
	}

	// connect() uses mixManager and installs the echo connection on CallerPanel; it exits with
	// status 15 on failure.
	connect();

	// The Updater starts its own thread in its constructor.
	new Updater();

	setVisible(true);

	// Packing after the caller panels are added sizes the window to include every line.
	pack();

	validate();

	// Second close listener: exits directly when talent and screener are not both counted as
	// connected to the echo server.
	addWindowListener(new java.awt.event.WindowAdapter() {
	    public void windowClosing(WindowEvent e) {
		if (!areDJAndScreenerEchoConnected()) {
		    log("About to exit...");

		    System.exit(0);
		}
            }
        });

	// Periodic packet tests run only when a positive packet count is configured.
	if (Args.testNetworkPackets > 0) {
	    new MyNetworkTester();
	}
    }

    /**
     * Uses Nimbus when its class can be loaded, otherwise the cross-platform look and feel; an
     * exception from either setter is swallowed and the current look and feel stays.
     */
    private void setLookAndFeel() {
    	boolean hasNimbus = false;

        try {
            Class.forName("com.sun.java.swing.plaf.nimbus.NimbusLookAndFeel");
	    hasNimbus = true;

        } catch (ClassNotFoundException ex) {
	}

	log("Has Nimbus: " + hasNimbus);

	try {
	    if (hasNimbus) {
        javax.swing.UIManager.setLookAndFeel(
			"com.sun.java.swing.plaf.nimbus.NimbusLookAndFeel");
            } else {
            javax.swing.UIManager.setLookAndFeel(
			javax.swing.UIManager.
				getCrossPlatformLookAndFeelClassName());
	    }

        } catch (Exception e) {
        }
    }

    /**
     * Validates the bridge settings first and exits with status 10 for an empty bridge IP, 11 for
     * SIP port 0, or 12 when the host does not resolve. With no cached address, it asks
     * NetworkAddressManager for the private local address toward "server:<ip>:<sipPort>:10000" and
     * retries every second until that succeeds, blocking the caller for as long as the bridge is
     * unreachable.
     */
    public static InetAddress getLocalAddress() {
	String voiceBridgeIPAddress = Args.bridgeIP;

	if (voiceBridgeIPAddress.length() == 0) {
	    log(Level.SEVERE, "No voice bridge IP Address! Reconfigure and "
		+ "try again.");

	    System.exit(10);
	}

	int voiceBridgeSipPort = Args.bridgeSIPPort;

	if (voiceBridgeSipPort == 0) {
	    log(Level.SEVERE, "No voice bridge SIP Port! Reconfigure and "
		+ "try again.");

	    System.exit(11);
	}

	try {
	    // Resolved only as a check; the returned address is discarded.
	    InetAddress.getByName(voiceBridgeIPAddress);

	} catch (UnknownHostException e) {
	    log(Level.SEVERE, "Can't resolve voice bridge address:  "
		+ voiceBridgeIPAddress);

	    System.exit(12);
	}

	// Limits the connecting and retrying messages to the first attempt, so a long outage logs one
	// line rather than one per second.
	boolean firstTime = true;

	InetAddress previousLocalAddress = localAddress;

	// The loop runs only while nothing is cached; a second call skips it and returns the stored
	// address.
	while (localAddress == null) {
	    try {
		if (firstTime) {
		    log("Attempting to get local address by connecting to "
			+ voiceBridgeIPAddress + ":" + voiceBridgeSipPort);
		}

	        // The address comes from the path toward the bridge's SIP port, so on a host with
	        // several interfaces it is the one facing the bridge.
	        localAddress =
		    NetworkAddressManager.getPrivateLocalAddress("server:"
		    	+ voiceBridgeIPAddress + ":" + voiceBridgeSipPort
			+ ":10000");

	    } catch (UnknownHostException e) {
	        if (firstTime) {
		    firstTime = false;

	            log("Unable to connect to voicebridge, retrying "
			 + "once a second...");
		}

		try {
		    // An interruption is ignored and the loop keeps retrying.
		    Thread.sleep(1000);
		} catch (InterruptedException e1) {
		}
	    }
	}

	// The previous value is compared so that a different address is logged.
	if (previousLocalAddress != null
		&& !previousLocalAddress.equals(localAddress)) {

	    log("Local address has changed from " + previousLocalAddress
		+ " to " + localAddress);
	}

	log("Returning local address " + localAddress);

	return localAddress;
    }

    /**
     * Runs in a fixed order: copy the line count, build the call ids, show a connecting title,
     * block in getLocalAddress(), create MixManager, send conference info, flush savedMessages,
     * restore the title, and register for call status. The parameter is not read.
     */
    private void initialize(String alternateScreenerId) {
	getPreferences();

	// For conference "42" this gives "SCREENER-42" and "DJ-42"; isDJOrScreener() also matches any
	// id containing "SCREENER-42".
	screenerCallId = "SCREENER-" + Args.conferenceId;
	dJCallId = "DJ-" + Args.conferenceId;

	if (Args.isScreener) {
	    myCallId = screenerCallId;
	} else {
	    myCallId = dJCallId;
	}

	log("myCallId " + myCallId);

	// The real title is saved here and restored once the bridge connection is up.
	String savedTitle = getTitle();

	setTitle("Trying to connect to voice bridge:  IP " + Args.bridgeIP
		+ ", SIP port " + Args.bridgeSIPPort
		+ ", Control port " + Args.bridgeControlPort);

	// Called for its side effect of filling localAddress; the returned value is not needed here.
	getLocalAddress();

	try {
	    mixManager = new MixManager(this, callerPanels);

	} catch (IOException e) {
	    log(Level.SEVERE, "Unable to connect to voice bridge: "
		+ e.getMessage());

	    System.exit(13);
	}

	mixManager.sendConferenceInfo();

	setVisible(true);

	// Flushing has to come after MixManager exists, because sendSavedMessages() calls
	// mixManager.sendComment() directly.
	sendSavedMessages();

	setTitle(savedTitle);

	try {
	    // From here on bridge events arrive in callStatusChanged().
	    mixManager.addCallStatusListener(this);

	} catch (IOException e) {
	    log(Level.SEVERE, "Unable to add callStatusListener:  "
		+ e.getMessage ());

	    System.exit(14);
	}

	log("Trying to start softphone...");

	log("Back from trying to start softphone...");

	String args = Args.getArguments();

	// Newlines in the argument dump become spaces, so it logs as one line.
	args = args.replaceAll("[\n]", " ");

	log(args);
    }

    /**
     * Stops the test-audio process and the show-mix monitor if they were started, shuts down
     * mixManager, then exits with status 0; it does not return.
     */
    public void shutdown() {
	if (testAudioProcess != null) {
	    log(Level.INFO, "stopping testAudio process");
	    testAudioProcess.destroy();
	}

	if (monitorShowMix != null) {
	    log(Level.INFO, "stopping show mix monitor process");
	    monitorShowMix.stop();
	}

	if (mixManager != null) {
	    log(Level.INFO, "stopping mixManager");
	    mixManager.shutdown();
	}

	log("Exiting...");

        System.exit(0);
    }

    /**
     * Reads only the line count from Args; nothing is loaded from stored preferences here.
     */
    private void getPreferences() {
	numberOfLines = Args.numberOfLines;
    }

    /**
     * Both device setters delegate to mixManager and only log while it does not exist yet.
     */
    public void setSpeaker() {
	if (mixManager != null) {
	    mixManager.setSpeaker();

	} else {
	    log("Not connected, can't set speaker to " + Args.speaker);
	}
    }

    public void setMicrophoneAndSpeaker() {
	if (mixManager != null) {
	    mixManager.setMicrophoneAndSpeaker();

	} else {
	    log("Not connected, can't set microphone or speaker!");
	}
    }

    /**
     * Receives the bridge link state. On loss it marks this client's call as not established,
     * resets every panel to IDLE, and wakes any thread waiting on this frame's monitor.
     */
    public void bridgeConnected(boolean isConnectedToBridge) {
	this.isConnectedToBridge = isConnectedToBridge;

	if (!isConnectedToBridge) {
	    // Clearing this makes the Updater show "Connecting" and makes 299 handling skip caller
	    // calls until a new 200 for this client's call arrives.
	    myCallEstablished = false;

	    synchronized (callerPanels) {
		for (CallerPanel callerPanel : callerPanels) {
	            callerPanel.setState(CallerPanel.State.IDLE, false);
		}
	    }

	    // notifyAll() requires holding the frame's monitor, hence the synchronized block.
	    synchronized (this) {
	        notifyAll();
	    }
	}
    }

    /**
     * True for the talent, screener or own call id, or for any id containing "SCREENER-" plus the
     * conference id; with conference "42", "SCREENER-42-2" matches by containment. Used to keep
     * softphone calls out of caller panel handling.
     */
    public boolean isDJOrScreener(String callId) {
	return (callId.equals(dJCallId) || callId.equals(screenerCallId)
        	|| callId.equals(myCallId)
        	|| callId.indexOf("SCREENER-" + Args.conferenceId) >= 0);
    }

    /*
     * Connect to echo server
     */
    private synchronized void connect() {
        // Synchronized on the frame; it runs at startup and again from disconnected() when this
        // client's own echo link drops. The echo server address is shown in the title while
        // connecting, the connection is handed to CallerPanel, and conference info is sent again
        // afterwards.
        log("Trying to connect to EchoServer");

	String savedTitle = getTitle();

	setTitle("Trying to connect to echo server:  IP " + Args.echoServerIP
		+ " port " + Args.echoServerPort);

	try {
	    echoConnection = new EchoConnection(this, Args.isScreener,
		mixManager);

	    // CallerPanel keeps the connection statically, so every panel sends through the same link,
	    // and a reconnect replaces it for all of them.
	    CallerPanel.setEchoConnection(echoConnection);

	} catch (IOException e) {
	    log(Level.SEVERE, "Unable to connect to EchoServer " +
		e.getMessage());

	    System.exit(15);
	}

	setTitle(savedTitle);

	// Re-sending conference info after connecting gives the echo server the current calls on a
	// reconnect as well.
	mixManager.sendConferenceInfo();
    }

    /**
     * Handles a CONFERENCEINFO string from the bridge. If it contains the conference id, it keeps
     * the text after the id and one separator character, up to the first ";". For id "42",
     * "CONFERENCEINFO:42:a,b;c" becomes "a,b". Without the id, the whole string is sent.
     */
    private void conferenceInfo(String conferenceInfo) {
	String conferenceId = Args.conferenceId;

	int ix = conferenceInfo.indexOf(conferenceId);

	if (ix >= 0) {
	    // The extra character skipped after the id is the separator between the id and its call
	    // list.
	    if (conferenceInfo.length() > conferenceId.length()) {	
		conferenceInfo = conferenceInfo.
				substring(ix + conferenceId.length() + 1);

	    }

	    // Only the first ";"-separated part is kept.
	    ix = conferenceInfo.indexOf(";");

	    if (ix >= 0) {
		conferenceInfo = conferenceInfo.substring(0, ix);
	    }

	    log(conferenceInfo);
	}

	// The result goes to the echo server together with the line count; a send failure is logged,
	// not thrown.
	try {
	    echoConnection.sendCallInfo(numberOfLines, conferenceInfo);
	    
	} catch (IOException e) {
	    log(Level.SEVERE, "Unable to send to EchoServer" +
		e.getMessage());
	}
    }

    /**
     * Counters are static so static code such as areDJAndScreenerEchoConnected() and the checks in
     * callStatusChanged() can read them without the frame.
     */
    public static void setNumberOfDJs(int numberOfDJs) {
	DJJFrame.numberOfDJs = numberOfDJs;
    }

    public static int numberOfDJs() {
    	return numberOfDJs;
    }

    public static void setNumberOfScreeners(int numberOfScreeners) {
	DJJFrame.numberOfScreeners = numberOfScreeners;
    }

    public static int numberOfScreeners() {
    	return numberOfScreeners;
    }

    /**
     * Both roles count as connected only when at least one DJ and one screener are present; this
     * drives the second close listener, the chat field state and the Updater status text.
     */
    public static boolean areDJAndScreenerEchoConnected() {
	return (numberOfDJs > 0 && numberOfScreeners > 0);
    }

    public void setTalkButton() {
	synchronized (callerPanels) {
	    for (CallerPanel callerPanel : callerPanels) {
	        if (callerPanel.isTalkEnabled()) {
		    talkButton.setEnabled(true);
	    	    return;
	        }
	    }
	}

	talkButton.setEnabled(true);
    }

    /**
     * Counts connected() calls in progress, changed only under the frame's lock; a value above
     * zero on entry is logged, which shows overlapping callbacks.
     */
    private int inConnectedCount = 0;

    /**
     * Called when the echo server reports a talent or screener connection. It records the call id,
     * busy-all state, record state and air monitor volume, creates the phone book and call log
     * dialogs once, and asks for caller info per panel and for configuration. It then starts
     * show-mix monitoring and enables the chat field with placeholder text once both roles are
     * present.
     */
    public void connected(boolean isScreener, String callId, boolean busyAll,
	    boolean record, int airMonitorVolume, String phoneInfo) {

	// The counter is raised on entry and lowered on both return paths below, so it stays balanced.
	synchronized (this) {
	    if (inConnectedCount > 0) {
	        log("inConnectedCount " + inConnectedCount);
	    }

	    inConnectedCount++;
	}

	log("connected: callId " + callId + " isScreener " + isScreener + " busyAll " + busyAll + " record " + record + " airMonitorVolume " + airMonitorVolume + " numberOfDJs " + numberOfDJs + " numberOfScreeners " + numberOfScreeners);

	// The reported id replaces the default "DJ-"/"SCREENER-" id used by isDJOrScreener() and the
	// 200/299 handling.
	if (isScreener) {
	    screenerCallId = callId;

	} else {
	    dJCallId = callId;
	}

	log("isScreener " + isScreener + " callId " + callId
		+ " Args.isScreener " + Args.isScreener);

	this.busyAll = busyAll;

	record(record);

	// Setting the slider fires its change listener, so a screener also sends this volume back
	// through monitorAirSliderStateChanged().
	monitorAirSlider.setValue(airMonitorVolume);

	log(callId + " echo connected...");

	// disconnected() for this client clears phoneBookDialog, so the next connected() builds both
	// dialogs again with the new echo connection.
	if (phoneBookDialog == null) {
	    phoneBookDialog = new PhoneBookDialog(echoConnection, phoneInfo);
            callLogDialog = new CallLogDialog(phoneBookDialog,
		echoConnection, phoneInfo);
	}

	// One caller info request per panel id; a failure is printed and the loop moves on to the next
	// panel.
	synchronized (callerPanels) {
	    for (CallerPanel callerPanel : callerPanels) {
	        try {
	            echoConnection.sendCallerInfoRequest(
				callerPanel.getCallerPanelId());
		} catch (IOException e) {
		    e.printStackTrace();
		}
	    }
	}

	try {
	    echoConnection.sendConfigurationInfoRequest();
	} catch (IOException e) {
	    log("Unable to send configuration info request: " + e.getMessage());
	}

	monitorShowMix();

	setTalkButton();

	// Chat setup is skipped until both a DJ and a screener are counted; the counter is still
	// lowered before returning.
	if (numberOfScreeners == 0 || numberOfDJs == 0) {
	    synchronized (this) {
		inConnectedCount--;
	    }

	    return;
	}

	log("Screener and DJ are CONNECTED!");

        // The placeholder is shown in grey bold, and defaultText marks it for removal on first
        // focus.
        senderTextField.setText(DEFAULT_TEXT);
	senderTextField.setFont(new java.awt.Font("Lucida Grande", 1, 14));
	senderTextField.setForeground(new java.awt.Color(204, 204, 204));

	defaultText = true;

	senderTextField.setEnabled(true);

        // On focus the placeholder is removed once, with defaultText turning false, and the text
        // turns black; the change runs later on the event thread.
        senderTextField.addFocusListener(new FocusListener() {
	    public void focusGained(FocusEvent e) {
		SwingUtilities.invokeLater(new Runnable() {
		    public void run() {
			if (defaultText) {
			    defaultText = false;

			    senderTextField.setText("");
		        }

			senderTextField.setForeground(Color.BLACK);
		    }
	        });
	    }

	    public void focusLost(FocusEvent e) {
	    }
	});

	synchronized (this) {
	    inConnectedCount--;
	}
    }

    /**
     * Called when a talent or screener echo connection ends. It refreshes the talk button and,
     * when both roles are no longer present, clears and disables the chat field. Only a disconnect
     * of this client's own call id goes further.
     */
    public void disconnected(boolean isScreener, String callId, String reason) {
	boolean connected = false;

	if (echoConnection != null) {
	    connected = echoConnection.isConnected();
	}

	log(callId + " disconnected reason " + reason
		+ " isConnected " + connected + " numberOfDJs "
	        + numberOfDJs + " numberOfScreeners " + numberOfScreeners 
		+ " EchoConnection " + echoConnection);

	setTalkButton();

	// Losing either role disables chat input, since text could not reach the other side.
	if (!areDJAndScreenerEchoConnected()) {
            senderTextField.setText("");
	    senderTextField.setEnabled(false);
	}

	// Another client's disconnect ends here; only this client's own echo link is reconnected.
	if (!callId.equals(myCallId)) {
	    return;
	}

	// After duplicate() has flagged another instance using the same call id, no reconnect is
	// attempted.
	if (!duplicate) {
	    log("Trying to reconnect to echo server...");

	    phoneBookDialog = null;

	    connect();
	}
    }

    /**
     * Marks the other softphone as connected; the Updater then shows green "Connected".
     */
    public void established(String callId) {
	isOtherSoftphoneConnected = true;
    }

    public static String getMyCallId() {
        return myCallId;
    }

    public static String getDJCallId() {
        return dJCallId;
    }

    public static String getScreenerCallId() {
        return screenerCallId;
    }

    public MixManager getMixManager() {
	return mixManager;
    }

    public String[] getCommandLineArguments() {
	return commandLineArguments;
    }

    /**
     * Overrides Component.setName(): it only sets the chat label to "Chat with <name>" and stores
     * no component name.
     */
    public void setName(String name) {
        textChatLabel.setText("Chat with " + name);
    }

    /**
     * Returns a new list of the panels currently in the given state, in line order; later state
     * changes do not alter it.
     */
    public ArrayList<CallerPanel> getCallers(CallerPanel.State state) {
	ArrayList<CallerPanel> callers = new ArrayList();

	synchronized (callerPanels) {
	    for (CallerPanel callerPanel : callerPanels) {
	        if (callerPanel.getState().equals(state)) {
		    callers.add(callerPanel);
	        }
	    }
	}

	return callers;
    }

    /**
     * Same snapshot approach for panels that report being on air.
     */
    public ArrayList<CallerPanel> getOnAirCallers() {
	ArrayList<CallerPanel> callers = new ArrayList();

	synchronized (callerPanels) {
	    for (CallerPanel callerPanel : callerPanels) {
	        if (callerPanel.isOnAir()) {
		    callers.add(callerPanel);
	        }
	    }
	}

	return callers;
    }

    /**
     * Every panel is asked to hold its screened call; each panel decides whether it has one.
     */
    public void holdCallBeingScreened() {
	synchronized (callerPanels) {
	    for (CallerPanel callerPanel : callerPanels) {
		callerPanel.holdScreenedCall();
	    }
	}
    }

    /**
     * True as soon as any panel reports a call being screened.
     */
    public boolean isScreenerBusy() {
	synchronized (callerPanels) {
	    for (CallerPanel callerPanel : callerPanels) {
		if (callerPanel.isBeingScreened()) {
		    return true;
		}
	    }
	}

	return false;
    }

    /**
     * Maps a call id to the panel showing it; filled through mapCallIdToCallerPanel(), emptied by
     * unmapCallIdToCallerPanel() and endCall(), and read by the 230/250/259 handling. Guarded by
     * its own monitor.
     */
    HashMap<String, CallerPanel> callerPanelMap = new HashMap();

    /**
     * Maps a call id to a panel after checking for conflicts.
     */
    public void mapCallIdToCallerPanel(String callId, CallerPanel callerPanel) {
	log("mapCallIdToCallerPanel " + callId + " panel "
		+ callerPanel.getCallerPanelId());

	synchronized (callerPanelMap) {
	    // checkMap() runs before put(), so a panel already mapped under a different call id is
	    // logged; the old entry is left in place.
	    checkMap(callId, callerPanel.getCallerPanelId());

            callerPanelMap.put(callId, callerPanel);
	}
    }

    /**
     * Removing an unknown id is harmless; remove() just returns null.
     */
    public void unmapCallIdToCallerPanel(String callId) {
	log("unmapCallIdToCallerPanel " + callId);

	synchronized (callerPanelMap) {
            callerPanelMap.remove(callId);
	}
    }

    /**
     * Scans every entry for the same panel id under another key and logs each such inconsistency;
     * it never changes the map. The nested lock on callerPanelMap is reentrant.
     */
    private void checkMap(String callId, int callerPanelId) {
	synchronized (callerPanelMap) {
	    Set<String> keys = callerPanelMap.keySet();
	    Iterator<String> it = keys.iterator();

	    while (it.hasNext()) {
		String key = it.next();

		CallerPanel callerPanel = callerPanelMap.get(key);

		if (callerPanel.getCallerPanelId() == callerPanelId) {
		    if (!callId.equals(key)) {
			log("INCONSISTENCY:  caller panel is already mapped! "
			    + key + " " + callerPanelId
			    + " state " + callerPanel.getState()
			    + " new callId " + callId);
		    }
		}
	    }
	}
    }

    /**
     * Returns the first IDLE panel in line order after storing callId on it, or null. With
     * Args.reserveLastLine the last panel is kept for guests: for 3 lines and a non-guest call,
     * panels 0 and 1 are checked and the search stops at index 2, while a guest call may take
     * panel 2.
     */
    private CallerPanel findIdleCallerPanel(String callId, boolean guest) {
	log("Find Idle caller panel for " + callId + " guest=" + guest);

	synchronized (callerPanels) {
	    for (int i = 0; i < callerPanels.size(); i++) {
		// The reservation check comes before the state check, so a non-guest call never looks at
		// the last panel's state.
		if (!guest && Args.reserveLastLine) {
		    if (i == callerPanels.size() - 1) {
		        log("guest is false.  No caller panel for " + callId);
		        break;
		    }
		}

	        CallerPanel callerPanel = callerPanels.get(i);

	        if (callerPanel.getState().equals(CallerPanel.State.IDLE)) {
		    // Logged whenever the last line is taken, whether or not reservation is enabled.
		    if (i == callerPanels.size() - 1) {
		        log("Using reserved caller panel for guest " + callId);
		    }

                    callerPanel.setCallId(callId);
	            return(callerPanel);
	        }

		// The last panel was busy; this is logged before the loop ends and null is returned.
		if (i == callerPanels.size() - 1) {
		    log("reserved line isn't idle! " + i + " callId " + callId
		        + " callerPanel " + callerPanel.getState());
		}
	    }
	}

	return(null);
    }

    /**
     * Linear search by the call id stored on each panel, as set by dial() or
     * findIdleCallerPanel(); a null id is logged as severe and gives null.
     */
    private CallerPanel findCallerPanel(String callId) {
	if (callId == null) {
	    log(Level.SEVERE, "findCallerPanel() called with null callId!");
	    return(null);
	}

	log("looking for caller panel for " + callId);

	synchronized (callerPanels) {
	    for (CallerPanel callerPanel: callerPanels) {
	        if (callerPanel.getCallId() != null &&
	                callerPanel.getCallId().equals(callId)) {
		    log("found caller panel " + callerPanel.getCallerPanelId() +
			    " for " + callId);

	            return(callerPanel);
		}
	    }

	    log("couldn't find caller panel for " + callId);

	    return(null);
	}
    }

    /**
     * FIFO of calls that arrived with no free line, capped at Args.queueWaitingCalls; endCall()
     * starts the oldest one when a panel frees up. Guarded by its own monitor.
     */
    private ArrayList<WaitingCall> waitingCalls = new ArrayList();

    public ArrayList<WaitingCall> getWaitingCalls() {
	return waitingCalls;
    }

    /**
     * Places an incoming call. With a free panel it stores the payload, plays the answer treatment
     * and continues in the four-argument newCall() with the guest or main line id. Without one it
     * queues the call if queueing is enabled and there is room; otherwise it plays busy and throws
     * IOException, so callStatusChanged() makes no call log entry.
     */
    private void newCall(String callId, PhoneBookEntry entry,
			boolean guest, String payload) throws IOException {

	CallerPanel callerPanel = null;

        if ((callerPanel = findIdleCallerPanel(callId, guest)) == null) {
// No available lines

	    if (Args.queueWaitingCalls > 0) {
		synchronized (waitingCalls) {
		    // The queue is full: with queueWaitingCalls 2 and two calls already waiting, a third
		    // one hears busy and is refused.
		    if (waitingCalls.size() >= Args.queueWaitingCalls) {
		        log("No available lines.  Playing busy signal.");

			mixManager.playBusy(callId);

			throw new IOException("No available lines for " + callId);
		    }

		    // The call's entry, guest flag and payload are kept so endCall() can later place it
		    // exactly as if it had just arrived.
		    waitingCalls.add(new WaitingCall(callId, entry, guest,
							payload));

		    try {
		        // The position counts calls ahead of this one, the size after adding minus one, so
		        // the first queued call hears "There are 0 ahead of you".
		        mixManager.playTreatmentToCall(callId, "tts:There are "
			+ (waitingCalls.size() - 1) + " ahead of you");

		    } catch (IOException e) {
			log("Unable to tell waiting call it's position in the "
			    + "queue: " + e.getMessage());

			// If the position prompt fails, the normal answer treatment is played instead; an
			// IOException from that propagates out of newCall().
			playCallAnswerTreatment(callId, guest);
		    }

		    mixManager.setMixes();
		}

		// A queued call returns normally, so callStatusChanged() still adds it to the call log.
		return;
	    }

	    log("No available lines.  Playing busy signal.");

	    mixManager.playBusy(callId);

	    throw new IOException("No available lines for " + callId);
	}

	log("Found idle caller panel " + callerPanel.getCallerPanelId()
		+ " for " + callId + " guest " + guest);

        // The payload is stored before the treatment and caller info, so the panel has it when
        // those steps run.
        callerPanel.setPayload(payload);

	playCallAnswerTreatment(callId, guest);

	String lineId = null;

	// Guest calls are labelled with the guest line id and others with the main line id.
	if (guest) {
	    lineId = Args.guestId;

	} else {
	    lineId = Args.mainId;
	}

	// The panel index is passed as a string and parsed back by the four-argument newCall().
	newCall(callId, lineId, entry, String.valueOf(callerPanel.getCallerPanelId()));
    }

    /**
     * Picks the treatment: the guest treatment for guest calls and the main treatment for others,
     * each falling back to Args.callAnswerTreatment when unset.
     */
    private void playCallAnswerTreatment(String callId, boolean guest)
	    throws IOException {

	String treatment = Args.callAnswerTreatment;

	if (guest) {
	    if (Args.guestAnswerTreatment != null) {
	        treatment = Args.guestAnswerTreatment;
	    }

	} else if (Args.mainAnswerTreatment != null) {
	    treatment = Args.mainAnswerTreatment;
	}

	mixManager.playTreatmentToCall(callId, treatment);
    }

    /**
     * Binds a call to a panel and starts its display. A non-empty callerPanelId is parsed as an
     * index into callerPanels; otherwise the panel is found by the call id stored earlier, for
     * example by dial().
     */
    private void newCall(String callId, String lineId, PhoneBookEntry entry,
	    String callerPanelId) {

        log("New call " + callId + ": lineId " + lineId + " " + entry
	    + " caller panel number " + callerPanelId);

	// Marks a call start, so getTimeLastCallEnded() stops returning 0.
	timeLastCallStarted = System.currentTimeMillis();

	CallerPanel callerPanel = null;

        // A value such as "2" selects callerPanels.get(2) directly, without checking the panel's
        // state.
        if (callerPanelId != null && callerPanelId.length() > 0) {
	    callerPanel = callerPanels.get(Integer.parseInt(callerPanelId));

	    if (callerPanel != null) {
	        log ("Got caller panel " + callerPanelId + " for " + callId);

	    } else {
	        log ("caller panel null for " + callerPanelId + " for "
			+ callId);
	    }

	} else {
	    // Without an index, the panel must already hold this call id from dial() or
	    // findIdleCallerPanel().
	    log("newCall:  callerPanelId is null for callId " + callId);

	    callerPanel = findCallerPanel(callId);

	    if (callerPanel != null) {
	        log ("Got caller panel for " + callId);

	    } else {
		log ("Couldn't find caller panel for " + callId);
	    }
	}

	// With no panel found, the call is logged as exceeding the line count and left without a
	// panel.
	if (callerPanel == null) {
	    log(Level.WARNING, "Max lines exceeded");

	    return;
        }

	// A panel in SCREENER_DIAL moves to SCREEN and one in STUDIO_DIAL moves to STUDIO, with the
	// second argument true only when no panel id was given; any other state becomes RING.
	if (callerPanel.getState().equals(CallerPanel.State.SCREENER_DIAL)) {
	    callerPanel.setState(CallerPanel.State.SCREEN, callerPanelId == null);

	} else if (callerPanel.getState().equals(CallerPanel.State.STUDIO_DIAL)) {
	    callerPanel.setState(CallerPanel.State.STUDIO, callerPanelId == null);

	} else {
	    callerPanel.setState(CallerPanel.State.RING);
	}

	callerPanel.setAndSendCallerInfo(callId, lineId, entry);
    }

    /**
     * Active SHOWMIX and TALKBACK calls, looked up by call id; they never occupy a caller panel.
     * Changed under its own monitor in handleSpecialCall().
     */
    private ArrayList<SpecialCall> specialCallList = new ArrayList();

    /**
     * Millisecond timestamps; 0 means no call has started, or ended, yet.
     */
    private long timeLastCallStarted;
    private long timeLastCallEnded;

    /**
     * Chunk width used by formatText().
     */
    private final static int MAX_LINE_LENGTH = 38;

    /**
     * Screener-only show-mix monitor, created by monitorShowMix(), pointed at the SHOWMIX call in
     * handleSpecialCall() and stopped in shutdown().
     */
    private MonitorShowMix monitorShowMix;

    /**
     * True between a 200 and a 299 status for this client's own call, and cleared when the bridge
     * link drops; the Updater shows "Connecting" while it is false.
     */
    private boolean myCallEstablished;

    public ArrayList<SpecialCall> getSpecialCallList() {
	return specialCallList;
    }

    /**
     * Adds each listed call locally without echoing it back, since sendToEchoServer is false.
     */
    public void updateSpecialCallList(ArrayList<SpecialCall> specialCalls) {
	log("updateSpeciallCallList");

	for (SpecialCall specialCall : specialCalls) {
	    handleSpecialCall(specialCall, true, false);
	}
    }

    /**
     * Linear search by call id; returns the first match or null.
     */
    private SpecialCall findSpecialCall(String callId) {
	for (SpecialCall specialCall : specialCallList) {
	    if (specialCall.callId.equals(callId)) {
		return specialCall;
	    }
	}

	return null;
    }

    /**
     * Removes the first entry with the call id and returns its object, or null when none matches.
     */
    private SpecialCall removeSpecialCall(String callId) {
	for (SpecialCall specialCall : specialCallList) {
	    if (specialCall.callId.equals(callId)) {
		// Returning right after remove() keeps the enhanced for loop from stepping over the
		// changed list, which would throw ConcurrentModificationException.
		specialCallList.remove(specialCall);

		return specialCall;
	    }
	}

	return null;
    }

    /**
     * Tracks special calls. On start it adds the call unless its id is already listed and, when
     * sendToEchoServer is set, recomputes mixes and tells the echo server. On end it removes the
     * call and optionally reports that. Send failures are logged, not thrown.
     */
    public void handleSpecialCall(SpecialCall specialCall, boolean callStarted,
		boolean sendToEchoServer) {

	log("Action: DJJFrame handleSpecialCall callId " + specialCall.callId
	    + " callStarted " + callStarted);


	if (callStarted) {
	    synchronized (specialCallList) {
	        // A repeated start for the same id does not add a second entry.
	        if (findSpecialCall(specialCall.callId) == null) {
	    	    log("adding " + specialCall.callId + " to specialCallList");

		    specialCallList.add(specialCall);
		}
	    }

	    // The monitor is there only while the screener's show-mix monitoring is enabled
	    if (Args.isScreener && specialCall.type == SpecialCall.Type.SHOWMIX
		    && monitorShowMix != null) {
	        monitorShowMix.setCallId(specialCall.callId);
	    }

	    // Reporting is requested when the bridge itself announced the call; the list pushed in
	    // through updateSpecialCallList() is not echoed back.
	    if (sendToEchoServer) {
		synchronized (callerPanels) {
	            mixManager.setMixes();
		}

	        try {
	            echoConnection.sendSpecialCall(specialCall, true);

		} catch (IOException e) {
	            log(Level.SEVERE, "Unable to send specialCall to EchoServer" +
		        e.getMessage());
	        }
	    }

	} else {
	    // Removing an unknown id does nothing.
	    synchronized (specialCallList) {
	        removeSpecialCall(specialCall.callId);
	    }

	    if (sendToEchoServer) {
	        try {
	            echoConnection.sendSpecialCall(specialCall, false);

		} catch (IOException e) {
	            log(Level.SEVERE, "Unable to send specialCall to EchoServer" +
		        e.getMessage());
	        }
	    }
	}
    }

    private void handleDtmfKey(String callId, String callerInfo, String dtmfKey) {
    }

    /**
     * Stamps the current time as the last call end.
     */
    public void resetTimeLastCallEnded() {
	timeLastCallEnded = System.currentTimeMillis();
    }

    /**
     * Returns 0 before any call has started, the current time if calls have started but none has
     * ended, and otherwise the last end time.
     */
    public long getTimeLastCallEnded() {
	if (timeLastCallStarted == 0) {
	    return 0;
	} 

	/*
         * If hasn't been an ended call then
	 * return now
         */
        if (timeLastCallEnded == 0) {
            return(System.currentTimeMillis());
        }

	return timeLastCallEnded;
    }

    /**
     * Frees the panel of an ended caller call. The end time is stamped even when the panel lookup
     * then fails.
     */
    public void endCall(String callId) {
	// Softphone calls never held a panel, so they are ignored.
	if (isDJOrScreener(callId)) {
	    return;
	}

	timeLastCallEnded = System.currentTimeMillis();

	CallerPanel callerPanel;

	// The map entry is removed under its lock; the panel is then finished outside that lock.
	synchronized (callerPanelMap) {
	    callerPanel = callerPanelMap.remove(callId);
	}

	if (callerPanel == null) {
	    log("endCall:  Can't find callerPanel for callId "
		+ callId);

	    return;
	}

	// The panel is finished before a waiting call is placed, so findIdleCallerPanel() can pick
	// this freed line.
	callerPanel.done();

	synchronized (waitingCalls) {
	    // The oldest waiting call goes through newCall() again; if no suitable panel is idle after
	    // all, it may be queued again or refused with busy, and the IOException is only logged.
	    if (waitingCalls.size() > 0) {
		WaitingCall waitingCall = waitingCalls.remove(0);

		try {
	    	    newCall(waitingCall.callId, waitingCall.entry,
			waitingCall.guest, waitingCall.payload);

		} catch (IOException e) {
		    log(e.getMessage());
		}
	    }
	}
    }

    /**
     * Inserts a chat line at the top, newest first. Name "Ann", line "hi" at 9:05:07 gives
     * "9:05:07 Ann: hi"; an empty name gives "9:05:07:hi".
     */
    public void chatLine(String name, String line) {
        if (name == null || name.length() == 0) {
	    name = ":";

	} else {
	    name = " " + name + ": ";
	}

	// getTime(false) gives an unpadded 24-hour hour with padded minutes and seconds.
	final String text = getTime(false) + name + line;

	// Inserting at offset 0 is what puts the newest line first.
	textChatTextArea.insert(text + "\n", 0);
	final JScrollBar verticalScrollBar = textChatScrollPane.getVerticalScrollBar();

	/*
	 * Newest line is at the top, so scroll there.
	 */
	EventQueue.invokeLater(new Runnable() {
	        public void run() {
		    verticalScrollBar.setValue(0);
		}
    	    });
    }


    /**
     * Splits text into lines of MAX_LINE_LENGTH characters. 80 characters give lines of 38, 38 and
     * 4, each followed by a newline; exactly 38 characters stay on one line.
     */
    private String formatText(String text) {
	// Chop text up into lines of at most MAX_LINE_LENGTH characters

	String s = "";

	for (int i = 0; ; ) {
	    int ix = i;

	    // i moves to the end of the current chunk; ix keeps its start.
	    i += MAX_LINE_LENGTH;

	    // The final, possibly short, chunk is added without its own newline, which the return
	    // adds.
	    if (i >= text.length()) {
	        s += text.substring(ix, text.length());

		break;
	    }

	    s += text.substring(ix, i) + "\n";
	}

	// Empty input yields just "\n".
	return s + "\n";
    }

    /**
     * The panel id is a list index; an id outside 0..size-1 throws IndexOutOfBoundsException.
     */
    public void setLocalState(String state, int callerPanelId) {
	CallerPanel callerPanel = callerPanels.get(callerPanelId);

	callerPanel.setState(state, false);
    }


    /**
     * Screener only; synchronized on the frame. An existing monitor is stopped when the option is
     * turned off, and the field keeps it, so no new monitor is created later. Without a monitor,
     * one is created when the option is on and at least one screener is counted.
     */
    public synchronized void monitorShowMix() {
	if (!Args.isScreener) {
	    return;
	}

	// While a monitor exists, this method only stops it or leaves it running.
	if (monitorShowMix != null) {
	    if (!Args.monitorShowMix) {
	        monitorShowMix.stop();
	    }

	    return;
	}

	// Creation failure is logged and monitorShowMix stays null, so a later call tries again.
	if (Args.monitorShowMix && numberOfScreeners > 0) {
	    try {
	        monitorShowMix = new MonitorShowMix(mixManager);

	    } catch (IOException e) {
		log("Unable to monitor show mix:  " + e.getMessage());
	    }
	}
    }

    /**
     * Does nothing before the echo connection exists. Otherwise it optionally runs an audio test,
     * sends the configuration, and lets each panel refresh its talk button.
     */
    public void sendConfigurationInfo() {
	if (echoConnection == null) {
	    return;
	}

	if (Args.testAudio && mixManager != null) {
	    try {
	        mixManager.testAudio();

	    } catch (IOException e1) {
		log("Unable to test audio:  " + e1.getMessage());
	    }
	}

	try {
	    echoConnection.sendConfigurationInfo();

	} catch (IOException e1) {
	    log("Unable to send configuration info: " + e1.getMessage());
	}

	// Panels refresh after the send, so their talk buttons follow the settings just sent.
	synchronized (callerPanels) {
	    for (CallerPanel callerPanel : callerPanels) {
	        callerPanel.setTalkButton();
	    }
	}
    }

    /**
     * Auto-air and auto-hold requests only go out with an echo connection, and a send failure is
     * logged.
     */
    public void sendAutoAir() {
	if (echoConnection == null) {
	    return;
	}

	try {
	    echoConnection.sendAutoAirMessage();

	} catch (IOException e) {
	    log("Unable to send Auto Air: " + e.getMessage());
	}
    }

    public void sendAutoHold() {
	if (echoConnection == null) {
	    return;
	}

	try {
	    echoConnection.sendAutoHoldMessage();

	} catch (IOException e) {
	    log("Unable to send Auto Hold: " + e.getMessage());
	}
    }


    /*
     * Messages from Echo Server
     */
    public void sendCallerInfo(int callerPanelId) {
	// Panel ids index callerPanels directly; an id outside 0..numberOfLines-1 throws
	// IndexOutOfBoundsException here and in the similar handlers below.
	synchronized (callerPanels) {
            callerPanels.get(callerPanelId).sendCallerInfo();
	}
    }

    public void setCallerInfo(int callerPanelId, CallerInfo callerInfo) {
	synchronized (callerPanels) {
            callerPanels.get(callerPanelId).setCallerInfo(callerInfo);
	}
    }

    /**
     * These setters write into the shared Args settings, where other code reads them.
     */
    public void setAttenuation(int attenuation) {
	Args.attenuationWhenSpeaking = attenuation;
    }

    public void setOffThresh(int offThresh) {
	Args.offThresh = offThresh;
    }

    /**
     * Logs every value and hands all of them except autoAir and autoHold to ConfigurationDialog's
     * static store. The dialog is refreshed only if it has been opened, since configure() creates
     * it lazily.
     */
    public void setConfigurationInfo(String mainId, String guestId,
		boolean autoAir, boolean autoHold,
		boolean allowTalkback,
		boolean allowTalkbackToDJ,
		boolean allowTalkbackToHQ,
		boolean allowTalkbackToLQ,
		boolean autoConference) {

	log(Level.INFO, "setConfigurationInfo: "
		+ " mainId " + mainId
		+ " guestId " + guestId
		+ " autoAir " + autoAir
		+ " autoHold " + autoHold
	    	+ " allowTalkback " + allowTalkback
	    	+ " allowTalkbackToDJ " + allowTalkbackToDJ
	    	+ " allowTalkbackToHQ " + allowTalkbackToHQ
	    	+ " allowTalkbackToLQ " + allowTalkbackToLQ
	    	+ " autoConference " + autoConference
	);

	// autoAir and autoHold are not passed on here; autoAir() and autoHold() store those flags.
	ConfigurationDialog.setConfigurationInfo(mainId, guestId,
		allowTalkback,
		allowTalkbackToDJ,
		allowTalkbackToHQ,
		allowTalkbackToLQ,
		autoConference);

	if (configurationDialog != null) {
	    configurationDialog.update();
	}
    }

    /**
     * An id at or above the number of panels is logged and ignored. Otherwise the call id is
     * stored on that panel, where newCall() finds it by id when no panel index is given.
     */
    public void dial(String callId, int callerPanelId) {
	if (callerPanelId >= callerPanels.size()) {
	    log(Level.SEVERE, "Invalid panel number " + callerPanelId);

	    return;
        }

	synchronized (callerPanels) {
	    callerPanels.get(callerPanelId).setCallId(callId);
	}
    }

    /**
     * Talking and listening exclude each other: turning one on clears the other, and turning it
     * off leaves the other unchanged.
     */
    public void talk(boolean isTalking) {
	this.isTalking = isTalking;

	if (isTalking) {
	    isListening = false;
	}
    }

    /**
     * Mirror of talk() for the listening flag.
     */
    public void listen(boolean isListening) {
	this.isListening = isListening;

	if (isListening) {
	    isTalking = false;
	}
    }

    /**
     * Forwards to mixManager with the role flag.
     */
    public void micVolume(int micVolume, boolean isScreener) {
	mixManager.micVolume(micVolume, isScreener);
    }

    public void callerVolume(int callerPanelId, int volume) {
	synchronized (callerPanels) {
            callerPanels.get(callerPanelId).setVolume(volume);
	}
    }

    /**
     * Stores the flag and pushes it to every panel on the event thread; callStatusChanged() plays
     * busy to new calls while it is set.
     */
    public void busyAll(boolean busyAll) {
	this.busyAll = busyAll;

	log("Busy All " + busyAll);

	// Inside run(), busyAll is the parameter, not the field, so each panel gets the value of this
	// call.
	EventQueue.invokeLater(new Runnable() {
	    public void run() {
	        synchronized (callerPanels) {
		    for (CallerPanel callerPanel : callerPanels) {
	                callerPanel.setBusy(busyAll);
		    }
		}
	    }
        });
    }

    /**
     * Stores the flag in Args and refreshes the configuration dialog if it exists.
     */
    public void autoAir(boolean autoAir) {
	Args.autoAir = autoAir;

	if (configurationDialog != null) {
	    configurationDialog.update();
	}

	log("Auto Air " + autoAir);
    }

    public void autoHold(boolean autoHold) {
	Args.autoHold = autoHold;

	if (configurationDialog != null) {
	    configurationDialog.update();
	}

	log("Auto Hold " + autoHold);
    }

    /**
     * Sets the toggle only; a programmatic setSelected() fires no action event, so nothing is sent
     * back as it would be for a user click.
     */
    public void record(boolean record) {
	recordToggleButton.setSelected(record);
    }

    /**
     * Applies the air monitor volume to the mixes under the panels' lock.
     */
    public void monitorVolume(int monitorVolume) {
	synchronized (callerPanels) {
	    mixManager.setMonitorAirMixes(monitorVolume);
	}
    }

    /**
     * True when every panel holding a caller call id is idle; panels with no call id or a
     * softphone id are skipped. Gates remote shutdown.
     */
    private boolean isIdle() {
	synchronized (callerPanels) {
	    for (CallerPanel callerPanel : callerPanels) {
		String callId = callerPanel.getCallId();

		// A panel without a call id has never held a call and counts as idle.
		if (callId == null || isDJOrScreener(callId)) {
		    continue;
		}

		if (!callerPanel.isIdle()) {

		    return false;
		}
	    }
	}

	return true;
    }

    public static CallLogDialog getCallLogDialog() {
	return callLogDialog;
    }

    public static PhoneBookDialog getPhoneBookDialog() {
	return phoneBookDialog;
    }

    /**
     * These phone book and call log updates forward to the dialogs created in connected().
     */
    public void addPhoneBookEntry(PhoneBookEntry entry) {
	phoneBookDialog.addPhoneBookEntry(entry);
    }

    public void removePhoneBookEntry(PhoneBookEntry entry) {
	phoneBookDialog.removePhoneBookEntry(entry);
    }

    public void updatePhoneBookEntry(PhoneBookEntry entry) {
	phoneBookDialog.updatePhoneBookEntry(entry);
    }

    public void addCallLogEntry(PhoneBookEntry entry) {
	callLogDialog.addCallLogEntry(entry);
    }

    public void removeCallLogEntry(PhoneBookEntry entry) {
	callLogDialog.removeCallLogEntry(entry);
    }

    /**
     * Set by duplicate() when another instance uses this call id; it stops disconnected() from
     * reconnecting.
     */
    private static boolean duplicate;

    public static boolean isDuplicate() {
	return duplicate;
    }

    /**
     * Marks this instance as the duplicate and opens a ShutdownJFrame for this role.
     */
    public void duplicate() {
	log(Level.WARNING, "Another instance is running with the same " +
	   "callId... " + echoConnection);

        duplicate = true;

	new ShutdownJFrame(Args.isScreener);
    }

    /**
     * A remote shutdown is refused unless allowed and no caller is on a line; otherwise a
     * ShutdownJFrame takes over with the configured delay.
     */
    public void shutdownRequest() {
	if (!Args.allowRemoteShutdown) {
	    log(Level.WARNING, "REMOTE SHUTDOWN REQUEST DENIED!");

	    return;
	}

	if (!isIdle()) {
	    log(Level.WARNING, "REMOTE SHUTDOWN REQUEST DENIED " +
		    " because there are callers");

	    return;
	}

	new ShutdownJFrame(Args.isScreener, Args.remoteShutdownDelay);
    }

    public void dump(boolean dump) {
    }


    /*
     * Messages from Bridge
     */
    private boolean isOtherSoftphoneConnected = true;
    /**
     * True while every new caller gets a busy signal; toggled by the Busy All button, and set from
     * busyAll() and connected().
     */
    private boolean busyAll;
    /**
     * Grey placeholder in the chat field until its first focus; defaultText tracks whether it is
     * still shown.
     */
    private final static String DEFAULT_TEXT = "Enter text here...";
    private boolean defaultText;
    /**
     * IFB state, set by the talk button and by talk()/listen(), and read by setTalking() and the
     * Updater.
     */
    private boolean isTalking;
    private boolean isListening;
    /**
     * This client's mute state, flipped by the Mute Me button.
     */
    private boolean isMuted;

    /**
     * Dispatches bridge call status by code. The handled codes are 200 (established), 230
     * (treatment done), 250 and 259 (speaking started and stopped), 299 (ended), 269 (DTMF key)
     * and 888 (info text); any other code is ignored.
     */
    public void callStatusChanged(CallStatus callStatus) {
	int code = callStatus.getCode();

	// 250, 259 and PING statuses are left out of this log line.
	if (code != 250 &&
		code != 259 &&
		callStatus.toString().indexOf("PING") < 0) {

	    log("Action: DJJFrame Got status:  " + callStatus);
	}

	String callId = callStatus.getCallId();

	// Statuses without a call id or call info are dropped, except 888, whose payload is in the
	// Info option.
	if (callId == null && code != 888) {
	    log("CALL ID IS NULL!");

	    return;
	}

	String callInfo = callStatus.getCallInfo();

	if (callInfo == null && code != 888) {
	    log("CALL INFO IS NULL!");

	    return;
	}

	// Each case ends with break; several return early for softphone ids or for a screener while a
	// DJ is counted.
	switch (code) {

	    case 200:
		// For this client's own call: confirm the id and role id, mark it established, tell the
		// echo server, recompute mixes, and start any requested recording of this call.
		log("Action:  DJJFrame call "
			+ "ESTABLISHED: " + callId + " my call id " + myCallId);

		if (callId.equals(myCallId)) {
		    // The id is adopted as the screener or DJ id only when the call info names this
		    // conference.
		    if (callInfo.indexOf(Args.conferenceId) >= 0) {
	                log("Setting myCallId to " + callId + " (was "
			+ myCallId + ")");

		        myCallId = callId;

			if (Args.isScreener) {
	                    screenerCallId = callId;

			    try {
			        // The screener's own call is marked as not to be recorded.
			        mixManager.doNotRecord(screenerCallId, true);

			    } catch (IOException e) {
			        log("Unable to set doNotRecord to true for "
				    + screenerCallId);
			    }

			} else {
	                    dJCallId = callId;
			}

		    }

		    log("Setting myCallEstablished to true");

		    myCallEstablished = true;

	            // The echo server learns that this softphone call is up; a failure is only logged.
	            try {
	                echoConnection.sendEstablishedMessage(callId);

		    } catch (IOException e) {
			log("Unable to send established message!");
		    }

		    synchronized (callerPanels) {
	        	for (CallerPanel c : callerPanels) {
	            	    log("State:  " +  c.getState());
			}
	    	    }

		    // Mixes are recomputed now that this client's call can join them.
		    mixManager.setMixes();

		    if (Args.recordFromMe) {
		        mixManager.recordFromCall(callId);
		    }

		    if (Args.recordToMe) {
		        mixManager.recordToCall(callId);
		    }

		} else if ((Args.isScreener && callId.equals(dJCallId))
			|| (!Args.isScreener && callId.equals(screenerCallId))){

		    // The other role's softphone call is up, so the Updater can show green.
		    isOtherSoftphoneConnected = true;

		    log("Other softphone is connected");
		}

		// From here on the status concerns caller calls; a screener skips them while a DJ is
		// counted.
		if (Args.isScreener && numberOfDJs > 0) {
		    /*
		     * DJ is handling call
		     */
		    log("Action: DJJFrame "
			+ "DJ handles call.  "
			+ "isScreener " + Args.isScreener
			+ " numberOfDJs " + numberOfDJs);

		    break;
		}

		// Softphone calls never become caller panel calls.
		if (isDJOrScreener(callId)) {
		    break;
		}

		// Per-call recording is applied to every caller call that reaches this point.
		if (Args.recordToCall) {
		    mixManager.recordToCall(callId);
		}

		if (Args.recordFromCall) {
		    mixManager.recordFromCall(callId);
		}

	        // Whether the call is incoming is decided by mixManager from the status.
	        boolean isIncomingCall = mixManager.isIncomingCall(callStatus);

	        String conferenceId = callStatus.getConferenceId();

	        // ToAddress is the dialled SIP address; it drives test call detection, guest detection
	        // and special number detection below.
	        String toAddress = (String) callStatus.getOption("ToAddress");

		String testCallName = Args.testCallName;

		// A test call, whose ToAddress contains Args.testCallName, is scored and hung up at once:
		// ENDED when busy-all is on or no echo server connection has created the dialogs yet,
		// SUCCESS otherwise.
		if (isIncomingCall && testCallName != null &&
				toAddress!= null &&
				toAddress.indexOf(testCallName) >= 0) {
	            log(testCallName + ": " + callStatus.toString());

		    if (busyAll) {
			log(testCallName + ":  " + callId
				+ " ENDED:  busyAll");

		    } else if (phoneBookDialog == null) {
			log(testCallName + ":  " + callId
				    + " ENDED:  Not yet connected to "
				    + "EchoServer.");

		    } else {
			log(testCallName + ":  " + callId + " SUCCESS");
		    }

		    // The test call is ended whatever the result, and a failure to end it is ignored.
		    try {
			mixManager.endCall(callId);

		    } catch (IOException e1) {
		    }

		    break;
		}

		// Incoming calls are transferred, and every handled call is unmuted, before any line is
		// assigned; an IOException from either stops this case.
		try {
		    if (isIncomingCall) {
		        mixManager.transferCall(callId);
		    }

		    log("Action: DJJFrame unmuting " + callId
			+ " isIncomingCall "
	    		+ isIncomingCall);

		    mixManager.setMute(callId, false);

		} catch (IOException e) {
		    log(Level.SEVERE, "Unable to transfer call! "
			 + e.getMessage());

		    break;
		}

		// An outgoing call that has OUTGOING in its id, or belongs to another conference, stops
		// here after being unmuted.
		if (!isIncomingCall) {
		    if (callId.indexOf("OUTGOING") >= 0) {
			break;
		    }

	    	    if (!conferenceId.equals(Args.conferenceId)) {
			log("Ignoring outgoing call for another conference");

			break;
	    	    }
		}

	    	// Only a non-negative offThresh is sent to the bridge for the call.
	    	if (Args.offThresh >= 0) {
		    try {
			mixManager.setOffThresh(callId, Args.offThresh);

		    } catch (IOException e) {
			log(Level.SEVERE, "Unable to set offThresh for "
			    + callId + " " + e.getMessage());
		    }
		}

		log("Action: "
			+ " DJJFrame " + "New " + (isIncomingCall ? "incoming" : "outgoing")
			+ " call!");

		// With busy-all on, or the dialogs not yet created by connected(), the call gets a busy
		// signal instead of a line.
		if (busyAll || phoneBookDialog == null
			|| callLogDialog == null) {

		    if (busyAll) {
		        log("Action: "
			    + "DJJFrame "
			    + "busyAll is true:  Ignoring call");
		    } else {
		        log("Action: "
			    + "DJJFrame "
			    + "Not yet connected to EchoServer.  Ignoring call.");
		    }

		    mixManager.playBusy(callId);

		    break;
		}

		// The caller number comes from the call info. "+15550100@host" loses "+1", then keeps the
		// part before "@", giving "5550100".
		String phoneNumber = callInfo;

		if (callInfo.startsWith("+1")) {
		    phoneNumber = phoneNumber.substring(2);
		}

		int ix = phoneNumber.indexOf("@");

		PhoneBookEntry entry = null;

		// With two "@" the text between them is used, for example "a@5550100@b" gives "5550100";
		// only then is the phone book searched. Without "@" the whole string is kept and no lookup
		// happens.
		if (ix >= 0) {
		    int ix1 = phoneNumber.lastIndexOf("@");

		    if (ix1 > ix) {
			phoneNumber = phoneNumber.substring(ix + 1, ix1);

		    } else {
			phoneNumber = phoneNumber.substring(0, ix);
		    }

		    entry = phoneBookDialog.findPhoneBookEntry(phoneNumber);

		    log("ENTRY: " + entry);
		}

		// An unknown caller gets a new entry named "Unknown" with the parsed number.
		if (entry == null) {
		    entry = new PhoneBookEntry("Unknown", phoneNumber);
		}

		// Guest stays false unless the called number matches the configured guest number.
		boolean guest = false;

		log("ToAddress: " + toAddress);

		ix = -1;

		if (toAddress != null) {
	            ix = toAddress.indexOf("<sip:");
		}

	        if (ix >= 0) {
	    	    // This drops everything up to and including "<sip:", so a display name before the
	    	    // tag goes too: "Show <sip:5550199@host>" becomes "5550199@host>", and the called
	    	    // number is "5550199".
	    	    toAddress = toAddress.substring(ix + 5);

	            log("toAddress: " + toAddress);

		    // The called number is the part before "@"; ix > 0 also skips an empty number.
		    ix = toAddress.indexOf("@");

		    if (ix > 0) {
		        String calledPhoneNumber = toAddress.substring(0, ix);

		        log("phone number called:  " + calledPhoneNumber);

			String mainNumber = Args.phoneNumber;

			// Guest detection compares digits only and runs only when a main number is configured:
			// a guest number "555-0101" becomes "5550101" and matches a called "5550101".
			if (mainNumber != null && mainNumber.length() > 0) {
			    mainNumber = mainNumber.replaceAll("[^0-9]", "");

			    String guestPhoneNumber = Args.guestPhoneNumber;

			    if (guestPhoneNumber != null) {
			        guestPhoneNumber = guestPhoneNumber.replaceAll("[^0-9]", "");
			    }

			    log("guestPhoneNumber:  " + guestPhoneNumber);

			    if (guestPhoneNumber != null
				    && guestPhoneNumber.length() > 0) {
	    
				// Exact equality is required; a called number that merely contains the guest
				// number is not a guest call.
				if (calledPhoneNumber.equals(guestPhoneNumber)) {
	    			    guest = true;
				}
			    }
		        }

			// A called number containing "-SHOWMIX" or "-TALKBACK" after its first character, or
			// containing the configured talkback number, becomes a special call and gets no panel
			// and no call log entry.
			if (calledPhoneNumber.indexOf("-SHOWMIX") > 0) {
			    handleSpecialCall(new SpecialCall(callId,
				    SpecialCall.Type.SHOWMIX), true, true);

			    break;
 
			} else if (calledPhoneNumber.indexOf("-TALKBACK") > 0
				|| (Args.talkbackPhoneNumber != null
				&& calledPhoneNumber.indexOf(
					Args.talkbackPhoneNumber) >= 0)) {

			    handleSpecialCall(new SpecialCall(callId,
				    SpecialCall.Type.TALKBACK), true, true);

			    break;
		        }
		    }
		}

		// The MyPayload option defaults to "0" when absent.
		String payload = (String) callStatus.getOption("MyPayload");

		log("MyPayload is " + payload);

		if (payload == null) {
		    payload = "0";
		}

		log("Action: DJJFrame newCall " + callId + " guest " + guest
			+ " payload " + payload
			+ " entry " + entry);

	        // A call refused with busy makes no call log entry; a queued call returns normally and
	        // is logged.
	        try {
		    newCall(callId, entry, guest, payload);

		} catch (IOException e) {
		    log(e.getMessage());

		    break;
		}

	        // The call log receives a clone with " (Incoming)" appended to its name, for example
	        // "Unknown (Incoming)".
	        PhoneBookEntry callLogEntry = (PhoneBookEntry) entry.clone();
		callLogEntry.name += " (Incoming)";

            	callLogDialog.newCallLogEntry(callLogEntry);

		log("CallLogEntry: " + callLogEntry);

		break;

	    case 230:
	 	// Treatment done: ignored for this client's call; otherwise the mapped panel is told, or a
	 	// missing mapping is logged.
	 	if (callId.equals(myCallId)) {
	            break;
		}

		// The lookup and the treatmentDone() call both run under the map's lock.
		synchronized(callerPanelMap) {
	            CallerPanel callerPanel = callerPanelMap.get(callId);

	            if (callerPanel != null) {
		        log("callId " + callId + " treatment done");

		        callerPanel.treatmentDone();

	            } else {
			log(Level.SEVERE, "TreatmentDone:  No caller panel for "
		    	    + callId);
	       	    }
	        }
	        break;

	    case 250:
	        // Speaking started: softphone calls, and a screener while a DJ is counted, are
	        // skipped; otherwise it only checks that a panel is mapped and logs when none is.
	        if (isDJOrScreener(callId)) {
		    break;
	        }

	        // Same role gate as for other caller events.
	        if (Args.isScreener && numberOfDJs > 0) {
		    log("isScreener " + Args.isScreener
			    + " numberOfDJs " + numberOfDJs);

		    break;
		}

	        synchronized(callerPanelMap) {
	            CallerPanel callerPanel = callerPanelMap.get(callId);

	            if (callerPanel == null) {
			log(Level.SEVERE,
			    "Started speaking:  No caller panel for "
		    	        + callId);
	       	    }
	        }

		break;

	    case 259:
	        // Speaking stopped: the same checks as for code 250.
	        if (isDJOrScreener(callId)) {
		    break;
	        }

	        if (Args.isScreener && numberOfDJs > 0) {
		    log("isScreener " + Args.isScreener
			    + " numberOfDJs " + numberOfDJs);

		    break;
	        }

	        synchronized(callerPanelMap) {
	            CallerPanel callerPanel = callerPanelMap.get(callId);

	            if (callerPanel == null) {
			log(Level.SEVERE,
			    "Stopped speaking:  No caller panel for "
		    	    + callId);
	       	    }
	        }

		break;

	    case 299:
		// Call ended: first the own or other-softphone state and the talk button are updated.
		// Caller handling then continues only on a client that is not a screener with a DJ
		// counted, and whose own call is established.
		log("Action: DJJFrame "
			+ "GOT CALL ENDED MESSAGE:  " + callId);

		// This client's call ending makes the Updater show "Connecting" and blocks the caller
		// handling below until a new 200 arrives.
		if (callId.equals(myCallId)) {
		    log("Setting myCallEstablished to false");

		    myCallEstablished = false;

		} else if ((Args.isScreener && callId.equals(dJCallId))
			|| (!Args.isScreener && callId.equals(screenerCallId))){

		    isOtherSoftphoneConnected = false;

		    log("Other softphone is not connected");
		}

		setTalkButton();

		// The talk button is refreshed before this gate, so even a screener that returns here
		// updates it.
		if (Args.isScreener && numberOfDJs > 0) {
		    /*
		     * DJ is handling call
		     */
		    log("isScreener " + Args.isScreener
			    + " numberOfDJs " + numberOfDJs);

		    break;
		}

		// Without this client's own call up, ended caller calls are not processed.
		if (!myCallEstablished) {
		    log("My call is not established!");

		    break;
		}

		// A special call ending is removed and reported to the echo server.
		SpecialCall specialCall = findSpecialCall(callId);

		if (specialCall != null) {
		    handleSpecialCall(specialCall, false, true);
	        }

	        // A softphone call ending stops IFB talking and listening; any other call stops the
	        // ring tone on this client's call, ignoring failures.
	        if (isDJOrScreener(callId)) {
		    stopTalking();

	        } else {
		    try {
	                mixManager.stopRingTone(myCallId);

		    } catch (IOException e){
		    }
		}

	        // Every ended call other than this client's own goes to endCall(), which ignores
	        // softphone ids and frees the caller's panel.
	        if (!callId.equals(myCallId)) {
	            endCall(callId);
		}

		break;

	    case 269:
	        // DTMF: this client's call, and a screener while a DJ is counted, are skipped.
	        if (callId.equals(myCallId)) {
	            break;
		}

	        if (Args.isScreener && numberOfDJs > 0) {
		    log("isScreener " + Args.isScreener
			    + " numberOfDJs " + numberOfDJs);

		    break;
		}

		// The pressed key comes from the status and is passed on with the call info.
		handleDtmfKey(callId, callInfo, callStatus.getDtmfKey());
	        break;

	    case 888:
		// Info strings are matched by prefix: PING is ignored, CONFERENCEINFO goes to the echo
		// server, NETWORKINFO fills the status dialog, SOFTPHONE_LOGLEVEL=<n> sets the softphone
		// log level, and SOFTPHONE_STACKTRACE dumps the threads; anything else is logged.
		String info = (String) callStatus.getOption("Info");

		if (info.indexOf("PING") == 0) {
		    break;
		}

		// A screener does not forward conference info while a DJ is counted.
		if (info.indexOf("CONFERENCEINFO") == 0) {
		    if (Args.isScreener && numberOfDJs > 0) {
		        log("isScreener " + Args.isScreener
			    + " numberOfDJs " + numberOfDJs);

		        break;
		    }

	            conferenceInfo(info);

	        } else if (info.indexOf("NETWORKINFO") == 0) {
		    setNetworkStatus(info);

	        } else if (info.indexOf("SOFTPHONE_LOGLEVEL") == 0) {
	    	    // For "SOFTPHONE_LOGLEVEL=5", tokens[1] is "5"; a non-numeric value is logged and
	    	    // ignored.
	    	    String[] tokens = info.split("=");

		    log("Setting softphone log level to " + tokens[1]
			+ " mixManager " + mixManager);

	            if (mixManager != null) {
		        try {
		    	    mixManager.setSoftphoneLogLevel(
				Integer.parseInt(tokens[1]));

		        } catch (NumberFormatException e) {
		    	    log("Invalid softphone log level " + tokens[1]);
	   	        }
		    }

	        } else if (info.indexOf("SOFTPHONE_STACKTRACE") == 0) {
		    // Threads are dumped both here and in the softphone, if one exists.
		    stackTrace();

	            if (mixManager != null) {
		        mixManager.softphoneStackTrace();
		    }

		} else {
		    log("Unrecognized info:  " + info);
		}

		break;

	    default:
	        break;
	}
    }


    /**
     * Builds every Swing component, wires each listener to its handler method, and lays the window
     * out with GroupLayout. The caller panel box runs across the top; below it, from left to
     * right, come the status and IFB/record/mute column, the chat area, the air monitor slider,
     * and the clock, logo and Busy All/Drop All buttons.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        buttonGroup1 = new javax.swing.ButtonGroup();
        jMenuItem1 = new javax.swing.JMenuItem();
        jMenuItem3 = new javax.swing.JMenuItem();
        jPopupMenu1 = new javax.swing.JPopupMenu();
        jPopupMenu2 = new javax.swing.JPopupMenu();
        jPopupMenu3 = new javax.swing.JPopupMenu();
        jPopupMenu4 = new javax.swing.JPopupMenu();
        xAllButton = new javax.swing.JButton();
        textChatScrollPane = new javax.swing.JScrollPane();
        textChatTextArea = new javax.swing.JTextArea();
        textChatLabel = new javax.swing.JLabel();
        boxPanel = new javax.swing.JPanel();
        timeLabel = new javax.swing.JLabel();
        senderTextField = new javax.swing.JTextField();
        talkButton = new javax.swing.JButton();
        monitorAirLabel = new javax.swing.JLabel();
        monitorAirSlider = new javax.swing.JSlider();
        connectedTextField = new javax.swing.JTextField();
        configureButton = new javax.swing.JButton();
        logoLabel = new javax.swing.JLabel();
        clearTextJButton = new javax.swing.JButton();
        networkStatusButton = new javax.swing.JButton();
        recordToggleButton = new javax.swing.JToggleButton();
        muteButton = new javax.swing.JButton();
        busyAllButton = new javax.swing.JButton();
        jMenuBar1 = new javax.swing.JMenuBar();
        fileMenu = new javax.swing.JMenu();
        newSessionMenu = new javax.swing.JMenuItem();
        configureMenuItem = new javax.swing.JMenuItem();
        toolsMenu = new javax.swing.JMenu();
        testAudioMenu = new javax.swing.JMenuItem();
        showSoftphoneMenuItem = new javax.swing.JMenuItem();
        printSoftphonePreferencesMenuItem = new javax.swing.JMenuItem();
        clearSoftphonePreferencesMenuItem = new javax.swing.JMenuItem();
        softphoneLogLevelMenuItem = new javax.swing.JMenuItem();
        softphoneStackTraceMenuItem = new javax.swing.JMenuItem();
        checkForUpdatesMenuItem = new javax.swing.JMenuItem();
        clearCustomerInfoMenuItem = new javax.swing.JMenuItem();
        clearPhoneNumbersMenuItem = new javax.swing.JMenuItem();
        jSeparator1 = new javax.swing.JPopupMenu.Separator();
        restartServer = new javax.swing.JMenuItem();
        setDtmfParametersMenuItem = new javax.swing.JMenuItem();
        helpMenu = new javax.swing.JMenu();
        releaseNotesMenu = new javax.swing.JMenuItem();
        reportProblemMenuItem = new javax.swing.JMenuItem();
        aboutMenuItem = new javax.swing.JMenuItem();

        jMenuItem1.setText("jMenuItem1");

        jMenuItem3.setText("jMenuItem3");

        // The frame's default close operation is exit, in addition to the two close listeners
        // added in initialize(String[]).
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setIconImage(new javax.swing.ImageIcon(getClass().getResource("/dj/Backbone-Talk-Icon.png")).getImage());
        addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyTyped(java.awt.event.KeyEvent evt) {
                formKeyTyped(evt);
            }
            public void keyPressed(java.awt.event.KeyEvent evt) {
                formKeyPressed(evt);
            }
        });

        xAllButton.setBackground(java.awt.Color.orange);
        xAllButton.setFont(new java.awt.Font("Lucida Grande", 1, 18));
        xAllButton.setText("Drop All");
        xAllButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                xAllButtonActionPerformed(evt);
            }
        });

        textChatTextArea.setEditable(false);
        textChatTextArea.setColumns(20);
        textChatTextArea.setFont(new java.awt.Font("DejaVu Sans", 1, 14));
        textChatTextArea.setLineWrap(true);
        textChatTextArea.setRows(5);
        textChatTextArea.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyTyped(java.awt.event.KeyEvent evt) {
                textChatTextAreaKeyTyped(evt);
            }
            public void keyPressed(java.awt.event.KeyEvent evt) {
                textChatTextAreaKeyPressed(evt);
            }
            public void keyReleased(java.awt.event.KeyEvent evt) {
                textChatTextAreaKeyReleased(evt);
            }
        });
        textChatScrollPane.setViewportView(textChatTextArea);

        textChatLabel.setText("Text Chat");

        boxPanel.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyTyped(java.awt.event.KeyEvent evt) {
                boxPanelKeyTyped(evt);
            }
            public void keyPressed(java.awt.event.KeyEvent evt) {
                boxPanelKeyPressed(evt);
            }
        });
        // The box stacks the caller panels added in initialize(String[]) top to bottom in line
        // order.
        boxPanel.setLayout(new BoxLayout(boxPanel, BoxLayout.Y_AXIS));

        timeLabel.setFont(new java.awt.Font("Lucida Grande", 1, 24));
        timeLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);

        senderTextField.setFont(new java.awt.Font("DejaVu Sans", 0, 18));
        // Chat input stays disabled until connected() sees both roles present.
        senderTextField.setEnabled(false);
        senderTextField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                senderTextFieldActionPerformed(evt);
            }
        });
        senderTextField.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                senderTextFieldKeyReleased(evt);
            }
        });

        talkButton.setBackground(java.awt.Color.orange);
        talkButton.setFont(new java.awt.Font("Lucida Grande", 0, 24));
        talkButton.setText("IFB");
        talkButton.setToolTipText("<html><strong>IFB</strong> (Talkback) provides a way for the Screener to<br>\nhave a private one-way communication with the Talent.<br>\nWhen both the Screener and Talent are connected,<br>\npress and hold down the IFB button while talking<br>\nto operate.</html>");
        talkButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent evt) {
                talkButtonMousePressed(evt);
            }
            public void mouseReleased(java.awt.event.MouseEvent evt) {
                talkButtonMouseReleased(evt);
            }
        });
        talkButton.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                talkButtonKeyPressed(evt);
            }
            public void keyReleased(java.awt.event.KeyEvent evt) {
                talkButtonKeyReleased(evt);
            }
        });

        monitorAirLabel.setText("Air Monitor");

        // The slider runs 0..101 with ticks every 20; its value is the air monitor volume sent by
        // a screener.
        monitorAirSlider.setMajorTickSpacing(20);
        monitorAirSlider.setMaximum(101);
        monitorAirSlider.setOrientation(javax.swing.JSlider.VERTICAL);
        monitorAirSlider.setPaintTicks(true);
        monitorAirSlider.setValue(0);
        monitorAirSlider.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                monitorAirSliderStateChanged(evt);
            }
        });

        // Starts as red "NOT CONNECTED"; the Updater replaces the text and colour within a second.
        connectedTextField.setBackground(java.awt.Color.red);
        connectedTextField.setFont(new java.awt.Font("Lucida Grande", 0, 12));
        connectedTextField.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        connectedTextField.setText("NOT CONNECTED");

        configureButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/dj/gear-24.png")));
        configureButton.setBorderPainted(false);
        configureButton.setMaximumSize(new java.awt.Dimension(24, 24));
        configureButton.setMinimumSize(new java.awt.Dimension(24, 24));
        configureButton.setPreferredSize(new java.awt.Dimension(24, 24));
        configureButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                configureButtonActionPerformed(evt);
            }
        });

        logoLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);

        clearTextJButton.setText("Clear Text");
        clearTextJButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                clearTextJButtonActionPerformed(evt);
            }
        });

        networkStatusButton.setText("Net Status");
        networkStatusButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                networkStatusButtonActionPerformed(evt);
            }
        });

        recordToggleButton.setBackground(java.awt.Color.red);
        recordToggleButton.setText("Record");
        recordToggleButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                recordToggleButtonActionPerformed(evt);
            }
        });

        muteButton.setText("Mute Me");
        muteButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                muteButtonActionPerformed(evt);
            }
        });

        busyAllButton.setFont(new java.awt.Font("Lucida Grande", 1, 18));
        busyAllButton.setText("Busy All");
        busyAllButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                busyAllButtonActionPerformed(evt);
            }
        });

        fileMenu.setText("File");

        // Meta+N opens a new session, matching the N key handling in the chat history.
        newSessionMenu.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_N, java.awt.event.InputEvent.META_MASK));
        newSessionMenu.setText("New Session");
        newSessionMenu.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                newSessionMenuActionPerformed(evt);
            }
        });
        fileMenu.add(newSessionMenu);

        configureMenuItem.setText("Configure");
        configureMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                configureMenuItemActionPerformed(evt);
            }
        });
        fileMenu.add(configureMenuItem);

        jMenuBar1.add(fileMenu);

        toolsMenu.setText("Tools");

        testAudioMenu.setText("Test Audio");
        testAudioMenu.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                testAudioMenuActionPerformed(evt);
            }
        });
        toolsMenu.add(testAudioMenu);

        showSoftphoneMenuItem.setText("Show Softphone");
        showSoftphoneMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                showSoftphoneMenuItemActionPerformed(evt);
            }
        });
        toolsMenu.add(showSoftphoneMenuItem);

        printSoftphonePreferencesMenuItem.setText("Print Softphone Preferences");
        printSoftphonePreferencesMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                printSoftphonePreferencesMenuItemActionPerformed(evt);
            }
        });
        toolsMenu.add(printSoftphonePreferencesMenuItem);

        clearSoftphonePreferencesMenuItem.setText("Clear Softphone Preferences");
        clearSoftphonePreferencesMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                clearSoftphonePreferencesMenuItemActionPerformed(evt);
            }
        });
        toolsMenu.add(clearSoftphonePreferencesMenuItem);

        softphoneLogLevelMenuItem.setText("Set Softphone Log Level");
        softphoneLogLevelMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                softphoneLogLevelMenuItemActionPerformed(evt);
            }
        });
        toolsMenu.add(softphoneLogLevelMenuItem);

        softphoneStackTraceMenuItem.setText("SoftphoneStackTrace");
        softphoneStackTraceMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                softphoneStackTraceMenuItemActionPerformed(evt);
            }
        });
        toolsMenu.add(softphoneStackTraceMenuItem);

        checkForUpdatesMenuItem.setText("Check for Updates");
        checkForUpdatesMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                checkForUpdatesMenuItemActionPerformed(evt);
            }
        });
        toolsMenu.add(checkForUpdatesMenuItem);

        clearCustomerInfoMenuItem.setText("Clear Customer Info");
        clearCustomerInfoMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                clearCustomerInfoMenuItemActionPerformed(evt);
            }
        });
        toolsMenu.add(clearCustomerInfoMenuItem);

        clearPhoneNumbersMenuItem.setText("Clear Phone Numbers");
        clearPhoneNumbersMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                clearPhoneNumbersMenuItemActionPerformed(evt);
            }
        });
        toolsMenu.add(clearPhoneNumbersMenuItem);
        toolsMenu.add(jSeparator1);

        restartServer.setText("Restart Server");
        restartServer.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                restartServerActionPerformed(evt);
            }
        });
        toolsMenu.add(restartServer);

        setDtmfParametersMenuItem.setText("Set DTMF Parameters");
        setDtmfParametersMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                setDtmfParametersMenuItemActionPerformed(evt);
            }
        });
        toolsMenu.add(setDtmfParametersMenuItem);

        jMenuBar1.add(toolsMenu);

        helpMenu.setText("Help");

        releaseNotesMenu.setText("Release Notes");
        releaseNotesMenu.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                releaseNotesMenuActionPerformed(evt);
            }
        });
        helpMenu.add(releaseNotesMenu);

        reportProblemMenuItem.setText("Report Problem");
        reportProblemMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                reportProblemMenuItemActionPerformed(evt);
            }
        });
        helpMenu.add(reportProblemMenuItem);

        aboutMenuItem.setText("About");
        aboutMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                aboutMenuItemActionPerformed(evt);
            }
        });
        helpMenu.add(aboutMenuItem);

        jMenuBar1.add(helpMenu);

        setJMenuBar(jMenuBar1);

        // Fixed preferred widths, such as 135 for the left column and 359/353 for chat, keep the
        // columns aligned.
        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING, false)
                    .add(connectedTextField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 135, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(talkButton, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 135, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(layout.createSequentialGroup()
                        .add(configureButton, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(networkStatusButton, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .add(muteButton, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(recordToggleButton, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 135, Short.MAX_VALUE))
                .add(24, 24, 24)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(layout.createSequentialGroup()
                        .add(textChatLabel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 236, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .add(2, 2, 2)
                        .add(clearTextJButton))
                    .add(senderTextField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 359, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(textChatScrollPane, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 353, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(monitorAirLabel)
                    .add(monitorAirSlider, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 89, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .add(23, 23, 23)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING, false)
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(logoLabel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 259, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .add(7, 7, 7))
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(timeLabel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 203, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .add(36, 36, 36))
                    .add(layout.createSequentialGroup()
                        .add(busyAllButton)
                        .add(8, 8, 8)
                        .add(xAllButton)))
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            .add(boxPanel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );

        // Linked components share one width: the status field and the record and IFB buttons, and
        // then the chat input and history.
        layout.linkSize(new java.awt.Component[] {connectedTextField, recordToggleButton, talkButton}, org.jdesktop.layout.GroupLayout.HORIZONTAL);

        layout.linkSize(new java.awt.Component[] {senderTextField, textChatScrollPane}, org.jdesktop.layout.GroupLayout.HORIZONTAL);

        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .add(boxPanel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 49, Short.MAX_VALUE)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(layout.createSequentialGroup()
                        .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
                                .add(18, 18, 18)
                                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING, false)
                                    .add(busyAllButton, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .add(xAllButton, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                .add(28, 28, 28)
                                .add(timeLabel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 47, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .add(logoLabel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 52, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                            .add(layout.createSequentialGroup()
                                .add(22, 22, 22)
                                .add(monitorAirLabel)
                                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                                .add(monitorAirSlider, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 223, Short.MAX_VALUE)))
                        .add(15, 15, 15))
                    .add(layout.createSequentialGroup()
                        .add(8, 8, 8)
                        .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                            .add(connectedTextField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 45, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                            .add(textChatLabel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 17, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                            .add(clearTextJButton, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 28, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(layout.createSequentialGroup()
                                .add(talkButton, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                                .add(recordToggleButton, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                                .add(muteButton)
                                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED))
                            .add(textChatScrollPane))
                        .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(configureButton, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 39, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                            .add(layout.createSequentialGroup()
                                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                                    .add(networkStatusButton)
                                    .add(senderTextField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))))
                        .addContainerGap())))
        );

        pack();
    }//GEN-END:initComponents

    /**
     * Drop All ends every line's call through endAllCalls().
     */
    private void xAllButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_xAllButtonActionPerformed
	log("Action: DJJFrame: drop all ");

	endAllCalls();
    }//GEN-LAST:event_xAllButtonActionPerformed

    /**
     * Asks the bridge to end each panel's call.
     */
    public void endAllCalls() {
	synchronized (callerPanels) {
	    for (CallerPanel panel : callerPanels) {
	        String callId = panel.getCallId();

		// Panels without a call id have nothing to end.
		if (callId == null) {
		    continue;
		}

		// A failure is logged and the loop carries on with the remaining panels.
		try {
	            mixManager.endCall(callId);

		} catch (IOException e) {
	            log(Level.SEVERE, "Unable to end call " + callId + ": "
			+ e.getMessage());
		}
	    }
	}
    }

	private void textChatTextAreaKeyReleased(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_textChatTextAreaKeyReleased
    }//GEN-LAST:event_textChatTextAreaKeyReleased

    /**
     * Handles Enter in the chat field. Empty text is ignored; otherwise the field is cleared, the
     * text is sent to the echo server under Args.name, and it is shown locally even if the send
     * failed.
     */
    private void senderTextFieldActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_senderTextFieldActionPerformed
	String text = senderTextField.getText();

	log("Action: DJJFrame: '" + text + "' default " + defaultText);

	// Pressing Enter on an empty field sends nothing.
	if (text.length() == 0) {
	    return;
	}

        // The field is cleared before sending, so the text is removed even when the send fails.
        senderTextField.setText("");

	try {
	    echoConnection.sendChatText(Args.name, text);

	} catch (IOException e) {
	    log(Level.SEVERE, "Unable to send text:  " + e.getMessage());
	}

	/*
         * Do local chat line.
	*/
        chatLine(Args.name, text);
    }//GEN-LAST:event_senderTextFieldActionPerformed

    public boolean isTalking() {
	return isTalking;
    }

    public boolean isListening() {
	return isListening;
    }

    /**
     * Clears both IFB flags and pushes that state out through setTalking().
     */
    public void stopTalking() {
	isTalking = false;
	isListening = false;

	setTalking();
    }

    /**
     * Does nothing while no client of this client's own role is counted. Otherwise it recomputes
     * mixes, sends the TALK state when talkback is allowed (stopping on a send failure), and then
     * sends the LISTEN state.
     */
    private void setTalking() {
	if (Args.isScreener) {
	    if (numberOfScreeners == 0) {
	        return;
	    }
	} else if (numberOfDJs == 0) {
	    return;
	}

	// Mixes are recomputed first, so the audio follows the new flags before the echo server hears
	// of them.
	mixManager.setMixes();

	// A failed TALK send returns before LISTEN is sent.
	if (Args.allowTalkback) {
	    try {
	        if (isTalking) {
	            echoConnection.sendTalkMessage(true);

	        } else {
	            echoConnection.sendTalkMessage(false);
	        }

	    } catch (IOException e) {
		log(Level.SEVERE, "Can't send TALK Message:  " + e.getMessage());

		return;
	    }
	}

	// LISTEN is sent whether or not talkback is allowed.
	try {
	    if (isListening) {
	        echoConnection.sendListenMessage(true);

	    } else {
	        echoConnection.sendListenMessage(false);
	    }

	} catch (IOException e) {
	    log(Level.SEVERE, "Can't send LISTEN Message:  " + e.getMessage());
	}
    }

    private void senderTextFieldKeyReleased(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_senderTextFieldKeyReleased
	log("released " + defaultText + " Key " + evt.getKeyChar());
    }//GEN-LAST:event_senderTextFieldKeyReleased

    private static float talkbackAttenuation = 1.0f;
    private ConfigurationDialog configurationDialog;
    private static NetworkStatusDialog networkStatusDialog;
    /**
     * Last OS sound settings process started from Test Audio; destroyed by shutdown().
     */
    private Process testAudioProcess;

    public static float getTalkbackAttenuation() {
	return talkbackAttenuation;
    }

    /**
     * Press-and-hold IFB: pressing starts talking and clears listening. Both the press and the
     * release update mixes and the echo server through setTalking() and call
     * mixManager.whoHearsWho() with a label; a disabled button ignores the mouse.
     */
    private void talkButtonMousePressed(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_talkButtonMousePressed
	if (!talkButton.isEnabled()) {
	    return;
	}

        log("Action: DJJFrame: talk button released");

	isTalking = true;
	isListening = false;

	setTalking();

	mixManager.whoHearsWho("talk button pressed");
    }//GEN-LAST:event_talkButtonMousePressed

    /**
     * Releasing stops talking but leaves listening as it is.
     */
    private void talkButtonMouseReleased(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_talkButtonMouseReleased
	if (!talkButton.isEnabled()) {
	    return;
	}

	log("Action: DJJFrame: talk button released");

	isTalking = false;
	setTalking();

	mixManager.whoHearsWho("talk button released");
    }//GEN-LAST:event_talkButtonMouseReleased

    /**
     * Handles slider moves; setValue() in connected() fires this listener too.
     */
    private void monitorAirSliderStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_monitorAirSliderStateChanged
        int airMonitorVolume = monitorAirSlider.getValue();
	log("SLIDER:  " + Args.isScreener + " volume " + airMonitorVolume);

	// Only a screener acts on the slider: it applies the volume locally and sends it to the echo
	// server.
	if (Args.isScreener) {
	    mixManager.setMonitorAirMixes(airMonitorVolume);

	    try {
                echoConnection.sendMonitorVolumeMessage(airMonitorVolume);
	
	    } catch (IOException e) {
		log(Level.SEVERE, "No can send monitor volume Message:  "
			+ e.getMessage());
	    }
	}
    }//GEN-LAST:event_monitorAirSliderStateChanged

    private void configureButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_configureButtonActionPerformed
	log("Action: DJJFrame: configuration button ");
        configure();
    }//GEN-LAST:event_configureButtonActionPerformed

    /**
     * Asks mixManager for the audio devices; setInputAndOutputDevices() later passes them to the
     * dialog if it is open.
     */
    public void getInputAndOutputDevices() {
        mixManager.getInputAndOutputDevices();
    }

    public void setInputAndOutputDevices() {
	if (configurationDialog != null) {
	    configurationDialog.setInputAndOutputDevices();
	}
    }

    /**
     * Creates the configuration dialog once and reuses it afterwards.
     */
    public void configure() {
        if (configurationDialog == null) {
	    configurationDialog = new ConfigurationDialog(this, false, false);
	}

	configurationDialog.setVisible(true);
    }

    private void clearTextJButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_clearTextJButtonActionPerformed
	log("Action: DJJFrame: clear text chat");

	textChatTextArea.setText("");
    }//GEN-LAST:event_clearTextJButtonActionPerformed

    private void talkButtonKeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_talkButtonKeyPressed
	log("Action: DJJFrame: talk button pressed");
    }//GEN-LAST:event_talkButtonKeyPressed

    private void talkButtonKeyReleased(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_talkButtonKeyReleased
	log("Action: DJJFrame: talk button released");
    }//GEN-LAST:event_talkButtonKeyReleased

    /**
     * Toggles the network status dialog.
     */
    private void networkStatusButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_networkStatusButtonActionPerformed
	log("Action: DJJFrame: network status button ");

	// A second click stops and drops the open dialog instead of opening another.
	if (networkStatusDialog != null) {
            networkStatusDialog.stop();
	    networkStatusDialog = null;

	    return;
	}

	networkStatusDialog = new NetworkStatusDialog(mixManager);

        // Closing the window also drops the reference, so the next click creates a new dialog.
        networkStatusDialog.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent event) {
		networkStatusDialog = null;
            }
        });

	networkStatusDialog.setVisible(true);
    }//GEN-LAST:event_networkStatusButtonActionPerformed

    /**
     * Handles a user toggle of Record.
     */
    private void recordToggleButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_recordToggleButtonActionPerformed
	log("Action: DJJFrame: record toggle button "
		+ recordToggleButton.isSelected());

	// Nothing happens without mixManager; otherwise the new state goes to the echo server
	// (failures logged) and the conference recording follows it.
	if (mixManager == null) {
	    log("Can't toggle record, mixManager is null");

	    return;
	}

	try {
            echoConnection.sendRecordMessage(recordToggleButton.isSelected());

	} catch(IOException e) {
	    log("Unable to send message to echo server for recordToggleButton");
	}

	mixManager.recordConference(recordToggleButton.isSelected());
    }//GEN-LAST:event_recordToggleButtonActionPerformed

    private void formKeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_formKeyPressed
    }//GEN-LAST:event_formKeyPressed

    private void formKeyTyped(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_formKeyTyped
    }//GEN-LAST:event_formKeyTyped

    private void boxPanelKeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_boxPanelKeyPressed
    }//GEN-LAST:event_boxPanelKeyPressed

    private void boxPanelKeyTyped(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_boxPanelKeyTyped
    }//GEN-LAST:event_boxPanelKeyTyped

    /**
     * Pressing N in the chat history starts a new session; failures show in a message dialog.
     */
    private void textChatTextAreaKeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_textChatTextAreaKeyPressed
	if (evt.getKeyCode() == KeyEvent.VK_N
		&& KeyEvent.getKeyText(evt.getKeyCode()).equals("N")) {

	    try {
	        new NewSession();
	
	    } catch (IOException e) {
		new MessageDialog(new JFrame(), e.getMessage());
	    }
	}
    }//GEN-LAST:event_textChatTextAreaKeyPressed

    private void textChatTextAreaKeyTyped(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_textChatTextAreaKeyTyped
    }//GEN-LAST:event_textChatTextAreaKeyTyped

    /**
     * The menu item stays disabled while a new session runs; newSessionDone() enables it again.
     */
    private void newSessionMenuActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_newSessionMenuActionPerformed
	log("Action: DJJFrame: new session");

	try {
	    new NewSession();
	    newSessionMenu.setEnabled(false);
	
	} catch (IOException e) {
	    new MessageDialog(new JFrame(), e.getMessage());
	}
    }//GEN-LAST:event_newSessionMenuActionPerformed

    /**
     * Re-enables New Session once the started session has finished.
     */
    public void newSessionDone() {
	newSessionMenu.setEnabled(true);
    }

    /**
     * Opens the release notes in the desktop browser; launch and URI errors are logged.
     */
    private void releaseNotesMenuActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_releaseNotesMenuActionPerformed
	log("Action: DJJFrame: release notes");

	String URL = "http://www.vendor.example/release-notes";

	try {
	    Desktop.getDesktop().browse(new URI(URL));
	    
	} catch (IOException e) {
	    log("Unable to launch browser:  " + e.getMessage());
	    
	} catch (URISyntaxException e) {
	    log("Bad URI:  " + e.getMessage());
	}
    }//GEN-LAST:event_releaseNotesMenuActionPerformed

    private void configureMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_configureMenuItemActionPerformed
	log("Action: DJJFrame: configuration menu");

	DJJFrame.getInstance().configure();
    }//GEN-LAST:event_configureMenuItemActionPerformed

    /**
     * Opens the OS sound settings for Mac OS X, Windows XP or Linux and runs the audio test; on
     * other systems only the whoHearsWho() call happens.
     */
    private void testAudioMenuActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_testAudioMenuActionPerformed
	log("Action: DJJFrame: test audio menu");

	mixManager.whoHearsWho("TestAudio");

	String os = System.getProperty("os.name", "");

	// os.name is matched by prefix, so for example "Windows 7" matches none of the branches.
	if (os.startsWith("Mac OS X")) {
	    
            try {
	        testAudioProcess = Runtime.getRuntime().exec(
		    "open /System/Library/PreferencePanes/Sound.prefPane/");

            } catch (IOException e) {
                log("Unable to exec audio control dialog " + e.getMessage());
	    }

	    try {
	        mixManager.testAudio();

	    } catch (IOException e1) {
		log("Unabled to perform linetest:  " + e1.getMessage());
	    }
		
	} else if (os.startsWith("Windows XP")) {

	    try {
	        testAudioProcess = Runtime.getRuntime().exec("control mmsys.cpl,,2");

            } catch (IOException e) {
                log("Unable to exec audio control dialog " + e.getMessage());
	    }

	    try {
	        mixManager.testAudio();

	    } catch (IOException e1) {
		log("Unabled to perform linetest:  " + e1.getMessage());
	    }

	} else if (os.startsWith("Linux")) {
            try {
	        testAudioProcess = Runtime.getRuntime().exec("/usr/bin/gnome-volume-control");

            } catch (IOException e) {
                log("Unable to exec audio control dialog " + e.getMessage());
	    }

	    try {
	        mixManager.testAudio();

	    } catch (IOException e1) {
		log("Unabled to perform linetest:  " + e1.getMessage());
	    }
	}
    }//GEN-LAST:event_testAudioMenuActionPerformed

    /**
     * Toggles the softphone preference.
     */
    private void showSoftphoneMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_showSoftphoneMenuItemActionPerformed
	log("Action: DJJFrame: show softphone "
		+ showSoftphoneMenuItem.isSelected() + " "
		+ showSoftphoneMenuItem.getText());

	// The menu label decides the direction: the preference and Args.showSoftphone are updated, and
	// the Updater applies the visibility within a second.
	if (showSoftphoneMenuItem.getText().equals("Show Softphone")) {
	    ConfigurationDialog.setShowSoftphonePreference(true);

	    Args.showSoftphone = true;

	    showSoftphoneMenuItem.setText("Hide Softphone");

	} else {
	    ConfigurationDialog.setShowSoftphonePreference(false);

	    Args.showSoftphone = false;

	    showSoftphoneMenuItem.setText("Show Softphone");
	}
    }//GEN-LAST:event_showSoftphoneMenuItemActionPerformed

    /**
     * Opens the version check dialog.
     */
    private void checkForUpdatesMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_checkForUpdatesMenuItemActionPerformed
	log("Action: DJJFrame: check for updates");

	new VersionCheckDialog(new JFrame(), true);
    }//GEN-LAST:event_checkForUpdatesMenuItemActionPerformed

    private void clearCustomerInfoMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_clearCustomerInfoMenuItemActionPerformed
	log("Action: DJJFrame: clear customer info");

	ConfigurationDialog.clearCustomerInfo();
    }//GEN-LAST:event_clearCustomerInfoMenuItemActionPerformed

    private void restartServerActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_restartServerActionPerformed
	log("Action: DJJFrame: restart server");

	new RestartServerJFrame();
    }//GEN-LAST:event_restartServerActionPerformed

    /**
     * Toggles this client's mute on the bridge; a failure is logged. The Updater blinks the button
     * text red while muted.
     */
    private void muteButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_muteButtonActionPerformed
	isMuted = !isMuted;

	log("Action: DJJFrame: mute " + isMuted);

	if (!isMuted) {
	    muteButton.setText("Mute Me");
	}

	try {
	    if (isMuted) {
	        mixManager.setMute(myCallId, true);

	    } else {
	        mixManager.setMute(myCallId, false);
	    }

	} catch (IOException e) {
	    log("Unable to set mute to " + isMuted + " for " + myCallId);
	}
    }//GEN-LAST:event_muteButtonActionPerformed

	/**
	 * Flips busy-all, applies it to every panel through busyAll(), and tells the echo server; a
	 * send failure is logged.
	 */
	private void busyAllButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_busyAllButtonActionPerformed
	    busyAll = !busyAll;

	    log("Action: DJJFrame: busy all " + busyAll);

	    busyAll(busyAll);

	    if (!busyAll) {
		busyAllButton.setText("Busy All");
	    }

	    try {
		echoConnection.sendBusyAllMessage(busyAll);

	    } catch (IOException e) {
		log(Level.SEVERE, "Can't send BUSY ALL Message:  " + e.getMessage());
	    }
	}//GEN-LAST:event_busyAllButtonActionPerformed

	private void setDtmfParametersMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_setDtmfParametersMenuItemActionPerformed
	    log("Action: DJJFrame: set dtmf parameters");

	    new DtmfJFrame(mixManager).setVisible(true);
	}//GEN-LAST:event_setDtmfParametersMenuItemActionPerformed

	private void clearPhoneNumbersMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_clearPhoneNumbersMenuItemActionPerformed
	    log("Action: DJJFrame: clear phone numbers");

	    DialoutJFrame.clearPhoneNumbers();
	}//GEN-LAST:event_clearPhoneNumbersMenuItemActionPerformed

    private void aboutMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_aboutMenuItemActionPerformed
	log("Action: DJJFrame: about menu item");
    }//GEN-LAST:event_aboutMenuItemActionPerformed

    private void reportProblemMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_reportProblemMenuItemActionPerformed
	log("Action: DJJFrame: report problem");

	new ReportProblemJFrame();
    }//GEN-LAST:event_reportProblemMenuItemActionPerformed

    private void printSoftphonePreferencesMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_printSoftphonePreferencesMenuItemActionPerformed
	mixManager.printSoftphonePreferences();
    }//GEN-LAST:event_printSoftphonePreferencesMenuItemActionPerformed

    private void clearSoftphonePreferencesMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_clearSoftphonePreferencesMenuItemActionPerformed
	mixManager.clearSoftphonePreferences();
    }//GEN-LAST:event_clearSoftphonePreferencesMenuItemActionPerformed

    private void softphoneLogLevelMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_softphoneLogLevelMenuItemActionPerformed
	new SoftphoneLogLevelJFrame(mixManager);
    }//GEN-LAST:event_softphoneLogLevelMenuItemActionPerformed

    private void softphoneStackTraceMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_softphoneStackTraceMenuItemActionPerformed
	mixManager.softphoneStackTrace();
    }//GEN-LAST:event_softphoneStackTraceMenuItemActionPerformed

    /**
     * Fills the network status dialog, but only while it is visible.
     */
    private void setNetworkStatus(String info) {
	if (networkStatusDialog == null || !networkStatusDialog.isVisible()) {
	    return;
	}

	if (info == null) {
            networkStatusDialog.setNetworkStatus(null);

	} else {
	    // Drops the 12-character prefix, for example "NETWORKINFO:".
	    String s = info.substring(12);
	    String[] calls = s.split(";");

	    String status = "";

	    for (int i = 0; i < calls.length; i++) {
	        // Each ";"-separated entry a:b:c:d becomes "a: b%, cms, avg recv d";
	        // "NETWORKINFO:C1:2:30:40" gives "C1: 2%, 30ms, avg recv 40".
	        String[] netInfo = calls[i].split(":");
	        status += netInfo[0] + ": " + netInfo[1] + "%, "
			+ netInfo[2] + "ms, avg recv " + netInfo[3] + "\n";
	    }

            networkStatusDialog.setNetworkStatus(status);
	}
    }
    /**
     * 24-hour "H:MM:SS" without spaces, as used in chat lines.
     */
    public static String getTime() {
	return getTime(false);
    }

    /**
     * Builds the clock string. With addSpaces it gives a 12-hour form with spaced colons: 14:05:09
     * becomes "2 : 05 : 09 PM"; hour 0 stays "0 : 05 : 09 AM" and hour 12 gives "12 ... PM".
     */
    public static String getTime(boolean addSpaces) {
	Calendar calendar = Calendar.getInstance();

	// Minutes and seconds are padded to two digits; the hour is not.
	String minute = String.valueOf(calendar.get(Calendar.MINUTE));
	if (minute.length() < 2) {
	    minute = "0" + minute;
	}

	String second = String.valueOf(calendar.get(Calendar.SECOND));
	if (second.length() < 2) {
	    second = "0" + second;
	}

	int hour = calendar.get(Calendar.HOUR_OF_DAY);
	String s = "";
	String ss = "";
	
	// Without addSpaces the hour stays 0..23 and no AM/PM suffix is added.
	if (addSpaces) {
	    s = " ";
	    ss = " AM";

	    if (hour >= 12) {
		ss = " PM";
	    }

	    // Only hours above 12 are reduced, so hour 12 stays 12.
	    if (hour > 12) {
		hour -= 12;
	    }
	}

	return hour + s + ":" + s + minute + s + ":" + s + second + ss;
    }

    /**
     * Builds a compact timestamp as <weekday>_<month><day>-<hour>_<minute>_<second>, with US short
     * names and no zero padding.
     */
    public static String getDate() {
	Calendar calendar = Calendar.getInstance();

        String date = calendar.getDisplayName(Calendar.DAY_OF_WEEK,
		Calendar.SHORT, Locale.US) + "_";

	date += calendar.getDisplayName(Calendar.MONTH,
		Calendar.SHORT, Locale.US);

	date += calendar.get(Calendar.DATE) + "-";
	date += calendar.get(Calendar.HOUR_OF_DAY) + "_";
	date += calendar.get(Calendar.MINUTE) + "_";
	date += calendar.get(Calendar.SECOND);

	return(date);
    }

public void micVuMeterData(String data) {
}

    /**
     * Recolours the button on the event thread, so MyNetworkTester's thread can call it.
     */
    private void setNetworkStatusButton(final Color color) {
        EventQueue.invokeLater(new Runnable() {
	    public void run() {
	        networkStatusButton.setForeground(color);
	    }
        });
    }

    /**
     * Background thread that starts itself in its constructor.
     */
    class MyNetworkTester extends Thread {
	public MyNetworkTester() {
	    start();
	}
	
	/**
	 * Every second it blinks the button red and black while BridgeConnector reports the network
	 * down, and turns it green once on recovery. Every testNetworkPeriod seconds it runs a packet
	 * test against the bridge's SIP port and colours the button by the results.
	 */
	public void run() {
	    int i = 0;
	    int testNetworkPeriod = Args.testNetworkPeriod;
	    boolean netUp = true;

	    while (true) {
		try {
		    Thread.sleep(1000);

		} catch (InterruptedException e) {}

		i++;

	        // A down network alternates black and red each second, so the button blinks.
	        if (BridgeConnector.isNetworkDown()) {
		    netUp = false;

	            if (networkStatusButton.getForeground().equals(Color.RED)) {
			setNetworkStatusButton(Color.BLACK);

	            } else {
			setNetworkStatusButton(Color.RED);
	            }

		} else {
		    // Green is set once on recovery; later seconds leave the colour to the tests.
		    if (!netUp) {
			netUp = true;

	                setNetworkStatusButton(Color.GREEN);
		    }
		}

		// Tests run only on every testNetworkPeriod-th second: a period of 30 tests at 30, 60, 90
		// and so on.
		if ((i % testNetworkPeriod) != 0) {
		    continue;
		}

		com.sun.voip.NetworkTester networkTester;

		// A failure to start the tester is logged, and the next period tries again.
		try {
		    networkTester = new com.sun.voip.NetworkTester(
			Args.bridgeIP, Args.bridgeSIPPort,
			Args.testNetworkPackets);

	        } catch (Exception e) {
		    log(Level.SEVERE, "Unable to start network tester: "
			    + e.getMessage());

	            continue;
	        }

		NetworkTestResults results =
		    networkTester.getNetworkTestResults();

                double lostPercent = (results.packetsSent -
		    results.packetsReceived) / results.packetsSent;

		// Green needs loss below 1.0 and jitter (stddev) below 50; yellow needs loss strictly
		// between 3.0 and 6.0 and jitter below 100; anything else blinks red and black and is
		// logged.
		if (lostPercent < 1.0 && results.stddev < 50) {
	            setNetworkStatusButton(Color.GREEN);

		} else if (lostPercent > 3.0 && lostPercent < 6.0 &&
				results.stddev < 100) {

	            setNetworkStatusButton(Color.YELLOW);

		    log("NetworkTester:  packet loss " + lostPercent
			+ ", jitter " + results.stddev
			+ " ms, longest elapsedTime "
		 	+ longestElapsed(results.elapsedTimes)
			+ " ms");

		} else {
	            if (networkStatusButton.getForeground().equals(Color.RED)) {
			setNetworkStatusButton(Color.BLACK);

	            } else {
			setNetworkStatusButton(Color.RED);
	            }

		    log("NetworkTester:  packet loss " + lostPercent
			+ ", jitter " + results.stddev
			+ " ms, longest elapsedTime "
		 	+ longestElapsed(results.elapsedTimes)
			+ " ms");
		}
	    }
	}

	/**
	 * Returns the largest value, or 0 for an empty array or one with no positive values.
	 */
	private long longestElapsed(long[] elapsedTimes) {
	    long elapsed = 0;

	    for (int i = 0; i < elapsedTimes.length; i++) {
		if (elapsedTimes[i] > elapsed) {
		    elapsed = elapsedTimes[i];
		}
	    }

	    return elapsed;
	}
    }

    /**
     * Creates the frame on the event thread and shows it; initialize(String[]) is not called here.
     */
    public static void main(final String args[]) {
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                DJJFrame dJJFrame = DJJFrame.getInstance();

		dJJFrame.setVisible(true);
            }
        });
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JMenuItem aboutMenuItem;
    /**
     * Component fields are assigned in initComponents(), and most handlers read them.
     */
    private javax.swing.JPanel boxPanel;
    private javax.swing.JButton busyAllButton;
    private javax.swing.ButtonGroup buttonGroup1;
    private javax.swing.JMenuItem checkForUpdatesMenuItem;
    private javax.swing.JMenuItem clearCustomerInfoMenuItem;
    private javax.swing.JMenuItem clearPhoneNumbersMenuItem;
    private javax.swing.JMenuItem clearSoftphonePreferencesMenuItem;
    private javax.swing.JButton clearTextJButton;
    private javax.swing.JButton configureButton;
    private javax.swing.JMenuItem configureMenuItem;
    private javax.swing.JTextField connectedTextField;
    private javax.swing.JMenu fileMenu;
    private javax.swing.JMenu helpMenu;
    private javax.swing.JMenuBar jMenuBar1;
    private javax.swing.JMenuItem jMenuItem1;
    private javax.swing.JMenuItem jMenuItem3;
    private javax.swing.JPopupMenu jPopupMenu1;
    private javax.swing.JPopupMenu jPopupMenu2;
    private javax.swing.JPopupMenu jPopupMenu3;
    private javax.swing.JPopupMenu jPopupMenu4;
    private javax.swing.JPopupMenu.Separator jSeparator1;
    private javax.swing.JLabel logoLabel;
    private javax.swing.JLabel monitorAirLabel;
    private javax.swing.JSlider monitorAirSlider;
    private javax.swing.JButton muteButton;
    private javax.swing.JButton networkStatusButton;
    private javax.swing.JMenuItem newSessionMenu;
    private javax.swing.JMenuItem printSoftphonePreferencesMenuItem;
    private javax.swing.JToggleButton recordToggleButton;
    private javax.swing.JMenuItem releaseNotesMenu;
    private javax.swing.JMenuItem reportProblemMenuItem;
    private javax.swing.JMenuItem restartServer;
    private javax.swing.JTextField senderTextField;
    private javax.swing.JMenuItem setDtmfParametersMenuItem;
    private javax.swing.JMenuItem showSoftphoneMenuItem;
    private javax.swing.JMenuItem softphoneLogLevelMenuItem;
    private javax.swing.JMenuItem softphoneStackTraceMenuItem;
    private javax.swing.JButton talkButton;
    private javax.swing.JMenuItem testAudioMenu;
    private javax.swing.JLabel textChatLabel;
    private javax.swing.JScrollPane textChatScrollPane;
    private javax.swing.JTextArea textChatTextArea;
    private javax.swing.JLabel timeLabel;
    private javax.swing.JMenu toolsMenu;
    private javax.swing.JButton xAllButton;
    // End of variables declaration//GEN-END:variables

    /*
     * Refreshes the clock, button colors and connection status once a second.
     */
    class Updater extends Thread {

	/**
	 * Starting from the constructor means creating an Updater is enough to run it.
	 */
	public Updater() {
	    start();
	}

 	/**
 	 * Loops forever, once a second, refreshing the clock, the talk and mute colours, the busy-all
 	 * colour, the connection field and the softphone visibility.
 	 */
 	public void run() {
	    Preferences.userNodeForPackage(ConfigurationDialog.class);

	    while (true) {
                timeLabel.setText(DJJFrame.getTime(true));

		// While talking, the text alternates red and black each second; otherwise it is black.
		// Mute works the same way below.
		if (isTalking && !talkButton.getForeground().equals(Color.RED)) {
		    talkButton.setForeground(Color.RED);

		} else {
		    talkButton.setForeground(Color.BLACK);
		}

		if (isMuted && !muteButton.getForeground().equals(Color.RED)) {
		    muteButton.setForeground(Color.RED);

		} else {
		    muteButton.setForeground(Color.BLACK);
		}

		// Busy All text stays red for as long as busy-all is on.
		if (!busyAll) {
		    busyAllButton.setForeground(Color.BLACK);

		} else {
		    busyAllButton.setForeground(Color.RED);
		}

		// Connected means both roles are counted by the echo server.
		boolean connected = areDJAndScreenerEchoConnected();

		// A talent configured with Args.noScreener counts as connected without a screener.
		if (!Args.isScreener && Args.noScreener) {
		    connected = true;
		}

		// The bridge link or this client's own call being missing takes priority: the field shows
		// "Connecting", blinking orange and white, with a tooltip naming the failing part.
		if (!isConnectedToBridge || !myCallEstablished) {
		    connectedTextField.setText("Connecting");

		    if (!isConnectedToBridge) {
		        connectedTextField.setToolTipText(
			    "<html>This means the client is unable to connect to the server.<br>\n"
			    + "This may be due to a network problem or the server may be down.</html>");

		    } else {
		        connectedTextField.setToolTipText(
			    "<html>This means the client is unable to start the Softphoone.<br>\n"
			    + "This may be due to a network problem.</html>");
		    }

		    // Alternating the background each second is what makes the field blink.
		    if (connectedTextField.getBackground().equals(Color.ORANGE)) {
		        connectedTextField.setBackground(Color.WHITE);

		    } else {
		        connectedTextField.setBackground(Color.ORANGE);
		    }

		} else if (connected) {
		    connectedTextField.setText("Connected");

		    // Both roles are present: green once the other softphone is up, orange while it
		    // reconnects.
		    if (isOtherSoftphoneConnected) {
		        connectedTextField.setBackground(Color.GREEN);
		        connectedTextField.setToolTipText(
			    "<html>This means that the Talent and Screener are running and connected.</html>");

		    } else {
		        connectedTextField.setBackground(Color.ORANGE);
			String s = (Args.isScreener) ? "Talent" : "Screener";

		        connectedTextField.setToolTipText(
			    "<html>This means that the " + s + " softphone is reconnecting.</html>");
		    }

		} else {
		    connectedTextField.setText(Args.isScreener ?
					"Waiting for Talent" : "No Screener");
		    connectedTextField.setBackground(Color.ORANGE);

		    if (Args.isScreener) {
		        connectedTextField.setToolTipText(
			    "<html>This means that there is no Talent client running and connected.</html>");
		
		    } else {
		        connectedTextField.setToolTipText(
			    "<html>This means that there is no Screener client running and connected.</html>");
		    }
		}

		// The menu label follows Args.showSoftphone even when that value was changed elsewhere.
		showSoftphoneMenuItem.setText(Args.showSoftphone ? 
					"Hide Softphone" : "Show Softphone");


	    	// Softphone visibility follows Args.showSoftphone every second, for the mix manager
	    	// and, when present, the show-mix monitor.
	    	if (Args.showSoftphone) {
                    try {
	        	mixManager.setVisible(true);
			if (monitorShowMix != null) {
			    monitorShowMix.setVisible(true);
			}

		    } catch (IOException e) {
			log(Level.SEVERE,
			    "Unable to make softphone visible: " 
				+ e.getMessage());
		    }

		} else {
                    try {
	        	mixManager.setVisible(false);
			if (monitorShowMix != null) {
			    monitorShowMix.setVisible(false);
			}

		    } catch (IOException e) {
			log(Level.SEVERE,
			    "Unable to hide softphone: " 
				+ e.getMessage());
		    }
		}

	        try {
	            // An interrupted sleep is ignored and the loop keeps running.
	            Thread.sleep(1000);

	        } catch (InterruptedException e) {
		}
	    }
	}
    }
}
