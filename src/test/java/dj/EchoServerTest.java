/*
 * Exercises the echo server directly over loopback sockets: startServer boots one instance in this
 * JVM on a free port with a known password and a temporary home, and Client speaks the line
 * protocol by hand. Each test uses its own conference id, so the tests do not see each other's
 * relays. Replies are read with expect, which skips unrelated lines such as pings. Several tests
 * send CALLERINFOREQUEST and wait for its answer, so the server has handled the earlier lines
 * before the test goes on.
 */
package dj;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** The echo server, over loopback sockets, as clients talk to it. */
public class EchoServerTest {

    static final String PASSWORD = "secret";
    /**
     * Shared with ClientTest, whose start overwrites it with its own server's port.
     */
    static int port;

    @BeforeClass
    public static void startServer() throws IOException {
	File home = Files.createTempDirectory("echohome").toFile();
	System.setProperty("user.home", home.getPath());
	// Points the file-based preferences root at the same temporary home.
	System.setProperty("java.util.prefs.userRoot", home.getPath());
	try (ServerSocket s = new ServerSocket(0)) {
	    port = s.getLocalPort();
	}
	System.setProperty("echo.server.SERVER_PORT", "" + port);
	System.setProperty("echo.server.INFO_PORT", "0");
	System.setProperty("echo.server.PASSWORD", PASSWORD);
	EchoServer.main(new String[0]);
    }

    /** A raw client: password line, then backquoted lines ending with the conference id. */
    static class Client implements AutoCloseable {
	final Socket socket;
	final BufferedReader in;
	final OutputStream out;
	final String conf;

	/**
	 * Opens the socket and sends only the password line; the 5-second read timeout makes readLine
	 * throw SocketTimeoutException rather than block forever on a silent server.
	 */
	Client(String password, String conf) throws IOException {
	    this.conf = conf;
	    socket = new Socket("127.0.0.1", port);
	    socket.setSoTimeout(5000);
	    in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
	    out = socket.getOutputStream();
	    raw(password);
	}

	/**
	 * Full sign-in: password, then a CONNECTED line with the call id and the screener flag. A
	 * daemon thread then sends PING every 2 seconds until the socket closes or a write fails; as a
	 * daemon, it never keeps the JVM alive.
	 */
	Client(String callId, String conf, boolean screener) throws IOException {
	    this(PASSWORD, conf);
	    send("CONNECTED`" + callId + "`1.1.10`2026-12-17`" + screener + "`4");
	    Thread pinger = new Thread() {
		public void run() {
		    try {
			while (!socket.isClosed()) {
			    send("PING");
			    Thread.sleep(2000);
			}
		    } catch (Exception e) {
		    }
		}
	    };
	    pinger.setDaemon(true);
	    pinger.start();
	}

	/**
	 * Synchronized so the pinger's lines and the test's lines never interleave in the stream.
	 */
	synchronized void raw(String line) throws IOException {
	    out.write((line + "\n").getBytes());
	    out.flush();
	}

	void send(String line) throws IOException {
	    raw(line + "`" + conf);
	}

	/** The next line that starts with prefix, skipping pings and the rest. */
	String expect(String prefix) throws IOException {
	    String line;
	    // Gives up after 15 seconds or at end of stream and returns null, though a single readLine
	    // can still block up to the socket's 5-second timeout and then throw.
	    long end = System.currentTimeMillis() + 15000;
	    while (System.currentTimeMillis() < end && (line = in.readLine()) != null) {
		if (line.startsWith(prefix)) {
		    return line;
		}
	    }
	    return null;
	}

	public void close() throws IOException {
	    socket.close();
	}
    }

    @Test
    public void twoClientsOfAShowConnectAndChat() throws IOException {
	try (Client dj = new Client("DJ-show1", "show1", false)) {
	    // A DJ alone in its conference gets a CONNECTED ending in `1`0.
	    assertTrue(dj.expect("CONNECTED`DJ-show1").endsWith("`1`0"));
	    try (Client screener = new Client("SCREENER-show1", "show1", true)) {
		assertNotNull(screener.expect("CONNECTED`SCREENER-show1"));
		assertNotNull(dj.expect("CONNECTED`SCREENER-show1"));
		screener.send("CHAT`Sam`hello talent");
		assertEquals("CHAT`Sam`hello talent`show1", dj.expect("CHAT"));
	    }
	}
	// A newer major version gets the CONNECTED that carries the record flag
	try (Client dj = new Client(PASSWORD, "show7")) {
	    // Major version 2 gets the other CONNECTED form: two false flags, 0 and then the call log.
	    dj.send("CONNECTED`DJ-show7`2.0.0`x`false`4");
	    assertTrue(dj.expect("CONNECTED").startsWith("CONNECTED`DJ-show7`false`false`0`CALLLOG:"));
	}
    }

