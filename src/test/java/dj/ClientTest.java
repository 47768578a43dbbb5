/*
 * Drives the whole Talent client end to end. start() boots an echo server and a StandInBridge on
 * free loopback ports, serves a configuration file from a local HTTP server, runs
 * BackboneTalk.main and clicks Login. It then joins a raw screener socket so the main window
 * reports Connected. The tests then share that one client, screener, bridge and temporary home,
 * acting through Swing clicks, private fields read by reflection and bridge console commands.
 * Because their effects land asynchronously, most checks go through waitFor, which polls a
 * Callable until it yields a non-null, non-false result or 20 seconds pass.
 */
package dj;

import static org.junit.Assert.*;

import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.runners.MethodSorters;
import org.junit.Test;

import standin.StandInBridge;

/**
 * The Talent client from its real start (sign-on window, example-style configuration file),
 * against the echo server and the stand-in bridge in this JVM; the Screener is a raw echo
 * server client.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClientTest {

    /**
     * These statics live for the whole class, and tests change shared state such as Args flags,
     * the call log and special calls, so the fixed name order keeps what each test finds
     * repeatable.
     */
    static StandInBridge bridge;
    /**
     * Raw echo-server client signed on as SCREENER-testshow; tests read the server's relays
     * through its expect, and its send appends the conference id.
     */
    static EchoServerTest.Client screener;
    /**
     * Temporary directory used as user.home, so the echo server's files, such as
     * .phoneInfo/<conference>/phoneBook.txt, land where tests can read them.
     */
    static File home;
    static HttpServer http;
    static final String CONF = "testshow";

    /**
     * Binds port 0 to get an ephemeral port from the system and closes the socket at once, so the
     * port is unbound again when handed to a server.
     */
    static int freePort() throws IOException {
	try (ServerSocket s = new ServerSocket(0)) {
	    return s.getLocalPort();
	}
    }

    @BeforeClass
    public static void start() throws Exception {
	// A fresh home per run keeps files saved by earlier runs out of this one; it is set before
	// anything below starts.
	home = Files.createTempDirectory("clienthome").toFile();
	System.setProperty("user.home", home.getPath());
	// EchoServerTest.Client connects to EchoServerTest.port, so overwriting that static here is
	// what points the screener at this server.
	EchoServerTest.port = freePort();
	System.setProperty("echo.server.SERVER_PORT", "" + EchoServerTest.port);
	System.setProperty("echo.server.INFO_PORT", "" + freePort());
	// The server is given its ports only through the system properties set just above, so they
	// must come first.
	EchoServer.main(new String[0]);
	int control = freePort(), sip = freePort();
	// The control and SIP ports are the ones the configuration file below points the client at.
	bridge = new StandInBridge(control, sip, freePort(), null);
	// Option lines for the client: bridge address and ports, echo server address and port,
	// conference id and four lines; the four is why busyAllGivesANewCallBusy checks indices 0 to
	// 3.
	final byte[] config = ("-bridgeIP 127.0.0.1\n-bridgeControlPort " + control
	    + "\n-bridgeSIPPort " + sip + "\n-echoServerIP 127.0.0.1\n-echoServerPort "
	    + EchoServerTest.port + "\n-conferenceId " + CONF + "\n-numberOfLines 4\n").getBytes();
	// Port 0 lets the system choose; url() reads the bound port back.
	http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
	http.createContext("/show.conf", late(config));
	http.start();
	// Stored before start so the sign-on window has a user name; a test later checks that
	// Args.name is Tina.
	ConfigurationDialog.setUserName("Tina");

	BackboneTalk.main(new String[] { "-serverConfigURL", url() + "/show.conf" });
	// Polls until a visible BackboneTalk frame holds a Login button; until then the callable
	// returns null and waitFor keeps polling.
	final AbstractButton login = waitFor(new Callable<AbstractButton>() {
	    public AbstractButton call() {
		for (Frame f : Frame.getFrames()) {
		    if (f instanceof BackboneTalk && f.isVisible()) {
			return button(f, "Login");
		    }
		}
		return null;
	    }
	});
	click(login);
	// The main window first reports No Screener and switches to Connected only after the raw
	// screener joins the conference, so the relay between the two clients is proven before any
	// test runs.
	waitForText("connectedTextField", "No Screener");
	screener = new EchoServerTest.Client("SCREENER-" + CONF, CONF, true);
	waitForText("connectedTextField", "Connected");
    }

    // ---- helpers

    /** The configuration server sends the headers, then the body a moment later. */
    static HttpHandler late(final byte[] body) {
	return new HttpHandler() {
	    public void handle(HttpExchange exchange) throws IOException {
		// The length is fixed from body.length and the headers are flushed alone, so the reader
		// sees an open response whose body comes 300 ms later and must wait for all of it. In this
		// API a length of 0 selects chunked transfer, which is what an empty body gets.
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().flush();
		try {
		    // An interrupt only cuts the delay short; the body is still written.
		    Thread.sleep(300);
		} catch (InterruptedException e) {
		}
		exchange.getResponseBody().write(body);
		exchange.close();
	    }
	};
    }

    /**
     * A named Boolean callable so anonymous checks read plainly; waitFor treats a FALSE result
     * like null and keeps polling.
     */
    interface Check extends Callable<Boolean> {
    }

    /**
     * Runs c every 100 ms for up to 20 seconds and returns its first result that is neither null
     * nor Boolean.FALSE. IOException counts as not yet, while any other exception propagates and
     * ends the wait. On timeout the message uses c's toString, which bridgeShows overrides to
     * print the bridge list.
     */
    static <T> T waitFor(Callable<T> c) throws Exception {
	long end = System.currentTimeMillis() + 20000;
	while (System.currentTimeMillis() < end) {
	    try {
		T t = c.call();
		if (t != null && !Boolean.FALSE.equals(t)) {
		    return t;
		}
	    } catch (IOException e) {
		// The server swaps its files in by renaming (a directory stands in on the first write).
	    }
	    Thread.sleep(100);
	}
	// fail throws, so this return only satisfies the compiler.
	fail("Timed out waiting for " + c);
	return null;
    }

    static String url() {
	return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** A private field; a static one of DJJFrame when o is null. */
    static Object field(Object o, String name) throws Exception {
	// getDeclaredField looks only at the exact runtime class, not its superclasses, so the name
	// must be declared there; setAccessible lets private fields be read.
	Field f = (o == null ? DJJFrame.class : o.getClass()).getDeclaredField(name);
	f.setAccessible(true);
	return f.get(o);
    }

    /**
     * Depth-first search of c's component tree for the first AbstractButton whose text equals
     * text. It returns null when none matches, so callers that use the result directly need the
     * button to exist.
     */
    static AbstractButton button(java.awt.Container c, String text) {
	for (java.awt.Component child : c.getComponents()) {
	    if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) {
		return (AbstractButton) child;
	    }
	    if (child instanceof java.awt.Container) {
		AbstractButton b = button((java.awt.Container) child, text);
		if (b != null) {
		    return b;
		}
	    }
	}
	return null;
    }

    static void click(final AbstractButton b) {
	// invokeLater queues the click on the event thread and returns at once, so callers poll for
	// its effect; steps that must finish first use invokeAndWait instead.
	SwingUtilities.invokeLater(new Runnable() {
	    public void run() {
		b.doClick();
	    }
	});
    }

    /** The main window once the sign-on has created it (getInstance would create it here). */
    static DJJFrame frame() throws Exception {
	// Reads the static dJJFrame directly: it is null until the sign-on builds the main window,
	// which waitForText and SignOnTest rely on.
	Field f = DJJFrame.class.getDeclaredField("dJJFrame");
	f.setAccessible(true);
	return (DJJFrame) f.get(null);
    }

    static void waitForText(final String field, final String text) throws Exception {
	waitFor(new Check() {
	    public Boolean call() throws Exception {
		// Before the window exists the check yields false and polling continues.
		Object c = frame() == null ? null : field(frame(), field);
		return c != null && text.equals(((JTextComponent) c).getText());
	    }
	});
    }

    @SuppressWarnings("unchecked")
    static CallerPanel line(int i) throws Exception {
	// Index i is zero-based into the main window's callerPanels list, read afresh on each call.
	return ((ArrayList<CallerPanel>) field(frame(), "callerPanels")).get(i);
    }

    static void waitForState(final CallerPanel panel, final CallerPanel.State state) throws Exception {
	waitFor(new Check() {
	    public Boolean call() {
		return panel.getState() == state;
	    }
	});
    }

    /**
     * name is a private button field of CallerPanel; repeated presses of actionButton walk a line
     * through its states, as incomingCallRingsAndMovesThroughTheLine shows.
     */
    static void press(CallerPanel panel, String name) throws Exception {
	click((AbstractButton) field(panel, name));
    }

    /**
     * Check that the bridge's list console output contains text; its toString adds the current
     * list, so a timeout shows what the bridge held.
     */
    static Check bridgeShows(final String text) {
	return new Check() {
	    public Boolean call() {
		return bridge.console("list").contains(text);
	    }
	    public String toString() {
		return "bridge to show " + text + " in\n" + bridge.console("list");
	    }
	};
    }

    // ---- tests

    @Test
    public void signOnConnectsTheShowWithTheOwnSoftphoneCall() throws Exception {
	// The own call, placed by the softphone process through the softphone controller
	waitFor(bridgeShows("DJ-" + CONF + "  "));
	// The wait above needs the own call id followed by two spaces, so a list entry like
	// 'DJ-testshow hears {' does not satisfy it.
	assertEquals("Tina", Args.name);
	assertTrue(frame().isVisible());
    }

    @Test
    public void incomingCallRingsAndMovesThroughTheLine() throws Exception {
	// The greedy regex keeps the IN-<digits> call id from the bridge's reply, the last such token
	// if there are several.
	String id = bridge.console("call 5551234 5550199").replaceAll(".*(IN-\\d+).*", "$1");
	CallerPanel panel = line(0);
	waitForState(panel, CallerPanel.State.RING);
	String ringing;
	do {
	    ringing = screener.expect("CALLERINFO`0`RING`");
	} while (!ringing.contains("`" + id + "`Unknown```false`5551234`"));
	assertEquals(id, panel.getCallId());

	// The same actionButton advances the line from Answer to STUDIO, then Air, then Hold, each
	// confirmed by the panel state and, for STUDIO and ON_HOLD, by the screener's CALLERINFO
	// relay.
	press(panel, "actionButton");   // Answer
	waitForState(panel, CallerPanel.State.STUDIO);
	assertNotNull(screener.expect("CALLERINFO`0`STUDIO"));
	press(panel, "actionButton");   // Air
	waitForState(panel, CallerPanel.State.AIR);
	// On air, the own DJ call hears the caller in the bridge's list.
	waitFor(bridgeShows("DJ-" + CONF + " hears {" + id));
	press(panel, "actionButton");   // Hold
	waitForState(panel, CallerPanel.State.ON_HOLD);
	assertNotNull(screener.expect("CALLERINFO`0`ON_HOLD"));
	press(panel, "hangupButton");   // Drop
	waitForState(panel, CallerPanel.State.IDLE);
	// Dropping also ends the call on the bridge: the id leaves the list.
	waitFor(new Check() {
	    public Boolean call() {
		return !bridge.console("list").contains(id);
	    }
	});
    }

    @Test
    public void chatGoesBothWays() throws Exception {
	// send appends the conference id, so the server gets CHAT`Sam`<text>`testshow, and the client
	// shows it as 'Sam: <text>'.
	screener.send("CHAT`Sam`line two is a good one");
	waitFor(new Check() {
	    public Boolean call() throws Exception {
		return ((JTextArea) field(frame(), "textChatTextArea")).getText()
		    .contains("Sam: line two is a good one");
	    }
	});
	final JTextField sender = (JTextField) field(frame(), "senderTextField");
	// invokeAndWait finishes typing and firing the field's action before the screener starts
	// reading.
	SwingUtilities.invokeAndWait(new Runnable() {
	    public void run() {
		sender.setText("thanks");
		sender.postActionEvent();
	    }
	});
	// The outgoing line carries the signed-on name Tina, with the conference id appended.
	assertEquals("CHAT`Tina`thanks`" + CONF, screener.expect("CHAT`Tina"));
    }

    @Test
    public void busyAllGivesANewCallBusy() throws Exception {
	// Busy All toggles, and the second click at the end restores normal ringing so later tests
	// still get calls on lines.
	AbstractButton busyAll = (AbstractButton) field(frame(), "busyAllButton");
	click(busyAll);
	assertNotNull(screener.expect("BUSYALL`true"));
	// While busy, the new call shows up in the bridge list and then leaves it; the trailing space
	// in id + " " stops IN-1 from matching IN-12.
	final String id = bridge.console("call 5550042").replaceAll(".*(IN-\\d+).*", "$1");
	waitFor(bridgeShows(id + " "));
	waitFor(new Check() {
	    public Boolean call() {
		return !bridge.console("list").contains(id + " ");
	    }
	});
	// Four lines, from -numberOfLines 4; none may have taken the call.
	for (int i = 0; i < 4; i++) {
	    assertNotEquals(id, line(i).getCallId());
	}
	click(busyAll);
	assertNotNull(screener.expect("BUSYALL`false"));
    }

    @Test
    public void contactsAddAndDeleteReachTheServerFile() throws Exception {
	final PhoneBookDialog contacts = DJJFrame.getPhoneBookDialog();
	// The echo server keeps each conference's contacts in this file under user.home, which start()
	// pointed at the temporary home.
	final File file = new File(home, ".phoneInfo/" + CONF + "/phoneBook.txt");
	// On the event thread: fill in name and number, then fire the name field's action to add the
	// entry.
	SwingUtilities.invokeAndWait(new Runnable() {
	    public void run() {
		try {
		    ((JTextField) field(contacts, "nameTextField")).setText("Zed");
		    ((JTextField) field(contacts, "phoneNumberTextField")).setText("5550001");
		    ((JTextField) field(contacts, "nameTextField")).postActionEvent();
		} catch (Exception e) {
		    throw new RuntimeException(e);
		}
	    }
	});
	waitFor(new Check() {
	    public Boolean call() throws Exception {
		// Stored form is name, two empty fields, a false flag and the number, joined by '+'.
		return new String(Files.readAllBytes(file.toPath())).contains("Zed+++false+5550001");
	    }
	});
	SwingUtilities.invokeAndWait(new Runnable() {
	    public void run() {
		try {
		    // setSelectedIndex replaces the selection, so the last row named Zed ends up selected
		    // before the single delete click.
		    javax.swing.JList names = (javax.swing.JList) field(contacts, "nameList");
		    for (int i = 0; i < names.getModel().getSize(); i++) {
			if ("Zed".equals(names.getModel().getElementAt(i))) {
			    names.setSelectedIndex(i);
			}
		    }
		    ((AbstractButton) field(contacts, "deleteButton")).doClick();
		} catch (Exception e) {
		    throw new RuntimeException(e);
		}
	    }
	});
	waitFor(new Check() {
	    public Boolean call() throws Exception {
		return !new String(Files.readAllBytes(file.toPath())).contains("Zed");
	    }
	});
	// The lookup by number shows the entry is gone from the dialog's book as well as from the
	// file.
	assertNull(contacts.findPhoneBookEntry("5550001"));
    }

    @Test
    public void dialOutFromALine() throws Exception {
	final CallerPanel panel = line(3);
	press(panel, "actionButton");   // Dial
	final DialoutJFrame dialout = (DialoutJFrame) field(panel, "dialoutJFrame");
	waitFor(new Check() {
	    public Boolean call() {
		return dialout.isVisible();
	    }
	});
	// On the event thread, sets the number in the combo box's editor rather than its item list,
	// then clicks Call.
	SwingUtilities.invokeAndWait(new Runnable() {
	    public void run() {
		((javax.swing.JComboBox) componentOf(dialout, javax.swing.JComboBox.class))
		    .getEditor().setItem("5557777");
		button(dialout, "Call").doClick();
	    }
	});
	waitForState(panel, CallerPanel.State.STUDIO);
	final String id = panel.getCallId();
	// Outgoing ids start with OUTGOING_T and end with -<conference>; the id is the failure
	// message.
	assertTrue(id, id.startsWith("OUTGOING_T") && id.endsWith("-" + CONF));
	// The phone number can be filled in after the state changes, so it is polled.
	waitFor(new Check() {
	    public Boolean call() {
		return "5557777".equals(panel.getCallerPhoneNumber());
	    }
	});
	assertNotNull(screener.expect("DIAL`" + id + "`3"));
	assertNotNull(screener.expect("CALLERINFO`3`STUDIO`"));
	waitFor(bridgeShows(id));
	// The dialed number heads the stored outgoing history.
	assertTrue(ConfigurationDialog.getOutgoingPhoneNumbers().startsWith("5557777"));
	// A hangup from the bridge side must return the line to IDLE.
	bridge.console("hangup " + id);
	waitForState(panel, CallerPanel.State.IDLE);
    }

    /**
     * Depth-first like button, but matches by type: the first component that is an instance of
     * type, or null.
     */
    static java.awt.Component componentOf(java.awt.Container c, Class<?> type) {
	for (java.awt.Component child : c.getComponents()) {
	    if (type.isInstance(child)) {
		return child;
	    }
	    if (child instanceof java.awt.Container) {
		java.awt.Component found = componentOf((java.awt.Container) child, type);
		if (found != null) {
		    return found;
		}
	    }
	}
	return null;
    }

    @Test
    public void checkForUpdatesOffersTheNewerClientOnTheServer() throws Exception {
	// Builds the next minor version from the running one, major.minor.x giving major.(minor+1).0,
	// which isNewVersionAvailable counts as newer; the minor part must parse as an integer.
	String[] v = Version.getVersion().split("[.]");
	String newer = v[0] + "." + (Integer.parseInt(v[1]) + 1) + ".0";
	// The local server now answers the stable-version query and offers a one-byte Linux client
	// file under that version.
	http.createContext("/BackboneTalk/StableClientVersion", late((newer + "\n").getBytes()));
	http.createContext("/BackboneTalk/BackboneTalk_" + newer + ".Linux", late(new byte[] { 1 }));
	// Put first in the server URL list so the check asks this server before any other.
	BackboneTalk.getServerURLs().add(0, url());
	click((AbstractButton) field(frame(), "checkForUpdatesMenuItem"));
	// Polls all windows for the visible version dialog and returns it once shown.
	final VersionCheckDialog offer = waitFor(new Callable<VersionCheckDialog>() {
	    public VersionCheckDialog call() {
		for (Window w : Window.getWindows()) {
		    if (w instanceof VersionCheckDialog && w.isVisible()) {
			return (VersionCheckDialog) w;
		    }
		}
		return null;
	    }
	});
	assertTrue(((JTextArea) field(offer, "newVersionTextArea")).getText()
	    .startsWith("New version " + newer + " is available"));
	// Defer must close the offer.
	click(button(offer, "Defer"));
	waitFor(new Check() {
	    public Boolean call() {
		return !offer.isVisible();
	    }
	});
    }

    @Test
    public void sharedSettingsArriveInPlace() throws Exception {
	// Unique main id per run, so the wait below can tell this message's arrival from any earlier
	// value.
	final String main = "M" + System.currentTimeMillis();
	// After main and G1 come seven flags; the asserts below show the 3rd to 6th land in
	// allowTalkback, allowTalkbackToDJ, allowTalkbackToHQ and allowTalkbackToLQ as true, false,
	// true, false.
	screener.send("CONFIGURATION_INFO`" + main + "`G1`false`false`true`false`true`false`true");
	waitFor(new Check() {
	    public Boolean call() {
		return main.equals(Args.mainId);
	    }
	});
	assertTrue(Args.allowTalkback);
	assertFalse(Args.allowTalkbackToDJ);
	assertTrue(Args.allowTalkbackToHQ);
	assertFalse(Args.allowTalkbackToLQ);

	// In the line sent back, the first two flags are the client's own autoAir and autoHold, the
	// other five match what arrived, and the conference id ends the line.
	frame().sendConfigurationInfo();
	assertEquals("CONFIGURATION_INFO`" + main + "`G1`" + Args.autoAir + "`" + Args.autoHold
	    + "`true`false`true`false`true`" + CONF, screener.expect("CONFIGURATION_INFO"));

	// Saved and restored below so the screener's value does not leak into later tests.
	int attenuation = Args.attenuationWhenSpeaking;
	((EchoConnection) field(frame(), "echoConnection")).sendAttenuation(1, 5);
	assertEquals("ATTENUATION`1`5`" + CONF, screener.expect("ATTENUATION"));
	// Of the screener's two values, the second, 7, lands in attenuationWhenSpeaking.
	screener.send("ATTENUATION`2`7");
	waitFor(new Check() {
	    public Boolean call() {
		return Args.attenuationWhenSpeaking == 7;
	    }
	});
	Args.attenuationWhenSpeaking = attenuation;

	// A client that connects later asks the server for the stored copy
	try (EchoServerTest.Client later = new EchoServerTest.Client("SCREENER2-" + CONF, CONF, true)) {
	    // The server's stored copy is the screener's original line, without the conference id.
	    later.send("CONFIGURATION_INFO_REQUEST");
	    assertEquals("CONFIGURATION_INFO`" + main + "`G1`false`false`true`false`true`false`true",
		later.expect("CONFIGURATION_INFO"));
	}
    }

    @Test
    public void settingsOkStoresOnlyWhatTheDialogShows() throws Exception {
	// Set before the dialog opens, so the OK below can show it is not overwritten.
	Args.allowTalkbackToDJ = false;
	frame().configure();
	final ConfigurationDialog settings = (ConfigurationDialog) field(frame(), "configurationDialog");
	final JTextField lines = (JTextField) field(settings, "numberOfLinesTextField");
	SwingUtilities.invokeAndWait(new Runnable() {
	    public void run() {
		// A non-numeric line count; a NumberFormatException escaping the click is ignored, and the
		// stored preference must still read 4.
		lines.setText("four");
		try {
		    button(settings, "OK").doClick();
		} catch (NumberFormatException e) {
		}
	    }
	});
	// The key is the conference id plus _DJ_NUMBER_OF_LINES in ConfigurationDialog's package node.
	assertEquals("4", java.util.prefs.Preferences.userNodeForPackage(ConfigurationDialog.class)
	    .get(CONF + "_DJ_NUMBER_OF_LINES", null));
	SwingUtilities.invokeAndWait(new Runnable() {
	    public void run() {
		lines.setText("4");
		// A valid count lets OK close the dialog and send CONFIGURATION_INFO to the screener.
		button(settings, "OK").doClick();
	    }
	});
	assertFalse(settings.isVisible());
	assertFalse(Args.allowTalkbackToDJ);
	assertNotNull(screener.expect("CONFIGURATION_INFO"));
    }

    @Test
    public void callLogKeepsEachCallBesideItsNumber() throws Exception {
	final CallLogDialog log = DJJFrame.getCallLogDialog();
	final javax.swing.JList names = (javax.swing.JList) field(log, "nameList");
	final javax.swing.JList numbers = (javax.swing.JList) field(log, "phoneNumberList");
	SwingUtilities.invokeAndWait(new Runnable() {
	    public void run() {
		// Added oldest first and listed newest first, so the rows become Sip, Bob, Cy, Ann, with
		// Ann and Bob sharing 5551234.
		log.newCallLogEntry(new PhoneBookEntry("Ann (Incoming)", "5551234"));
		log.newCallLogEntry(new PhoneBookEntry("Cy (Incoming)", "5550000"));
		log.newCallLogEntry(new PhoneBookEntry("Bob (Incoming)", "5551234"));
		log.newCallLogEntry(new PhoneBookEntry("Sip (Incoming)", "sip:5552222@host.example"));
	    }
	});
	// Names and numbers are parallel lists and must stay the same length.
	assertEquals(names.getModel().getSize(), numbers.getModel().getSize());
	assertTrue(((String) names.getModel().getElementAt(1)).startsWith("Bob"));
	assertEquals("5551234", numbers.getModel().getElementAt(1));
	assertTrue(((String) names.getModel().getElementAt(3)).startsWith("Ann"));
	assertEquals("5551234", numbers.getModel().getElementAt(3));
	// Deleting Ann's call leaves Bob's number in Bob's row
	SwingUtilities.invokeAndWait(new Runnable() {
	    public void run() {
		// Row 3 is Ann; Bob has the same number, so the delete must go by row, not by number.
		names.setSelectedIndex(3);
		try {
		    ((AbstractButton) field(log, "deleteButton")).doClick();
		} catch (Exception e) {
		    throw new RuntimeException(e);
		}
	    }
	});
	assertEquals("5551234", numbers.getModel().getElementAt(1));
	assertEquals("5550000", numbers.getModel().getElementAt(2));
	// Add to Contacts takes the user part of a SIP address
	SwingUtilities.invokeAndWait(new Runnable() {
	    public void run() {
		// Row 0 is the SIP entry; the lookup below shows the contact takes the name without its '
		// (Incoming)' suffix.
		names.setSelectedIndex(0);
		try {
		    ((AbstractButton) field(log, "addToPhoneBookButton")).doClick();
		} catch (Exception e) {
		    throw new RuntimeException(e);
		}
	    }
	});
	assertEquals("Sip", DJJFrame.getPhoneBookDialog().findPhoneBookEntry("sip:5552222").name);
    }

    @Test
    public void netStatusShowsTheBridgeFigures() throws Exception {
	// The button toggles the dialog: this click opens it, the one below closes it.
	click((AbstractButton) field(frame(), "networkStatusButton"));
	// The dialog is held in DJJFrame's static networkStatusDialog, so field(null, ...) finds it
	// once created.
	final NetworkStatusDialog dialog = waitFor(new Callable<NetworkStatusDialog>() {
	    public NetworkStatusDialog call() throws Exception {
		return (NetworkStatusDialog) field(null, "networkStatusDialog");
	    }
	});
	waitFor(new Check() {
	    public Boolean call() throws Exception {
		// (?s) lets .* span lines; the own call's line must show a percentage, a millisecond
		// figure and a nonzero avg recv, so audio has to be flowing.
		return ((JTextArea) field(dialog, "statusTextArea")).getText()
		    .matches("(?s).*DJ-" + CONF + ": [0-9.]+%, [0-9]+ms, avg recv [1-9][0-9]*\n.*");
	    }
	});
	click((AbstractButton) field(frame(), "networkStatusButton"));
	// A disposed window is no longer displayable, which marks the dialog as closed.
	waitFor(new Check() {
	    public Boolean call() {
		return !dialog.isDisplayable();
	    }
	});
    }

    @Test
    public void showMixCallIsRegisteredAndMixedWithTheShow() throws Exception {
	// Creating the monitor registers a show-mix call: the screener sees SPECIALCALL with an
	// IN-<digits> id, SHOWMIX and true.
	MonitorShowMix monitor = new MonitorShowMix((MixManager) field(null, "mixManager"));
	String registered = screener.expect("SPECIALCALL`");
	assertTrue(registered, registered.matches("SPECIALCALL`IN-\\d+`SHOWMIX`true`" + CONF));
	// The id is the second backquote-separated field.
	String id = registered.split("`")[1];
	waitFor(bridgeShows(id + " hears {DJ-" + CONF));
	// Stopping for this id makes the client report the same call with the flag false.
	monitor.setCallId(id);
	monitor.stop();
	assertEquals("SPECIALCALL`" + id + "`SHOWMIX`false`" + CONF, screener.expect("SPECIALCALL`"));

	// A screener with show-mix monitoring off gets a list that holds a show mix
	ArrayList<SpecialCall> list = new ArrayList<SpecialCall>();
	list.add(new SpecialCall("IN-97", SpecialCall.Type.SHOWMIX));
	list.add(new SpecialCall("IN-98", SpecialCall.Type.TALKBACK));
	// isScreener is raised only for this update and reset in finally, so a failure cannot leave
	// the client acting as a screener for later tests.
	Args.isScreener = true;
	try {
	    frame().updateSpecialCallList(list);
	} finally {
	    Args.isScreener = false;
	}
	// The talkback entry, the second in the list, ends up as the last of the frame's special
	// calls, as the same object.
	assertSame(list.get(1), frame().getSpecialCallList().get(frame().getSpecialCallList().size() - 1));
	// Each entry goes through handleSpecialCall with both flags false; the test passes as long as
	// none throws.
	for (SpecialCall call : list) {
	    frame().handleSpecialCall(call, false, false);
	}
    }

    @Test
    public void toolsReachTheSoftphoneTheLogAndTheBridge() throws Exception {
	final MixManager mixManager = (MixManager) field(null, "mixManager");
	// Both windows are built and driven on the event thread, and invokeAndWait returns only after
	// both clicks.
	SwingUtilities.invokeAndWait(new Runnable() {
	    public void run() {
		SoftphoneLogLevelJFrame level = new SoftphoneLogLevelJFrame(mixManager);
		((javax.swing.JComboBox) componentOf(level, javax.swing.JComboBox.class)).setSelectedItem(7);
		button(level, "OK").doClick();
		ReportProblemJFrame report = new ReportProblemJFrame();
		((JTextArea) componentOf(report, JTextArea.class)).setText("no sound on line 2");
		button(report, "Send").doClick();
	    }
	});
	// The softphone acknowledges the level; both lines go through the log to the bridge.
	waitFor(new Check() {
	    // The bridge's comments console must hold both the report text and the softphone's
	    // acknowledgement of level 7.
	    public Boolean call() {
		String comments = bridge.console("comments");
		return comments.contains("PROBLEM REPORT: no sound on line 2")
		    && comments.contains("Softphone: OK logLevel 7");
	    }
	});
	// The chosen level is also kept as the softphone log level setting.
	assertEquals(7, ConfigurationDialog.getSoftphoneLogLevel());
    }
}
