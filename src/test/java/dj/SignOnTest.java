/*
 * Starts the client's sign-on from saved preferences instead of command-line options, against a
 * local HTTP server that serves an empty configuration after a delay. The tests run in name order
 * in one JVM. The first shows that neither auto login nor an explicit Login builds the main window
 * when the configuration is empty, and the second runs the options parser alone.
 */
package dj;

import static org.junit.Assert.*;

import java.awt.Frame;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.swing.JComboBox;
import javax.swing.JLabel;

import com.sun.net.httpserver.HttpServer;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.runners.MethodSorters;
import org.junit.Test;

/** The sign-on window from the real start with saved settings, and the options main. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SignOnTest {

    static HttpServer http;

    @BeforeClass
    public static void start() throws Exception {
	File home = Files.createTempDirectory("signonhome").toFile();
	System.setProperty("user.home", home.getPath());
	System.setProperty("java.util.prefs.userRoot", home.getPath());
	http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
	// With an empty body, late sends length 0, which this API treats as chunked, and closes with
	// no content.
	http.createContext("/empty.conf", ClientTest.late(new byte[0]));
	http.start();
    }

    @Test
    public void autoLoginWithAnEmptyConfigurationStaysOnTheSignOnWindow() throws Exception {
	final String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/empty.conf";
	// Stored as preferences, so BackboneTalk.main with no arguments has a user name, auto login
	// and the configuration URL to start from.
	ConfigurationDialog.setUserName("Tina");
	ConfigurationDialog.setAutoLogin(true);
	ConfigurationDialog.setCustomerIdList(url);
	BackboneTalk.main(new String[0]);
	final BackboneTalk signOn = ClientTest.waitFor(new Callable<BackboneTalk>() {
	    public BackboneTalk call() {
		for (Frame f : Frame.getFrames()) {
		    if (f instanceof BackboneTalk && f.isVisible()) {
			return (BackboneTalk) f;
		    }
		}
		return null;
	    }
	});
	// The saved URL is preselected, and auto login with empty data has not created the main
	// window.
	assertEquals(url, ((JComboBox) ClientTest.field(signOn, "customerIdComboBox")).getSelectedItem());
	assertNull(ClientTest.frame());

	ClientTest.click(ClientTest.button(signOn, "Login"));
	ClientTest.waitFor(new ClientTest.Check() {
	    public Boolean call() throws Exception {
		return ((JLabel) ClientTest.field(signOn, "errorLabel")).getText()
		    .startsWith("No data available at " + url);
	    }
	});
	// The sign-on window stays up and still no main window exists.
	assertTrue(signOn.isVisible());
	assertNull(ClientTest.frame());
    }

    @Test
    public void optionsAreSavedWithoutAConference() {
	// Parses options that give no conference id; the quality name opus_48k encodes as
	// opus/48000/1.
	Args.main(new String[] { "-audioQuality", "opus_48k", "-serverConfigURL", "file:///none" });
	assertNull(Args.conferenceId);
	assertEquals("opus/48000/1", ConfigurationDialog.getEncodedAudioQuality(Args.audioQuality));
    }
}
