package dj;

import static org.junit.Assert.*;

import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandInBridge;

/**
 * The Talent client from its real start (sign-on window, example-style configuration file),
 * against the echo server and the stand-in bridge in this JVM; the Screener is a raw echo
 * server client.
 */
public class ClientTest {

    static StandInBridge bridge;
    static EchoServerTest.Client screener;
    static File home;
    static final String CONF = "testshow";

    static int freePort() throws IOException {
	try (ServerSocket s = new ServerSocket(0)) {
	    return s.getLocalPort();
	}
    }

    @BeforeClass
    public static void start() throws Exception {
	home = Files.createTempDirectory("clienthome").toFile();
	System.setProperty("user.home", home.getPath());
	EchoServerTest.port = freePort();
	System.setProperty("echo.server.SERVER_PORT", "" + EchoServerTest.port);
	System.setProperty("echo.server.INFO_PORT", "" + freePort());
	EchoServer.main(new String[0]);
	int control = freePort(), sip = freePort();
	bridge = new StandInBridge(control, sip, freePort(), null);
	File config = new File(home, "show.conf");
	Files.write(config.toPath(), ("-bridgeIP 127.0.0.1\n-bridgeControlPort " + control
	    + "\n-bridgeSIPPort " + sip + "\n-echoServerIP 127.0.0.1\n-echoServerPort "
	    + EchoServerTest.port + "\n-conferenceId " + CONF + "\n-numberOfLines 4\n").getBytes());
	ConfigurationDialog.setUserName("Tina");

	BackboneTalk.main(new String[] { "-serverConfigURL", "file://" + config.getPath() });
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
	waitForText("connectedTextField", "No Screener");
	screener = new EchoServerTest.Client("SCREENER-" + CONF, CONF, true);
    }

    // ---- helpers

    interface Check extends Callable<Boolean> {
    }

    static <T> T waitFor(Callable<T> c) throws Exception {
	long end = System.currentTimeMillis() + 20000;
	while (System.currentTimeMillis() < end) {
	    T t = c.call();
	    if (t != null && !Boolean.FALSE.equals(t)) {
		return t;
	    }
	    Thread.sleep(100);
	}
	fail("Timed out waiting for " + c);
	return null;
    }

    static Object field(Object o, String name) throws Exception {
	Field f = o.getClass().getDeclaredField(name);
	f.setAccessible(true);
	return f.get(o);
    }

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
	SwingUtilities.invokeLater(new Runnable() {
	    public void run() {
		b.doClick();
	    }
	});
    }

    /** The main window once the sign-on has created it (getInstance would create it here). */
    static DJJFrame frame() throws Exception {
	Field f = DJJFrame.class.getDeclaredField("dJJFrame");
	f.setAccessible(true);
	return (DJJFrame) f.get(null);
    }

    static void waitForText(final String field, final String text) throws Exception {
	waitFor(new Check() {
	    public Boolean call() throws Exception {
		Object c = frame() == null ? null : field(frame(), field);
		return c != null && text.equals(((JTextComponent) c).getText());
	    }
	});
    }

    @SuppressWarnings("unchecked")
    static CallerPanel line(int i) throws Exception {
	return ((ArrayList<CallerPanel>) field(frame(), "callerPanels")).get(i);
    }

    static void waitForState(final CallerPanel panel, final CallerPanel.State state) throws Exception {
	waitFor(new Check() {
	    public Boolean call() {
		return panel.getState() == state;
	    }
	});
    }

    static void press(CallerPanel panel, String name) throws Exception {
	click((AbstractButton) field(panel, name));
    }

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

    // ---- jobs

    @Test
    public void signOnConnectsTheShowWithTheOwnSoftphoneCall() throws Exception {
	waitForText("connectedTextField", "Connected");
	// The own call, placed by the softphone process through the softphone controller
	waitFor(bridgeShows("DJ-" + CONF + "  "));
	assertEquals("Tina", Args.name);
	assertTrue(frame().isVisible());
    }

    @Test
    public void incomingCallRingsAndMovesThroughTheLine() throws Exception {
	String id = bridge.console("call 5551234 5550199").replaceAll(".*(IN-\\d+).*", "$1");
	CallerPanel panel = line(0);
	waitForState(panel, CallerPanel.State.RING);
	assertNotNull(screener.expect("CALLERINFO`0`RING``" + id + "`Unknown```false`5551234`"));
	assertEquals(id, panel.getCallId());

	press(panel, "actionButton");   // Answer
	waitForState(panel, CallerPanel.State.STUDIO);
	assertNotNull(screener.expect("CALLERINFO`0`STUDIO"));
	press(panel, "actionButton");   // Air
	waitForState(panel, CallerPanel.State.AIR);
	waitFor(bridgeShows("DJ-" + CONF + " hears {" + id));
	press(panel, "actionButton");   // Hold
	waitForState(panel, CallerPanel.State.ON_HOLD);
	assertNotNull(screener.expect("CALLERINFO`0`ON_HOLD"));
	press(panel, "hangupButton");   // Drop
	waitForState(panel, CallerPanel.State.IDLE);
	waitFor(new Check() {
	    public Boolean call() {
		return !bridge.console("list").contains(id);
	    }
	});
    }

    @Test
    public void chatGoesBothWays() throws Exception {
	screener.send("CHAT`Sam`line two is a good one");
	waitFor(new Check() {
	    public Boolean call() throws Exception {
		return ((JTextArea) field(frame(), "textChatTextArea")).getText()
		    .contains("Sam: line two is a good one");
	    }
	});
	final JTextField sender = (JTextField) field(frame(), "senderTextField");
	SwingUtilities.invokeAndWait(new Runnable() {
	    public void run() {
		sender.setText("thanks");
		sender.postActionEvent();
	    }
	});
	assertEquals("CHAT`Tina`thanks`" + CONF, screener.expect("CHAT`Tina"));
    }
}