    @Test
    public void smsReachesTheShowAsOneChatLine() throws IOException {
	try (Client dj = new Client("DJ-show8", "show8", false);
		Socket sms = new Socket("127.0.0.1", port)) {
	    dj.expect("CONNECTED");
	    // Registers the show's number; the CALLERINFO round trip then ensures the server has
	    // handled it before the SMS arrives.
	    dj.send("PHONE_NUMBER`5550108");
	    dj.send("CALLERINFOREQUEST`0");
	    dj.expect("CALLERINFO`0");
	    // An HTTP GET on the same port; the server turns the %0A newline into a space and sends
	    // CHAT with an empty name and 'from::message'.
	    sms.getOutputStream().write(
		"GET /sms.php?from=5553333&to=5550108&message=Great%0Ashow HTTP/1.1\r\n".getBytes());
	    assertEquals("CHAT``5553333::Great show", dj.expect("CHAT"));
	}
    }

    @Test
    public void wrongPasswordIsShutDown() throws IOException {
	try (Client bad = new Client("wrong", "show2")) {
	    bad.send("CONNECTED`DJ-show2`1.1.10`x`false`4");
	    assertEquals("SHUTDOWN_NOW`true`Invalid echo server password!",
		bad.expect("SHUTDOWN"));
	}
    }

    @Test
    public void contactsAndCallLogReachALaterClient() throws IOException {
	try (Client dj = new Client("DJ-show3", "show3", false)) {
	    dj.expect("CONNECTED");
	    dj.send("ADD_PHONE_BOOK_ENTRY`Ann`Here`Cats`false`5551234");
	    // Same name and number as the line above; the expected list keeps only this later entry.
	    dj.send("ADD_PHONE_BOOK_ENTRY`Ann`There`Dogs`false`5551234");
	    // The '+' of the number comes back as '_', since '+' separates the stored fields.
	    dj.send("ADD_PHONE_BOOK_ENTRY`Di`Rome`Art`false`+395551234");
	    // An entry with an empty number is still kept.
	    dj.send("ADD_PHONE_BOOK_ENTRY`Ed`Home`News`false`");
	    dj.send("ADD_CALL_LOG_ENTRY`Bob`Away`Rain`false`5559876");
	    dj.send("ADD_CALL_LOG_ENTRY`Cy (Outgoing)`Home`News`false`5550000");
	    dj.send("CALLERINFOREQUEST`0");
	    dj.expect("CALLERINFO`0");
	    try (Client screener = new Client("SCREENER-show3", "show3", true)) {
		String connected = screener.expect("CONNECTED`SCREENER-show3");
		// The call log lists the newest first, so Cy comes before Bob, and its section ends with
		// ';'.
		assertTrue(connected, connected.contains(
		    "CALLLOG:Cy (Outgoing)+Home+News+false+5550000,Bob+Away+Rain+false+5559876;"));
		assertTrue(connected, connected.contains(
		    "PHONEBOOK:Ann+There+Dogs+false+5551234,Di+Rome+Art+false+_395551234,Ed+Home+News+false+`"));
	    }
	}
    }

    @Test
    public void duplicateCallIdIsToldSo() throws IOException {
	try (Client first = new Client("DJ-show4", "show4", false)) {
	    first.expect("CONNECTED");
	    // A second client with the same call id in the same conference gets DUPLICATE.
	    try (Client second = new Client("DJ-show4", "show4", false)) {
		assertEquals("DUPLICATE`DJ-show4", second.expect("DUPLICATE"));
	    }
	}
    }

    @Test
    public void restartServerShutsEveryClientDown() throws IOException {
	try (Client dj = new Client("DJ-show6", "show6", false)) {
	    dj.expect("CONNECTED");
	    // Args is set to this server's address, port and password before sendShutdownAll runs.
	    Args.echoServerIP = "127.0.0.1";
	    Args.echoServerPort = port;
	    Args.echoServerPassword = PASSWORD;
	    RestartServerJFrame.sendShutdownAll();
	    assertEquals("SHUTDOWN_NOW`false`Shutdown All!", dj.expect("SHUTDOWN_NOW"));
	}
    }
}
