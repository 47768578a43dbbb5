/*
 * Runs a line-based TCP relay that groups client panels into conferences and forwards each panel's
 * state changes to the other panels of the same conference. main reads all settings from system
 * properties into static fields. The constructor then binds the main port, starts InfoServer on a
 * second port for a plain-text status report, and starts the accept loop. Each accepted socket
 * gets a Connection thread that reads backquote-separated lines, creates or joins a Conference on
 * CONNECTED, updates shared conference state (caller panels, special calls, flags) and echoes
 * lines to the other connections. The conferences map, the phoneNumbers map and the
 * acceptedConnections list are shared by all these threads and guarded by locking the collections
 * themselves; teardown goes through disconnected(), which wakes a per-connection DisconnectThread
 * that runs disconnect().
 */
package dj;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

// EchoServer is responsible for responding to requests from clients, and echoing
// back info from one client to other clients, for example, broadcasting info 
// about the state of one call to each panel.
// Each panel is associated with a conference, and there is one EchoServer connection 
// associated with each panel.
// When a new connection is detected, a new Connection is created.
// The conference is created when the first panel connects for that conference.
// Within a conference, there is an ArrayList<> of connections, one for each panel.
public class EchoServer extends Thread
{
	private static final Logger logger = Logger.getLogger(EchoServer.class.getName());	

	/**
	 * Default listening port, which main may replace from echo.server.SERVER_PORT; the info port
	 * defaults to one less, so 9999 gives 9998.
	 */
	private static int SERVER_PORT = 9999;
	/**
	 * When true, a panel that joins with a callId already held by another connection also makes
	 * the server send SHUTDOWN_REQUEST to that earlier connection.
	 */
	private static boolean allowDuplicateShutdown = false;
	/**
	 * Seconds, converted to milliseconds in pingTimeout; PingReceiver drops a client after twice
	 * this long without a PING, so the default of 5 means more than 10 seconds of silence.
	 */
	private static int PING_TIMEOUT_SECONDS = 5;
	/**
	 * Plain-text password that a client must send as the first backquote field of its first line
	 * on the main port, or as its whole first line on the info port; null turns both checks off.
	 */
	private static String password;
	private static String passwordDigest;
	private static int pingTimeout = PING_TIMEOUT_SECONDS * 1000;
	/**
	 * Milliseconds the accept loop sleeps after each accept attempt; 0 means no pause.
	 */
	private static int acceptConnectionDelay = 0;
	/**
	 * Limit on acceptedConnections before the accept loop blocks; 0 or less means no limit.
	 */
	private static int maxConnections = 0;
	/**
	 * Milliseconds a new connection may stay silent before ConnectionWatchdog drops it; 0 turns
	 * the watchdog off.
	 */
	private static int firstMessageTimeout = 0;
	private static String serverVersion;
	/**
	 * Base URL for client update checks; when null or empty, no NewClientWatcher is started for
	 * new connections.
	 */
	private static String clientUpdateLocation;
	private ServerSocket serverSocket;
	
	public static void main(String[] args)
	{
		// Start from the compiled defaults; each property read below may replace them.
		int serverPort = SERVER_PORT;
		int infoPort = SERVER_PORT - 1;
		
		// All settings are taken from system properties
		if (args.length > 0)
		{
	    	logger.log(Level.INFO, "Ignoring Arguments.  Using properties instead.");
		}
	    
		Level level = Level.INFO;
	    String s = System.getProperty("echo.server.LOG_LEVEL");
	    if (s != null && s.length() > 0)
	    {
	    	try
	    	{
	    		// Level.parse accepts level names such as FINE as well as numeric values; an
	    		// unknown value keeps INFO and only logs a warning.
	    		level = Level.parse(s);
	    	}
	    	catch(IllegalArgumentException e)
	    	{
		    	logger.log(Level.WARNING, "Invalid log level: " + s);
	    	}
	    }
    	logger.log(Level.INFO, "Setting log level to " + level);
    	logger.setLevel(level);

	    s = System.getProperty("echo.server.SERVER_PORT");
	    if (s != null && s.length() > 0)
	    {
	    	try
	    	{
	    		serverPort = Integer.parseInt(s);
	    	}
	    	catch(NumberFormatException e)
	    	{
		    	logger.log(Level.SEVERE, "Invalid server port:  " + s);
		    	// Bad port or ping settings stop startup with a distinct exit code per setting (17
		    	// server port, 18 info port, 19 ping timeout, 21 digest, 22 bind), while the
		    	// optional tuning values further down only log and keep their defaults.
		    	System.exit(17);
	    	}
	    }
    	logger.log(Level.INFO, "Server port is " + serverPort);

	    s = System.getProperty("echo.server.INFO_PORT");
	    if (s != null && s.length() > 0)
	    {
	    	try
	    	{
	    		infoPort = Integer.parseInt(s);
	    	}
	    	catch(NumberFormatException e)
	    	{
		    	logger.log(Level.SEVERE, "Invalid info port: " + s);
		    	System.exit(18);
	    	}
	    }
	    else
	    {
	    	// If the info port isn't present, just use the port
	    	// before the server port
	    	infoPort = serverPort - 1;
	    }
    	logger.log(Level.INFO, "Info port is " + infoPort);

	    s = System.getProperty("echo.server.ALLOW_DUPLICATE_SHUTDOWN");
	    // Any value other than true, in any letter case, leaves the flag false.
	    if (s != null && s.length() > 0 && s.equalsIgnoreCase("true"))
	    {
	    	allowDuplicateShutdown = true;
	    }
	    logger.log(Level.INFO, "Allow duplicate shutdown is " + allowDuplicateShutdown);

	    s = System.getProperty("echo.server.PING_TIMEOUT");
	    double pingTimeoutSeconds = PING_TIMEOUT_SECONDS;
	    if (s != null && s.length() > 0)
	    {
	    	try
	    	{
	    		pingTimeoutSeconds = Double.parseDouble(s);
	    	}
	    	catch(NumberFormatException e)
	    	{
		    	logger.log(Level.SEVERE, "Invalid pingTimeout value " + s);
		    	System.exit(19);
	    	}
	    }
	    // Fractions are allowed: 2.5 seconds becomes 2500 ms; the cast truncates, so 0.0004
	    // becomes 0, which later keeps connected() from starting a Pinger.
	    pingTimeout = (int)(pingTimeoutSeconds * 1000);
       	logger.log(Level.INFO, "pingTimeout " + pingTimeoutSeconds + " seconds");

	    s = System.getProperty("echo.server.PASSWORD");
	    if (s != null && s.length() > 0)
	    {
	    	password = s;
	        try
	 	    {
	        	MessageDigest md = MessageDigest.getInstance("SHA1");
				md.update(password.getBytes());
				passwordDigest = new String(md.digest());
	 	    }
	        catch(NoSuchAlgorithmException e)
	        {
	 	    	logger.log(Level.SEVERE, "Message digest error! " + e.getMessage());
	 	    	System.exit(21);
	        }
	    	logger.log(Level.INFO, "password set");
	    }

	    s = System.getProperty("echo.server.ACCEPT_CONNECTION_DELAY");
	    if (s != null && s.length() > 0)
	    {
	        double d = 0;
	    	try
	    	{
	    		d = Double.parseDouble(s);
	    	}
	    	catch(NumberFormatException e)
	    	{
		    	logger.log(Level.WARNING, "Invalid acceptConnectionDelay: " + acceptConnectionDelay);
	    	}
	    	logger.log(Level.INFO, "Accept connection delay is " +  d + " seconds");
	    	// Also in seconds with fractions, so 0.25 gives a 250 ms pause between accepts; an
	    	// unparsable value logs and leaves d at 0, which turns the delay off.
	    	acceptConnectionDelay = (int)(d * 1000);
	    }

	    s = System.getProperty("echo.server.MAX_CONNECTIONS");
	    if (s != null && s.length() > 0)
	    {
	    	try
	    	{
	    		// On a parse error maxConnections keeps its initial 0, so the limit stays off.
	    		maxConnections = Integer.parseInt(s);
	    	}
	    	catch(NumberFormatException e)
	    	{
		    	logger.log(Level.WARNING, "Invalid maxConnections: " + maxConnections);
	    	}
	    	logger.log(Level.INFO, "Max connections is " + maxConnections);
	    }

	    clientUpdateLocation = System.getProperty("echo.server.CLIENT_UPDATE_LOCATION");
	    logger.log(Level.INFO, "clientUpdateLocation " + clientUpdateLocation);

	    s = System.getProperty("echo.server.FIRST_MESSAGE_TIMEOUT");
	    double d = 0;
	    if (s != null && s.length() > 0)
	    {
	    	try
	    	{
	    		d = Double.parseDouble(s);
	    	}
	    	catch(NumberFormatException e)
	    	{
		    	logger.log(Level.WARNING, "Invalid maxConnections: " + maxConnections);
	    	}
	    }
	    // Only a positive value enables the first-message watchdog; zero, negative or unparsable
	    // input leaves firstMessageTimeout at 0.
	    if (d > 0)
	    {
	    	logger.log(Level.INFO, "First message timeout is " + d + " seconds");
	    	firstMessageTimeout = (int)(d * 1000);
	    }

	    serverVersion = Version.getVersion();
	    System.out.println("Server version " + serverVersion);

		// The constructor starts the accept thread itself, so main returns while the server keeps
		// running on its non-daemon threads.
		new EchoServer(serverPort, infoPort);
	}

	public EchoServer(int serverPort, int infoPort)
	{
	    try
	    {
			// A bind failure ends the process, since nothing can be served without the main port.
			serverSocket = new ServerSocket(serverPort);
	    }
	    catch (IOException e)
	    {
	    	logger.log(Level.SEVERE, "Unable to create server socket:  " + e.getMessage());
	    	System.exit(22);
	    }
		
		// info server runs on its own port
		new InfoServer(infoPort);
		// Starts run() on this thread; InfoServer has already started its own thread if its port
		// bound, so the two listen independently.
		start();
	}
	
	// This object is used to sync of the acceptedConnections list
	// with BackboneTalk clients.  If maxConnections are reached
	// a new connection attempt will wait for any connections to
	// drop.
	private Object disconnectLock = new Object();

	// This is a list of all connections accepted by this EchoServer
	// independent of the client process sending it.  
	private ArrayList<Connection> acceptedConnections = new ArrayList<Connection>();
	
	// In the main loop, new connections are accepted.  A new Connection
	// is then created, which blocks on a read, waiting for data from
	// the client socket.
	public void run()
	{
		while (true)
		{
			Socket socket = null;			
			// The size is read without a lock as a quick check; when the limit is hit, the loop
			// parks on disconnectLock until disconnected() removes a connection and calls
			// notifyAll.
			if (maxConnections > 0 && acceptedConnections.size() >= maxConnections)
			{
		    	logger.log(Level.INFO, "Reached limit of connections " + acceptedConnections.size());
		    	synchronized(disconnectLock)
		    	{
		    		try
		    		{
		    			// Checked again under the lock, so a disconnect just before this isn't missed
		    			if (acceptedConnections.size() >= maxConnections) disconnectLock.wait();
		    		}
		    		catch (InterruptedException e){}
		    	}
			}
		    try
		    {
		       // Blocks until a client connects; the Connection constructor starts its own reader
		       // thread, so after a short handshake this loop goes back to accepting.
		       socket = serverSocket.accept();
		       try
		       {
			       synchronized(acceptedConnections)
			       {
			    	   // Added under the list's lock because disconnected() removes entries from
			    	   // other threads; if the constructor throws, nothing is added and the socket
			    	   // is closed below.
			    	   acceptedConnections.add(new Connection(socket));
			       }
		       }
		       catch (IOException e)
		       {
		    	    logger.log(Level.SEVERE, "Unable to create new Connection:  " + e.getMessage());
		    	    try
		    	    {
		    	    	socket.close();
		    	    }
		    	    catch (IOException ee)
		    	    {
		    	    	logger.log(Level.SEVERE, "Unable to close socket accepted socket: " + ee.getMessage());
		    	    }
		       }
		    }
	        catch (IOException e)
	    	{
		    	logger.log(Level.SEVERE, "Unable to accept connection:  " + e.getMessage());
		    	// An accept failure is treated as running out of sockets: client connections are
		    	// dropped and the loop backs off before trying again.
		    	handleOutOfSockets();
		    }
	        // Optionally slow down the rate at which connections are accepted
	        if (acceptConnectionDelay > 0)
	        {
	        	try
	        	{
					// Runs after every accept attempt, whether it succeeded or not.
					Thread.sleep(acceptConnectionDelay);
				}
	        	catch (InterruptedException e)
				{
	        	}
	        }
		}
	}
	
	// Called when accepting fails.  Every connection that isn't a
	// server watchdog is disconnected so that sockets are freed, then
	// the accept loop backs off for a while.
	private void handleOutOfSockets()
	{
		// Targets are collected under the lock and disconnected after it is released, because
		// disconnected() removes each entry from acceptedConnections, which would break an
		// iteration still running over that list.
		ArrayList<Connection> connections = new ArrayList<Connection>();
	    synchronized(acceptedConnections)
	    {
			for (Connection connection : acceptedConnections)
			{
				if (!connection.serverWatchdog)
				{
					connections.add(connection);
				}
			}
	    }
		for (Connection connection : connections)
		{
			// Connections that sent ECHO (server watchdogs) are spared; every other connection is
			// told to tear down.
			connection.disconnected("Too many connections!");
		}
		// Five-second back-off before the accept loop tries again.
		try {Thread.sleep(5000);} catch (InterruptedException e) {}
    }
    	
	/**
	 * Compares the published stable client version with the version this client reported and, when
	 * the published one is newer, sends the client the download location, once per distinct
	 * published version.
	 */
	private void checkForNewVersion(Connection connection, String stableClientVersion)
	{
    	String newClientVersionSent = connection.getNewClientVersionSent();
    	if (newClientVersionSent != null && 
    			stableClientVersion.equals(newClientVersionSent))
		{
    		// Version has already been sent to this client
    		return;
		}

    	// The published version is dotted major.minor with an optional third part; a missing third
    	// part counts as 0, so 2.4 is treated as 2.4.0.
    	String[] s = stableClientVersion.split("[.]");
    	int stableClientMajorVersion = 0;
    	int stableClientMinorVersion = 0;
    	int stableClientDotVersion = 0;
    	try
    	{
    		stableClientMajorVersion = Integer.parseInt(s[0]);
    		stableClientMinorVersion = Integer.parseInt(s[1]);
    		if (s.length == 3)
    		{
    			stableClientDotVersion = Integer.parseInt(s[2]);
    		}
    	}
    	catch(NumberFormatException e)
    	{
    		// Shouldn't happen
	    	logger.log(Level.SEVERE, "Invalid stable client version: " + stableClientVersion);
    		return;
    	}
    	// A major version of 0 means CONNECTED never supplied a parsable version, so no comparison
    	// is made.
    	if (connection.getClientMajorVersion() == 0)
    	{
    		// Shouldn't happen
	    	logger.log(Level.SEVERE, "Invalid client version 0");
    		return;
    	}

    	// Compare major, then minor, then dot version
    	boolean isNewer;
    	// The comparison goes part by part: for a client at 2.2.9 and a published 2.3.1, the
    	// majors tie, minor 3 > 2 decides that the published version is newer, and the dot part is
    	// never looked at.
    	if (stableClientMajorVersion != connection.getClientMajorVersion())
    	{
    		isNewer = stableClientMajorVersion > connection.getClientMajorVersion();
    	}
    	else if (stableClientMinorVersion != connection.getClientMinorVersion())
    	{
    		isNewer = stableClientMinorVersion > connection.getClientMinorVersion();
    	}
    	else
    	{
    		isNewer = stableClientDotVersion > connection.getClientDotVersion();
    	}
    	if (isNewer)
		{
    		// Clients whose OS name starts with Windows get an .msi file name; all others,
    		// including an unknown OS, get a .dmg one.
    		String ext = ".dmg";
    		if (connection.osName != null && connection.osName.startsWith("Windows"))
    		{
    			ext = ".msi";
    		}
    		String stableClientURL = clientUpdateLocation + "/BackboneTalk_" + stableClientVersion + ext;

			logger.log(Level.INFO, "New client version " + stableClientURL + " is available for client");
			// Sent with alwaysWrite so it skips the connected check; the fields after the command
			// are the version and then the URL.
			connection.write("NEW_VERSION_AVAILABLE`" + stableClientVersion + "`" + stableClientURL, true);
			// Recorded so that later polls return early unless the published version changes.
			connection.setNewClientVersionSent(stableClientVersion);
		}
	}
	
	/**
	 * One minute between polls of the update location.
	 */
	private static int NEW_CLIENT_WATCHER_SLEEP_TIME = (1000 * 60);
	
	/**
	 * Per-connection poller that reads the published stable client version from
	 * clientUpdateLocation and passes it to checkForNewVersion; the Connection constructor starts
	 * it and disconnected() stops it through done().
	 */
	class NewClientWatcher extends Thread
	{
		private Connection connection;
		private boolean done;
		
		public NewClientWatcher(Connection connection)
		{
			this.connection = connection;
			// Polling begins at construction, before the connection has sent anything; readiness
			// is checked on each pass instead.
			start();
		}

		/**
		 * Sets the flag first and then interrupts the sleep, so the loop sees done without waiting
		 * out the minute.
		 */
		public void done()
		{
			done = true;
			interrupt();
		}
		
		public void run()
		{
			URL url1 = null;
			URL url2 = null;
			// The OS-specific file, named by appending the client's OS name, can be built only if
			// the OS name is already known when the thread starts; the generic file is the
			// fallback.
			if (connection.osName != null)
			{
				try
				{
					url1 = new URL(clientUpdateLocation + "/StableClientVersion." + connection.osName);
				}
				catch(MalformedURLException e)
				{
					logger.log(Level.WARNING, "Bad new client location URL: " + e.getMessage());
				}
			}
			try
			{
				url2 = new URL(clientUpdateLocation + "/StableClientVersion");
			}
			catch(MalformedURLException e)
			{
				logger.log(Level.WARNING, "Bad new client location URL: " + e.getMessage());
			}
			// With neither URL valid there is nothing to poll, so the thread ends.
			if (url1 == null && url2 == null)
			{
				return;
			}
			while (!done)
			{
				try
				{
					// Sleeps first, so the first check happens one interval after the connection
					// is made.
					Thread.sleep(NEW_CLIENT_WATCHER_SLEEP_TIME);
				}
				catch (InterruptedException e)
				{
				}

				// done may have been set by disconnected() during the sleep.
				if (done)
				{
					break;
				}

				InputStream in = null;
				URL url = null;
				// The OS-specific URL is tried first; failing to open it falls through to the
				// generic one, and if both fail this pass is skipped.
				if (url1 != null)
				{
					try
					{
						in = url1.openStream();
						url = url1;
					}
					catch(Exception e)
					{
					}
				}
				if (in == null && url2 != null)
				{
					try
					{
						in = url2.openStream();
						url = url2;
					}
					catch(Exception e)
					{
					}
				}
				if (in == null)
				{
					continue;
				}

				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try (InputStream stream = in)
				{
					byte[] b = new byte[4096];
					// Reads until end of stream, where read returns -1; a return of 0 would also
					// stop the loop.
					for (int n; (n = stream.read(b)) > 0; )
					{
						bytes.write(b, 0, n);
					}
				}
				catch(IOException e)
				{
					logger.log(Level.WARNING, "Unable to read data at " + url);
					// A read failure ends the watcher for good, unlike an open failure, which only
					// skips one pass.
					return;
				}
				if (bytes.size() == 0)
				{
					logger.log(Level.WARNING, "No data available at " + url);
					// An empty file also stops polling for this connection.
					break;
				}
				String stableClientVersion = new String(bytes.toByteArray());
				// Line endings are stripped, so a file holding 2.3.1 followed by a newline
				// compares as 2.3.1.
				stableClientVersion = stableClientVersion.replaceAll("[\r\n]", "");

				// No check is made until the client has joined with CONNECTED, sent a processed
				// line and is not a watchdog; the fetched value is thrown away and fetched again
				// on the next pass.
				if (connection.isReadyForVersionCheck() == false)
				{
					continue;
				}
				
				checkForNewVersion(connection, stableClientVersion);
			}
		}
	}

	// The InfoServer is launched on infoPort (by default serverPort - 1),
	// and the only thing any client can do is get a String representation
	// of this EchoServers internals.
	class InfoServer extends Thread
	{
		private ServerSocket serverSocket;
		private int infoPort;
		
		/**
		 * If the info port can't be bound, the thread is never started and the main server runs
		 * without a status port.
		 */
		public InfoServer(int infoPort)
		{
			this.infoPort = infoPort;
		    try
		    {
				serverSocket = new ServerSocket(infoPort);
		    }
		    catch (IOException e)
		    {
		    	logger.log(Level.WARNING, "Unable to bind to info server socket:  " + e.getMessage());
		    	return;
		    }
		    
			start();
		}
		public void run()
		{
			while (true)
			{
				Socket socket;
			    try
			    {
			        // Each info client is served inline on this thread: password check, report,
			        // close, then the next accept.
			        socket = serverSocket.accept();
			    }
		        catch (IOException e)
		    	{
			    	logger.log(Level.WARNING, "Unable to accept info server connection:  " + e.getMessage());
					// An accept error only logs, and the loop retries at once.
					continue;
			    }
				InetAddress inetAddress = socket.getInetAddress();
				String host;
				try
				{
					// The reverse lookup may fail; the literal address is the fallback for the log
					// line.
					host = inetAddress.getHostName();
				}
				catch(Exception e)
				{
					host = inetAddress.toString();
				}
		    	logger.log(Level.FINE,  "New connection accepted on port " + infoPort +
		    	    	" from " + host + ":" + socket.getPort());
				
				// Unlike the main port, the whole first line must equal the password, not just its
				// first backquote field.
				if (password != null)
				{
					String line = null;
					try
					{
						BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
						line = bufferedReader.readLine();
					}
					catch (IOException e)
					{
						logger.log(Level.SEVERE, "Can't read password:  " + e.getMessage());
					}
					// A read error leaves line null, which is handled as a wrong password.
					if (line == null || line.equals(password) == false)
					{
						logger.log(Level.SEVERE, "Invalid password '" + line + "'");
						closeSocket(socket);
						continue;
					}
				}

				// The report is written once and the socket closed, so the client reads until end
				// of stream.
				dumpInfo(socket);
				closeSocket(socket);
			}
		}
		
		private void closeSocket(Socket socket)
		{
	        try
	        {
	            socket.close();
	        }
	        catch (IOException e)
	        {
		    	logger.log(Level.WARNING, "Unable to close info socket: " + e.getMessage());
	        }
		}
	    
	    /**
	     * Builds a text report of every conference with its connections, indexed caller panels and
	     * special calls, then the watchdog sockets and the open socket count, and writes it in one
	     * piece.
	     */
	    private void dumpInfo(Socket socket)
		{
	    	DataOutputStream output;
	        try
	        {
	            output = new DataOutputStream(socket.getOutputStream());
	        }
	        catch (IOException e)
	        {
		    	logger.log(Level.SEVERE, "Unable to get output stream: " + socket + " " + e.getMessage());
	            return;
	        }
			String s = "";
			// conferences stays locked for the whole walk so conferences can't be added or removed
			// mid-report; each inner list is also locked while it is read, because Connection
			// threads change them.
			synchronized (conferences)
			{
				Iterator<String> iterator = conferences.keySet().iterator();
				while (iterator.hasNext())
				{
					String conferenceId = iterator.next();
					Conference conference = conferences.get(conferenceId);
					s += "\n" + conference.toString() + "\n";
					ArrayList<Connection> connections = conference.connections();
					if (connections != null && connections.size() > 0)
					{
						synchronized (connections)
						{
							for (Connection connection : connections)
							{
								s += "  " + connection.toString() + "\n";
							}
						}
					}
					ArrayList<CallerInfo> callerInfo = conference.getCallerInfo();
					synchronized (callerInfo)
					{
						if (callerInfo.size() > 0)
						{
							s += "\n";
							for (int i = 0; i < callerInfo.size(); i++)
							{
								s += "  " + i + ": " + callerInfo.get(i) + "\n";
							}
						}
					}
					ArrayList<SpecialCall> specialCalls = conference.getSpecialCalls();
					synchronized(specialCalls)
					{
						if (specialCalls.size() > 0)
						{
							s += "\n";
							s += "Special Calls\n-------------\n";
							Iterator<SpecialCall> itr = specialCalls.iterator();
							while (itr.hasNext())
							{
								SpecialCall specialCall = itr.next();
								s += specialCall.callId + " " + specialCall.type + "\n";
							}
						}
					}
				}
			}
			// An empty string here means no conference exists; the watchdog and socket count lines
			// are appended afterwards in either case.
			if (s.length() == 0)
			{
				s = "\nThere are no connections.";
				s += "\n";
			}
			synchronized(acceptedConnections)
			{
				Iterator<Connection> itr = acceptedConnections.iterator();
				while (itr.hasNext())
				{
					Connection connection = itr.next();
					if (connection.serverWatchdog)
					{
						s += "\nServerWatchdog socket:  " + connection.getSocketAddress(connection.socket) + "\n";
					}
				}
				s += "\n" + acceptedConnections.size() +" open socket(s)\n\n";
			}
	    	try
			{
				output.write(s.getBytes());
			}
	    	catch (IOException e)
			{
		    	logger.log(Level.SEVERE, "Unable to write EchoServer info");
			}
	    }
	}

	// conferences is the list of all Conferences
	private HashMap<String, Conference> conferences = new HashMap<String, Conference>();

	// This map is used to correlate an incoming phone number to
	// a conference ID that this EchoServer has information for.
	private HashMap<String, Conference>  phoneNumbers = new HashMap<String, Conference> ();

    /**
     * Shared state for one conference: its joined panels, per-line caller panel state, special
     * calls, the flags echoed to clients and the DJ and screener counters. The CONNECTED handler
     * creates an instance and stores it in conferences, and Connection.disconnect() removes it
     * when the last panel leaves while every caller panel is IDLE.
     */
    class Conference
    {
    	private String conferenceId;
    	private String phoneNumber;
        private boolean busyAll;
        private boolean autoAir;
        private boolean autoHold;
        private int airMonitorVolume;
        private boolean recordConference;
        private int numberOfDJs;
        private int numberOfScreeners;
    	
        // connections is the list of Connection objects for all
        // BackboneTalk instances connected for this conference
    	private ArrayList<Connection> connections = new ArrayList<Connection>();

    	// callerInfo is the the list of CallerInfo objects for all
    	// of the caller panels that hold a state.
    	private ArrayList<CallerInfo> callerInfo = new ArrayList<CallerInfo>();
    	
    	/**
    	 * Calls flagged by clients through SPECIALCALL; CALLINFO drops entries whose callId is no
    	 * longer held by any caller panel.
    	 */
    	private ArrayList<SpecialCall> specialCalls = new ArrayList<SpecialCall>();
    	
        /**
         * Only autoAir and autoHold are restored from storage; the other flags start at their
         * defaults for every new instance.
         */
        public Conference(String conferenceId)
        {
        	this.conferenceId = conferenceId;
        	synchronized(conferences)
        	{
        		// When an entry for this id already exists, the constructor returns early and
        		// leaves autoAir and autoHold false; the map itself is not changed here.
        		Conference conference = conferences.get(conferenceId);
        		if (conference != null)
        		{
                	logger.log(Level.SEVERE, "Conference " + conferenceId + " already exists");
        			return;
        		}
        	}
        	
        	// AutoAir and AutoHold are restored from the user preferences
        	String s = getPreference("AUTOAIR");
        	// getPreference defaults to false, so a conference id never seen before starts with
        	// both switches off.
        	autoAir = s.equals("true");

        	s = getPreference("AUTOHOLD");
        	autoHold = s.equals("true");
        	
        	logger.log(Level.INFO, "Conference " + conferenceId + " AutoAir " + autoAir + " AutoHold " + autoHold);
        }

        // Values are kept in user preferences so they survive a
        // server restart.
    	private String getPreference(String key)
    	{
    		// Keys are kept apart per conference: key AUTOAIR and id abc become
    		// ECHOSERVER_AUTOAIR_abc in the user node for this package.
    		key = "ECHOSERVER_" + key + "_" + conferenceId;
        	return Preferences.userNodeForPackage(EchoServer.class).get(key, "false");
    	}
    	
    	private void putPreference(String key, String value)
    	{
    		key = "ECHOSERVER_" + key + "_" + conferenceId;
    		Preferences preferences = Preferences.userNodeForPackage(EchoServer.class);
        	logger.log(Level.INFO, "Put Preference " + key + " = " + value);
    		// flush writes the change to the backing store and sync reloads it; failures are
    		// ignored, and the in-memory value still takes effect.
    		preferences.put(key, value);
	       	try
	       	{
	       		preferences.flush();
	       		preferences.sync();
	       	}
	       	catch(Exception e){}
    	}
    	
    	public int numberOfDJs()
    	{
    		return numberOfDJs;
    	}

    	/**
    	 * The counters have no lock of their own; each increment and decrement in this code
    	 * happens while the caller holds the conferences lock.
    	 */
    	public void incrementNumberOfDJs()
    	{
    		numberOfDJs++;
	       	logger.log(Level.INFO, "Number of DJ's after increment " + numberOfDJs);
    	}

    	public void decrementNumberOfDJs()
    	{
    		numberOfDJs--;
	       	logger.log(Level.INFO, "Number of DJ's after decrement " + numberOfDJs);
    	}

    	public int numberOfScreeners()
    	{
    		return numberOfScreeners;
    	}

    	public void incrementNumberOfScreeners()
    	{
    		numberOfScreeners++;
	       	logger.log(Level.INFO, "Number of Screeners after increment " + numberOfScreeners);
    	}

    	public void decrementNumberOfScreeners()
    	{
    		numberOfScreeners--;
	       	logger.log(Level.INFO, "Number of Screeners after decrement " + numberOfScreeners);
    	}

        public String getConferenceId()
        {
        	return conferenceId;
        }

        /**
         * Every caller panel's busy flag is set to match; CALLINFO also reapplies it to the panels
         * it resets while busyAll is on.
         */
        public void setBusyAll(boolean busyAll)
        {
        	this.busyAll = busyAll;
        	synchronized(callerInfo)
        	{
        		Iterator<CallerInfo> itr = callerInfo.iterator();
        		while (itr.hasNext())
        		{
        			CallerInfo ci = itr.next();
        			ci.isBusy = busyAll;
        		}
        	}
        }
        
        public boolean busyAll()
        {
        	return busyAll;
        }
        
        /**
         * Persisted at once so the value is restored when the conference is created again;
         * recordConference and airMonitorVolume are kept only in memory.
         */
        public void setAutoAir(boolean autoAir)
        {
        	this.autoAir = autoAir;
        	putPreference("AUTOAIR", autoAir ? "true" : "false");
        }

        public boolean autoHold()
        {
        	return autoHold;
        }
        
        public void setAutoHold(boolean autoHold)
        {
        	this.autoHold = autoHold;
        	putPreference("AUTOHOLD", autoHold ? "true" : "false");
        }

        public boolean autoAir()
        {
        	return autoAir;
        }
        
        public void setRecordConference(boolean recordConference)
        {
        	this.recordConference = recordConference;
        }
        
        public boolean recordConference()
        {
        	return recordConference;
        }
        
        public void setAirMonitorVolume(int airMonitorVolume)
        {
        	this.airMonitorVolume = airMonitorVolume;
        }
        
        public int airMonitorVolume()
        {
        	return airMonitorVolume;
        }
        
        /**
         * Returns the live list rather than a copy, so callers lock it while iterating.
         */
        public ArrayList<Connection> connections()
        {
        	return connections;
        }

        public ArrayList<CallerInfo> getCallerInfo()
        {
        	return callerInfo;
        }
        
        private ArrayList<SpecialCall> getSpecialCalls()
        {
        	return specialCalls;
        }
        
        /**
         * Used by the info report; phoneNumber appears only once a PHONE_NUMBER message has set
         * it.
         */
        public String toString()
        {
        	return conferenceId + ":  busyAll=" + busyAll +
        			" recordConference=" + recordConference + " airMonitorVolume=" + airMonitorVolume +
           			(phoneNumber != null ? " phoneNumber=" + phoneNumber : "");
        }
    }

    /**
     * One client socket with its own reader thread. The constructor prepares the streams, starts
     * the optional NewClientWatcher and a DisconnectThread, then starts run(), which reads lines,
     * checks the password and hands each line to processReceivedLine. Read, write, ping and
     * watchdog failures all end in disconnected(), which wakes the DisconnectThread to run
     * disconnect() and clean up conference membership.
     */
    class Connection extends Thread
    {
    	// clientVersion is set from the CONNECTED message sent by the client
    	private String clientVersion;
    	/**
    	 * Parsed from clientVersion; they stay 0 when the version is missing or unparsable, which
    	 * checkForNewVersion treats as unknown.
    	 */
    	private int clientMajorVersion = 0;
    	private int clientMinorVersion = 0;
    	private int clientDotVersion = 0;
    	/**
    	 * Last published version announced to this client, so NEW_VERSION_AVAILABLE is sent once
    	 * per version.
    	 */
    	private String newClientVersionSent;
    	private String osName;
    	private String buildDate;
    	private BufferedReader bufferedReader;
        private DataOutputStream output;
    	private Socket socket;
    	/**
    	 * Set by the CONNECTED handler; null until then, which echo(), disconnect() and toString()
    	 * check.
    	 */
    	private Conference conference;
    	/**
    	 * Set only after the duplicate check passes; while null, the connection is left out of
    	 * DISCONNECTED notices and duplicate matching, and resetCallerInfo does nothing.
    	 */
    	private String callId;
    	private boolean isScreener;
    	/**
    	 * True from a successful CONNECTED until disconnected(); write() drops ordinary messages
    	 * while it is false, and the ping threads stop once it turns false.
    	 */
    	private boolean connected;
    	/**
    	 * Set by an ECHO line; such connections skip version checks and are spared by
    	 * handleOutOfSockets.
    	 */
    	private boolean serverWatchdog;
    	private NewClientWatcher newClientWatcher;
    	/**
    	 * Refreshed by every PING line once connected; PingReceiver compares it with the clock.
    	 */
    	private long lastPingTime;
    	/**
    	 * Set by the first line that reaches processReceivedLine, which excludes the password
    	 * line.
    	 */
    	private boolean messageReceived;
    	/**
    	 * Non-null once disconnected() has done its one-time work; later calls then only log, and
    	 * ConnectionWatchdog stops looping.
    	 */
    	private String disconnectMessage;
    	
    	/**
    	 * Throws IOException only when the socket's streams can't be obtained; failures to read or
    	 * set socket options are logged and ignored.
    	 */
    	public Connection(Socket socket) throws IOException
    	{
    		this.socket = socket;
		    try
		    {
				logger.log(Level.FINE, "read timeout=" + socket.getSoTimeout() +
						" keepalive=" + socket.getKeepAlive() +
						" reuse address=" + socket.getReuseAddress() +
						" linger=" + socket.getSoLinger() +
						" TcpNoDelay=" + socket.getTcpNoDelay());
		    }
		    catch (IOException e)
		    {
		    	logger.log(Level.SEVERE, "Can't print socket info:  " + e.getMessage());
		    }
		    try
		    {
			    // Keep-alive lets the OS notice dead peers on idle sockets, alongside the
			    // application-level PING.
			    socket.setKeepAlive(true);
		    }
		    catch (IOException e)
		    {
		    	logger.log(Level.SEVERE, "Can't set keep alive:  " + e.getMessage());
		    }
		    InetAddress inetAddress = socket.getInetAddress();
			String host;
			try
			{
				host = inetAddress.getHostName();
			}
			catch(Exception e)
			{
				host = inetAddress.toString();
			}
	    	logger.log(Level.FINE,  "New connection accepted from " + host +
	    	    		":" + socket.getPort() + ".  " + acceptedConnections.size() +
	    	    		" total accepted connections"); 
	        try
	        {
	            bufferedReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
	        } 
	        catch (IOException e)
	        {
	        	throw new IOException("Can't create bufferedReader for connection with host:" + socket.getPort());
	        }
	        try
	        {
	            output = new DataOutputStream(socket.getOutputStream());
	        }
	        catch (IOException e)
	        {
	        	throw new IOException("Unable to get output stream: " + socket + " " + e.getMessage());
	        }

	        // Update polling is started only when an update location is configured.
	        if (clientUpdateLocation != null && clientUpdateLocation.length() > 0)
			{
				 newClientWatcher = new NewClientWatcher(this);
			}
	        // Must come before start(): the DisconnectThread has to be waiting on this object
	        // before any reader error can call disconnected(), or its notifyAll would reach
	        // nobody.
	        new DisconnectThread(this);
    		start();
    	}

    	public String getClientVersion()
    	{
    		return clientVersion;
    	}
    	
    	public int getClientMajorVersion()
    	{
    		return clientMajorVersion;
    	}
    	
    	public int getClientMinorVersion()
    	{
    		return clientMinorVersion;
    	}
    	
    	public int getClientDotVersion()
    	{
    		return clientDotVersion;
    	}
    	
    	public String getNewClientVersionSent()
    	{
    		return newClientVersionSent;
    	}
    	
    	public void setNewClientVersionSent(String newClientVersionSent)
    	{
    		this.newClientVersionSent = newClientVersionSent;
    	}
 
    	/**
    	 * Version checks wait until the client has joined, has sent at least one processed line
    	 * and is not a watchdog.
    	 */
    	public boolean isReadyForVersionCheck()
    	{
    		return !serverWatchdog && connected && messageReceived;
    	}
    	
    	public boolean isConnected()
    	{
    		return connected;
    	}
    	
    	public boolean isServerWatchdog()
    	{
    		return serverWatchdog;
    	}
    	
    	/**
    	 * Cleared once the first line passes the password check; later lines go straight to
    	 * processing.
    	 */
    	private boolean needPassword = true;
    	
    	public void run()
    	{
    		// The watchdog is started from the reader thread, so its timer begins when reading
    		// begins.
    		if (firstMessageTimeout > 0)
    		{
	    		// If there is no message within this time,
	    		// then the connection will be disconnected
	    		new ConnectionWatchdog(this);
    		}
    		while (true)
    		{
    			String line;
	            try
	            {
	                // readLine returns null when the peer closes the connection; an exception
	                // covers resets and a socket closed locally by disconnect().
	                line = bufferedReader.readLine();
	                if (line == null)
	                {
	                	disconnected("readLine returned null");
	                	return;
	                }
	            }
	            catch (IOException e)
	            {
	            	disconnected("Unable to readLine() " + e.getMessage());
	                return;
	            }
	            
	            // SMS message doesn't have a password
	            boolean isSms = line.indexOf("GET /sms.php") >= 0;
	            // With password pw, a first line such as pw`x is accepted and consumed without
	            // being processed, while any line containing GET /sms.php bypasses the check and
	            // is processed at once.
	            if (password != null && needPassword && !isSms)
	            {
	            	// Only the first backquote field is compared, so the client may append other
	            	// fields after the password.
	            	String[] tokens = line.split("`");
	            	if (tokens[0].equals(password) == false)
	            	{
				    	logger.log(Level.SEVERE, "Invalid password " + line);
	            		write("SHUTDOWN_NOW`true`Invalid echo server password!", true);
	                	disconnected("Invalid password");
		                return;
	            	}
	            	needPassword = false;
	            }
	            else
	            {
					try
					{
			    		// Any runtime exception from a malformed line, such as a missing field or
			    		// a bad number, ends the connection: the client is told to shut down and
			    		// the socket is released.
			    		processReceivedLine(line);
					}
					catch (Exception e)
					{
				       	logger.log(Level.SEVERE, "Exception! processing " + line);
				       	write("SHUTDOWN_NOW`true`EchoServer Exception!  Contact support!", true);
	                	disconnected("EchoServer Exception!  Contact support!");
						e.printStackTrace();
		                return;
					}
	            }
    		}    		
    	}
    	
    	public void write(String line)
    	{
    		write(line, false);
    	}
    	
    	public void write(String line, boolean alwaysWrite)
    	{
	       	// alwaysWrite bypasses the connected check for messages that must reach clients that
	       	// have not joined or are being dropped, such as the ECHO reply, DUPLICATE and the
	       	// SHUTDOWN_NOW sent on errors.
	       	if (!connected && !alwaysWrite)
    		{
              	logger.log(Level.SEVERE, "Can't write:  not connected.  connection " + this);
              	return;
    		}
            // Null fields go out empty: CALLERINFO`0`null`x becomes CALLERINFO`0``x.
            if (line.indexOf("`null") >= 0)
            {
            	line = line.replaceAll("`null", "`");
            }
            // Every message ends with a newline, matching the line framing this server itself
            // reads with readLine.
            line += '\n';
            try
			{
				output.write(line.getBytes());
	            output.flush();
			}
			catch(IOException e)
			{
            	// A write failure is one of the ways disconnected() is reached; when echoing, it
            	// runs on the sending connection's thread, not this connection's reader.
            	disconnected("Unable to write " + e.getMessage());
			}
    	}
    	
    	/**
    	 * Called only by the CONNECTED handler, while it holds this connection's lock.
    	 */
    	public void connected()
    	{
    		connected = true;
       	    // Ping supervision starts only when a positive timeout is configured.
       	    if (pingTimeout > 0)
       	    {
       	    	new Pinger();
       	    }
       	    else
       	    {
		       	logger.log(Level.SEVERE, "Ping timeout <= 0.  Not starting pinger");
       	    }
    	}
    	
		/**
		 * Drops a connection that sends nothing processable within firstMessageTimeout.
		 */
		class ConnectionWatchdog extends Thread
		{
			private Connection connection;
			
			public ConnectionWatchdog(Connection connection)
			{
				this.connection = connection;
				start();
			}
			public void run()
			{
				// With a 3 s timeout and no line at all, the connection is dropped about 3 s after
				// reading starts; once a line has arrived, the thread keeps sleeping in periods
				// until disconnectMessage is set.
				while (connection.disconnectMessage == null)
				{
					try
					{
						Thread.sleep(firstMessageTimeout);
					}
					catch (InterruptedException e) {}
					// The password line does not set messageReceived, so a client that only
					// authenticates is still dropped.
					if (!connection.messageReceived)
					{
		    			disconnected("No message received in " + (firstMessageTimeout / 1000.0) + " seconds");
		    	    	break;
					}
				}
			}
		}
		
		/**
		 * Runs disconnect() on its own thread once disconnected() signals, so the cleanup does not
		 * run on whichever thread noticed the failure.
		 */
		class DisconnectThread extends Thread
		{
			private Connection connection;
			
			public DisconnectThread(Connection connection)
			{
				this.connection = connection;
				// Handshake: the constructor holds the monitor, starts the thread and waits, which
				// releases the monitor; run() can enter only once that wait is in progress, and
				// its notify releases the constructor.
				synchronized(connection)
				{
					this.start();
					try
					{
						connection.wait();
					}
					catch(InterruptedException e) {}
				}
			}
			
			public void run()
			{
				// Wait until disconnected() notifies, then run
				// disconnect() on this thread.
				synchronized(connection)
				{
					// Wakes the constructor and then waits, which releases the monitor; the
					// constructor can resume only after this wait has begun, so a later notifyAll
					// from disconnected() finds this thread waiting.
					connection.notify();
					try
					{
						connection.wait();
					}
					catch (InterruptedException e) {}
				}
				// Runs outside the monitor, so disconnect() takes the conferences lock without
				// holding this connection's lock.
				disconnect();
			}
		}
		
		// Called when the connection is lost or bad data is received
    	public void disconnected(String message)
    	{
    		// May be called repeatedly and from any thread (reader, pinger, watchdog, or another
    		// connection's thread while writing); the lock on this object makes only the first
    		// call do the teardown.
    		synchronized(this)
    		{
	    		// These steps run on every call, repeated ones included.
	    		connected = false;
	    		if (newClientWatcher != null)
				{
	    			newClientWatcher.done();
				}
	    		// If this is called multiple times on the same connection
	    		// this block will not be executed more than once.
	    		// This is the only place where Connections are removed
	    		// from acceptedConnections
	    		if (disconnectMessage == null)
	    		{
		    		// Removal frees a slot under maxConnections before the accept loop is notified
		    		// below.
		    		synchronized(acceptedConnections)
		    		{
		    			acceptedConnections.remove(this);
		    		}
		    	    logger.log(Level.FINE, "disconnected.  " + acceptedConnections.size() +
		    	    		" remaining accepted connections. " + message);
		        	// The accept loop may be waiting for a connection
		        	// to drop because maxConnections was reached
		        	synchronized(disconnectLock)
		        	{
		        		disconnectLock.notifyAll();
		        	}
	    			// Set before notifyAll so that the DisconnectThread and ConnectionWatchdog see
	    			// this connection as finished.
	    			disconnectMessage = message;
	    			// Wakes the DisconnectThread waiting on this object.
	    			notifyAll();
	    		}
	    		else
	    		{
	       	    	logger.log(Level.FINE, "disconnected() already called: " + disconnectMessage + ".  New message " + message);
	    		}
    		}
    	}
    	
    	// Closes the socket and removes this connection from its conference
    	public void disconnect()
    	{
	    	// Holding conferences for the whole cleanup keeps the CONNECTED handler from joining
	    	// this conference while it is being removed.
	    	synchronized (conferences)
	    	{
	    		if (callId != null && conference != null)
	    		{
		    		logger.log(Level.INFO, "Disconnected " + this + ": " + disconnectMessage);
	    		}
	        	// The socket is closed first, which also unblocks the reader thread if it is still
	        	// waiting in readLine.
	        	closeSocket();
	        	if (conference == null)
	        	{
		        	logger.log(Level.FINE, "Disconnected:  conference is null");
		        	return;
	        	}
	        	String conferenceId = conference.getConferenceId();
	        	if (conferenceId == null)
	        	{
		        	logger.log(Level.FINE, "Disconnected:  conferenceId is null");
		        	return;
	        	}
	        	ArrayList<Connection> connections = conference.connections();
	        	if (connections == null)
	        	{
		        	logger.log(Level.SEVERE, "There are no connections");
		        	return;
	        	}
	        	
		        synchronized (connections)
		        {
		        	// A connection turned away as DUPLICATE still has conference set but is not in
		        	// the list; returning here keeps the counters from being decremented a second
		        	// time.
		        	if (!connections.contains(this))
			        {
			            logger.log(Level.SEVERE, "Connection not in list:  " + this);
			            return;
			        }
			        connections.remove(this);
			        // Mirrors the increment made at CONNECTED, using the same isScreener value.
			        if (isScreener)
			        {
			        	conference.decrementNumberOfScreeners();
			        }
			        else
			        {
			        	conference.decrementNumberOfDJs();
			        }
		        	logger.log(Level.INFO, "removeConnection:  Number of connections left " + connections.size() +
		        			" numberOfDJs " + conference.numberOfDJs() + " numberOfScreeners " + conference.numberOfScreeners());
	
		        	// If this was the last connection left and all panels
		        	// are idle, then the conference is removed.
	        		if (connections.size() == 0)
			        {
	        			// The conference is kept if any caller panel is in a state other than
	        			// IDLE, so a call in progress survives every panel disconnecting.
	        			boolean idle = true;
	        			ArrayList<CallerInfo> callerInfoList = conference.getCallerInfo();
	        			synchronized (callerInfoList)
	        			{
		        			Iterator<CallerInfo> itr = callerInfoList.iterator();
			        		while (itr.hasNext())
			        		{
			        			CallerInfo callerInfo = itr.next();
			        			// A null stateString also counts as not idle.
			        			if (!"IDLE".equals(callerInfo.stateString))
			        			{
			        				idle = false;
			        				break;
			        			}
			        		}
	        			}
	        			if (idle)
	        			{
				        	logger.log(Level.INFO, "Removed last connection for conference " + conferenceId);
				        	// The phone number mapping goes too, so an SMS to that number finds no
				        	// conference until a panel sends PHONE_NUMBER again.
				        	conferences.remove(conferenceId);
				        	if (conference.phoneNumber != null)
				        	{
				        		synchronized(phoneNumbers)
				        		{
				        			phoneNumbers.remove(conference.phoneNumber);
				        		}
				        	}
				        	// Returns without running resetCallerInfo, since the whole conference
				        	// is gone.
				        	return;
	        			}
	        		}
	
		            Iterator<Connection> itr = connections.iterator();
		            while (itr.hasNext())
		            {
		            	Connection c = itr.next();
		                logger.log(Level.INFO, "Connection: " + c);
		            	// Don't send this to self
		                // Don't send this unless the client has completely
		                // created the connection
		            	if (!c.equals(this) && c.callId != null && c.connected)
		                {
		                	// Example: panel DJ1 leaving conference c7 with one DJ and two
		                	// screeners remaining sends DISCONNECTED`DJ1`c7`1`2; the counters were
		                	// decremented above.
		                	String s = "DISCONNECTED`" + callId + "`" + conferenceId + "`" +
		                			conference.numberOfDJs() + "`" +
		                			conference.numberOfScreeners();
		                    logger.log(Level.INFO, "Sending " + s + " to " + c);
		                    c.write(s);
		                }
		            }
		        }
	    	} // of the synchronized(conferences)
	    	// Runs after conferences is released; it locks only the caller panel list.
	    	resetCallerInfo();
    	}
    	
    	private void closeSocket()
    	{
    		if (socket == null)
    		{
		    	logger.log(Level.SEVERE, "closeSocket:  socket is null");
	            return;    			
    		}
	        try
	        {
	            socket.close();
	        }
	        catch (IOException e)
	        {
		    	logger.log(Level.SEVERE, "Unable to close socket:  " + socket + " " + e.getMessage());
	        }
	        // Cleared so a second call only logs, and toString then shows the socket as null.
	        socket = null;
    	}

    	/**
    	 * Two threads per connection: one sends PING every two seconds, the other drops the
    	 * connection when the client's PINGs stop arriving. Both end once connected turns false.
    	 */
    	class Pinger
    	{
        	public Pinger()
        	{
        		new PingSender().start();
        		new PingReceiver().start();
        	}
        	
        	class PingSender extends Thread
        	{
        		public void run()
        		{
        			while (connected)
	        		{
        				// An ordinary write, so once connected turns false it is dropped and the
        				// loop exits on its next check.
        				write("PING from server");
        				try {Thread.sleep(2000);} catch (InterruptedException e){}
	        		}
        		}
        	}
	       	 
        	class PingReceiver extends Thread
        	{
        		public void run()
        		{
        			// The clock starts when this thread starts, so a client gets the full
        			// allowance before its first PING is due.
        			lastPingTime = System.currentTimeMillis();
        			while (connected)
        			{
        				try {Thread.sleep(2000);} catch (InterruptedException e){}
            			// Default timing: pingTimeout 5000 ms gives a 10000 ms limit, checked
            			// every 2 s, so a silent client is dropped 10 to 12 seconds after its last
            			// PING.
            			if (System.currentTimeMillis() - lastPingTime > pingTimeout * 2)
            			{
			            	disconnected("No PING from client!");
	            			break;
            			}
        			}
        		}
        	}
    	}

    	/**
    	 * Linear search by callId; the caller may already hold the specialCalls lock, which Java
    	 * monitors allow to be taken again.
    	 */
    	private SpecialCall findSpecialCall(String callId)
    	{
	    	ArrayList<SpecialCall> specialCalls = conference.getSpecialCalls();
	    	synchronized(specialCalls)
	    	{
		    	Iterator<SpecialCall> itr = specialCalls.iterator();
		    	while (itr.hasNext())
		    	{
		    		SpecialCall specialCall = itr.next();
		    		if (specialCall.callId.equals(callId))
		    		{
		    			return specialCall;
		    		}
		    	}
	    	}
	    	return null;
    	}

    	/**
    	 * Removes the first entry with this callId and returns it, or returns null if none
    	 * matches; the return right after remove keeps the iterator from being advanced.
    	 */
    	private SpecialCall removeSpecialCall(String callId)
    	{
	    	ArrayList<SpecialCall> specialCalls = conference.getSpecialCalls();
	    	synchronized(specialCalls)
	    	{
		    	Iterator<SpecialCall> itr = specialCalls.iterator();
		    	while (itr.hasNext())
		    	{
		    		SpecialCall specialCall = itr.next();
		    		if (specialCall.callId.equals(callId))
		    		{
		    			specialCalls.remove(specialCall);
		    			return specialCall;
		    		}
		    	}
	    	}
	    	return null;
    	}
    	
    	/**
    	 * Only a screener that had joined triggers a reset: caller panels in SCREENER_DIAL or
    	 * STUDIO_DIAL are reset, and each reset state is echoed to the remaining panels.
    	 */
    	private void resetCallerInfo()
    	{
    		if (callId == null)
    		{
    			return;
    		}
    		
    		// If this connection was a screener, reset the panels
    		// that are still dialing
    	    ArrayList<CallerInfo> callerInfoList = conference.getCallerInfo();
    	    synchronized(callerInfoList)
    	    {
    		    for (int i = 0; i < callerInfoList.size(); i++)
    		    {
    		    	CallerInfo callerInfo = callerInfoList.get(i);
    		    	String stateString = callerInfo.stateString;
    		    	logger.log(Level.INFO, "callerInfo:  " + callerInfo);
    		    	if (stateString != null && isScreener)
    		    	{
        		    	if (stateString.equals("SCREENER_DIAL") || stateString.equals("STUDIO_DIAL"))
        		    	{
        		        	logger.log(Level.INFO, "Initializing callerInfo");
        		    		callerInfo.initialize();
        		    		// Sent to the other panels as a CALLERINFO line for panel index i, in
        		    		// the same format clients send.
        		    		echo(this, getCallerInfoString(i, callerInfo), false);
        		    	}
    		    	}
    		    }
    	    }
    	}
    	
    	/**
    	 * Dispatches one incoming line. ECHO, PING, SMS requests and SHUTDOWNALL are handled
    	 * first; any other line must end with a backquote and the conference id, and is then
    	 * matched on its first field, most handlers updating conference state and echoing the line
    	 * unchanged to the other panels.
    	 */
    	private void processReceivedLine(String line)
    	{
    		messageReceived = true;
            if (line.startsWith("ECHO"))
            {
            	// Turn on watchdog mode
            	serverWatchdog = true;
            	// The reply is forced out even though a watchdog never sends CONNECTED.
            	write("ECHO", true);
            	return;
            }
            else if (line.startsWith("PING"))
            {
            	// PINGs before CONNECTED are ignored, because no PingReceiver exists until
            	// connected() runs.
            	if (!connected)
	    		{
            		return;
	    		}
            	// Only updates the timestamp; no reply is sent, since PingSender already sends its
            	// own PINGs.
            	lastPingTime = System.currentTimeMillis();
            	return;
            }
            
            logger.log(Level.INFO, "processReceivedLine: " + line);

            // SMS gateway requests arrive as an HTTP GET of /sms.php with
            // the message parameters on the URL, and expect an HTTP 200 reply.
            if (line.indexOf("GET /sms.php") >= 0)
            {
            	// The HTTP reply is written and the socket closed before parsing, so the gateway
            	// gets its 200 even if the message is then rejected.
            	sendHttpOK();
            	// line contains the stuff that's after GET /sms.php
            	sendText(line);
            	return;
            }
            
            // This message will disconnect all clients immediately.
            if (line.indexOf("SHUTDOWNALL") >= 0)
            {
            	// Every panel of every conference is told to shut down; write() skips panels that
            	// have not joined.
            	synchronized(conferences)
            	{
	            	Iterator<String> iterator = conferences.keySet().iterator();
	            	while (iterator.hasNext())
	            	{
	            		String conferenceId = iterator.next();
	    				Conference conference = conferences.get(conferenceId);
	    				ArrayList<Connection> connections = conference.connections();
	    				if (connections != null)
	    				{
		    				synchronized(connections)
		    				{
		    					Iterator<Connection> itr = connections.iterator();
		    					while (itr.hasNext())
		    					{
		    						Connection c = itr.next();
			                    	logger.log(Level.INFO, "Sending SHUTDOWN_NOW to " + c);
			                    	c.write("SHUTDOWN_NOW`false`Shutdown All!");
		    					}
		    				}
	    				}
	            	}
            	}
            	// Only the socket is closed here; disconnected() follows when this reader's next
            	// readLine fails on the closed socket.
            	closeSocket();
            	return;
            }
        	
            // The conference id is the text after the last backquote: BUSYALL`true`c7 gives c7; a
            // line with no backquote, with only one at the very start, or ending with one, is
            // ignored.
            int ix = line.lastIndexOf("`");
            String conferenceId = null;
            if (ix > 0)
            {
            	conferenceId = line.substring(ix + 1);
            }
    		if (conferenceId == null || conferenceId.length() == 0)
    		{
    			return;
    		}
    		// tokens keeps the conference id as its last element, which is why the field counts
    		// below include it.
    		String tokens[] = line.split("`");

    		// OSNAME is accepted before CONNECTED, since it needs no conference to exist.
    		if (line.startsWith("OSNAME`"))
    		{
    			osName = tokens[1];
    			logger.log(Level.INFO, "Client OS is " + osName);
    			return;
    		}
            else if (line.startsWith("CONNECTED`"))
    		{
    			// finally, wait till CONNECTED, then set up a watchdog
    			// to send and receive PING messages
            	// message order is CONNECTED`callId`clientVersion`buildDate`isScreener`numberOfLines ... `conferenceId

            	if (tokens.length < 2)
            	{
    		    	logger.log(Level.SEVERE, this + ": Missing callId in message:  " + line);
    		    	return;
            	}
            	
            	// Example: CONNECTED`DJ1`1.2.3`b`false`4`c7 has 7 tokens: version 1.2.3, screener
            	// flag false, 4 caller lines, conference c7. With 4 or 5 tokens only the version
            	// is read, and with 2 or 3 none of these fields are.
            	if (tokens.length >= 4)
            	{
                	clientVersion = tokens[2];
                	// Versions need at least major and minor; a parse failure partway through can
                	// leave the major set while the minor stays 0.
                	String[] c = clientVersion.split("[.]");
                	if (c.length < 2)
                	{
            	    	logger.log(Level.SEVERE, "Invalid client version: " + clientVersion);
                	}
                	else
                	{
                    	try
                    	{
                    		clientMajorVersion = Integer.parseInt(c[0]);
                    		clientMinorVersion = Integer.parseInt(c[1]);
                    		if (c.length == 3)
                    		{
                    			clientDotVersion = Integer.parseInt(c[2]);
                    		}
                    	}
                    	catch(NumberFormatException e)
                    	{
        	    	    	logger.log(Level.SEVERE, "Invalid client version: " + clientVersion);
                    	}
                	}
                	buildDate = tokens[3];
                	logger.log(Level.INFO, "Client version is " + clientVersion + " Build date " + buildDate + " server version " + serverVersion);

                	logger.log(Level.INFO, "tokens len " + tokens.length + " t1 " + tokens[1]);
                	// A sixth token is required before tokens[4] is read as the flag, because with
                	// exactly five tokens tokens[4] is the conference id.
                	if (tokens.length > 5)
                	{
                		isScreener = tokens[4].equalsIgnoreCase("true");
                	}
                	else
                	{
                		// Without the screener flag, derive it from the callId
                		isScreener = tokens[1].indexOf("SCREENER") >= 0;
                	}
            	}
            	else
            	{
            		// Example: a callId containing SCREENER marks a screener when no flag field is
            		// present.
            		isScreener = tokens[1].indexOf("SCREENER") >= 0;
            	}
            	logger.log(Level.INFO, "isScreener " + isScreener);
    	    	// The whole join runs under the conferences lock, so a concurrent disconnect()
    	    	// can't remove the conference between lookup and insertion.
    	    	synchronized (conferences)
    	    	{
    	    		conference = conferences.get(conferenceId);
    	    		if (conference == null)
    	    		{
    	    		    logger.log(Level.INFO, "Creating new Conference for " + conferenceId);
    	    			conference = new Conference(conferenceId);
    	    			conferences.put(conferenceId, conference);
    	    		}
    	    		if (isScreener)
    	    		{
    	    			conference.incrementNumberOfScreeners();
    	    		}
    	    		else
    	    		{
    	    			conference.incrementNumberOfDJs();
    	    		}
        		    
        		    // Caller panels are created only by the first panel that reports a line count;
        		    // later joiners don't resize the list. At least 7 tokens are needed, because
        		    // tokens[6] or a later one is the conference id.
        		    if (tokens.length >= 7)
        			{
        		    	int numberOfLines = Integer.parseInt(tokens[5]);
        		    	logger.log(Level.INFO, "NumberOfLines:  " + numberOfLines);
        		    	ArrayList<CallerInfo> callerInfoList = conference.getCallerInfo();
        		    	synchronized(callerInfoList)
        		    	{
	        		    	if (callerInfoList.size() == 0)
	        		    	{
	        		    		for (int i = 0; i < numberOfLines; i++)
	        		    		{
	        		    			callerInfoList.add(new CallerInfo());
	        		    		}
	        		    	}
        		    	}
        			}

        	    	ArrayList<Connection> connections = conference.connections();
        		    synchronized(connections)
        		    {
	        	    	// Added before the duplicate scan; this connection's callId is still null
	        	    	// at this point, so the scan can match only other connections.
	        	    	connections.add(this);
	        		    Iterator<Connection> iterator = connections.iterator();
	        		    while (iterator.hasNext())
	        		    {
	        		    	Connection c = iterator.next();
	        		    	if (c.callId != null && c.callId.equals(tokens[1]))
	        		    	{
                		    	logger.log(Level.WARNING, "DUPLICATE sent to " + this);
	        		    		write("DUPLICATE`" + c.callId, true);
	        		    		// The return right after is needed: advancing the iterator after
	        		    		// this remove would throw ConcurrentModificationException.
	        		    		connections.remove(this);
	        		    		if (isScreener)
	        		    		{
	        		    			conference.decrementNumberOfScreeners();
	        		    		}
	        		    		else
	        		    		{
	        		    			conference.decrementNumberOfDJs();
	        		    		}
	        		    		// The earlier holder of the callId keeps running unless duplicate
	        		    		// shutdown is enabled; the newcomer keeps its socket but never
	        		    		// joins, since its callId stays null and connected stays false.
	        		    		if (allowDuplicateShutdown)
	        		    		{
                		    	    logger.log(Level.INFO, "SHUTDOWN_REQUEST sent to " + c);
                		    	    c.write("SHUTDOWN_REQUEST`" + c.callId);
	        		    		}
	        		    		return;
	        		    	}
	        		    }
        	
		        	    // Holding this connection's lock makes setting callId, starting the
		        	    // pingers and sending the join messages one step with respect to
		        	    // disconnected().
		        	    synchronized(this)
		        	    {
		        	    	callId = tokens[1];
		        	    	connected();
		        		    // Announces the join to every connected panel, this one included, and
		        		    // then sends this panel one CONNECTED for each other panel.
		        		    sendConnected(conference);
		        	    }
		        	    return;
        		    } // of the synchronized(connections)
    	    	} // of the synchronized conferences
    		}
	    	
	    	Conference conference;
	    	ArrayList<CallerInfo> callerInfoList;
	    	ArrayList<SpecialCall> specialCalls;
	    	// Handlers below change the state of the conference named in the line, while echo()
	    	// broadcasts to the conference this connection joined.
	    	synchronized (conferences)
	    	{
	    		conference = conferences.get(conferenceId);
	    		if (conference == null)
	    		{
	    	    	logger.log(Level.SEVERE, "Can't find conference for " + conferenceId);
	    			return;
	    		}
	    		callerInfoList = conference.getCallerInfo();
	    		specialCalls = conference.getSpecialCalls();
	    	}
    		
	    	if (line.startsWith("PHONE_NUMBER"))
	    	{
	    		String phoneNumber = tokens[1];
	    		// Dots, brackets, dashes and spaces are removed: (555) 010-2000 becomes
	    		// 5550102000.
	    		phoneNumber = phoneNumber.replaceAll("[.()-]", "");
	    		phoneNumber = phoneNumber.replaceAll(" ", "");
	    		ix = phoneNumber.indexOf("=");
	    		// Everything from the first = onwards is dropped, provided the = is not the first
	    		// character.
	    		if (ix > 0)
	    		{
	    			// Strip off domain parameters
	    			phoneNumber = phoneNumber.substring(0,  ix);
	    		}
	    		conference.phoneNumber = phoneNumber;
    	    	logger.log(Level.INFO, "Using phone number " + phoneNumber);
    	    	synchronized(phoneNumbers)
    	    	{
    	    		// Registers the number so that sendText can route an incoming SMS whose to
    	    		// value matches it exactly.
    	    		phoneNumbers.put(phoneNumber, conference);
    	    	}
    	    	return;
	    	}
	    	
	    	// Format CALLINFO`lineCount`id1 id2 ...`conferenceId, where the space-separated list
	    	// names the callIds still active on the client. Each panel whose callId is absent and
	    	// that is not dialing is reset, and special calls no longer held by any panel are
	    	// dropped.
	    	if (line.startsWith("CALLINFO"))
	    	{
	    		int numberOfLines = Integer.parseInt(tokens[1]);
	    		String[] callInfo = tokens[2].split(" ");

    	    	synchronized(callerInfoList)
    	    	{
	        		// An empty list is created with the reported size; otherwise the existing size
	        		// wins and a mismatch is only logged.
	        		if (callerInfoList.size() == 0)
	        		{
	    	    		for (int i = 0; i < numberOfLines; i++)
	    	    		{
	    	    			callerInfoList.add(new CallerInfo());
	    	    		}
	        		}
	        		else if (numberOfLines != callerInfoList.size())
	        		{
	            		logger.log(Level.WARNING, "Wrong number of lines " + numberOfLines +
	            				"!  Using " + callerInfoList.size());
	        		}
	    		    Iterator<CallerInfo> itr = callerInfoList.iterator();
	    		    while (itr.hasNext())
	    		    {
	    		    	CallerInfo callerInfo = itr.next();
	    		    	boolean found = false;
	    		    	for (int i = 0; i < callInfo.length; i++)
	    		    	{
	    		    		// A literal null anywhere in the list matches every panel, so no panel
	    		    		// is reset; a panel with a null callId matches nothing else.
	    		    		if (callInfo[i].equals("null") ||
	    						(callerInfo.callId != null && callerInfo.callId.equals(callInfo[i])))
	    		    		{
	    		    			found = true;
	    		    			break;
	    		    		}
	    		    	}
	    		    	if (found)
	    		    	{
	    		    		continue;
	    		    	}
	    		    	String stateString = callerInfo.stateString;
	    		    	// Panels that are dialing keep their state, since the
	    		    	// DJ or screener may still be dialing.
	    		    	if (stateString.equals("STUDIO_DIAL") || stateString.equals("SCREENER_DIAL"))
	    		    	{
	    		    		continue;
	    		    	}
        		    	logger.log(Level.INFO, "Initializing panel info");
	    		    	callerInfo.initialize();
	    		    	// Reapplied after the reset so the panel reflects the conference-wide busy
	    		    	// setting.
	    		    	if (conference.busyAll)
	    		    	{
	    		    		callerInfo.setBusy();
	    		    	}
	    		    }
		
    	    	    // Now remove any special calls
	    	    	ArrayList<SpecialCall> callsToRemove = new ArrayList<SpecialCall>();
    	    	    // Entries are collected during the scan and removed afterwards, because
    	    	    // removing inside the iteration would throw ConcurrentModificationException.
    	    	    synchronized(specialCalls)
    	    	    {
	        	    	Iterator<SpecialCall> specialItr = specialCalls.iterator();
	        	    	while (specialItr.hasNext())
	        	    	{
	        	    		SpecialCall specialCall = specialItr.next();
	           	    		if (!isCallAlive(callerInfoList, specialCall.callId))
	        	    		{
	           	    			callsToRemove.add(specialCall);
	        	    		}
	        	    	}
	        	    	specialItr = callsToRemove.iterator();
	        	    	while (specialItr.hasNext())
	        	    	{
	        	    		SpecialCall specialCall = specialItr.next();
	           	    		specialCalls.remove(specialCall);
	        	    	}
    	    	    }
    	    	}
	    		return;
	    	}

	    	// An exact match on the first field, so CALLERINFOREQUEST lines fall through to their
	    	// own handler instead of being caught here.
	    	if (tokens[0].equalsIgnoreCase("CALLERINFO"))
	    	{
    	    	// tokens[1] is the caller panel index, followed by the state,
    	    	// lineId, callId, name, location, topic, blackListed flag,
    	    	// phoneNumber, startTime, volume, busy flag and payload
    	        int callerPanelId = Integer.parseInt(tokens[1]);
    	        // Needs at least 15 tokens (fields 0 to 13 plus the conference id); fewer, or a
    	        // bad number, throws, and run() then shuts the client down.
    	        CallerInfo info = new CallerInfo(tokens[2], tokens[3], tokens[4], tokens[5], tokens[6], tokens[7],
    	        		tokens[8].equalsIgnoreCase("true"), tokens[9], Long.parseLong(tokens[10]),
    	        		Integer.parseInt(tokens[11]), tokens[12].equalsIgnoreCase("true"), tokens[13]);
    	    	synchronized(callerInfoList)
    	    	{
	    	        // An index past the end of the list is rejected and nothing is echoed.
	    	        if (callerPanelId >= callerInfoList.size())
	    	        {
	    	    	    logger.log(Level.SEVERE, "callerPanelIndex is out of range!");
	    	            return;
	    	        }
	    	    	callerInfoList.set(callerPanelId, info);
    	    	}
            	// The original line is forwarded, not one rebuilt from the stored state.
            	echo(line);
            	return;
	    	}
	    	
            // Answers a panel's request with the stored state of one caller panel, sent only to
            // the requester.
            if (line.startsWith("CALLERINFOREQUEST"))
            {
            	// line contains "CALLERINFOREQUEST`callerPanelIndex"
    	    	synchronized(callerInfoList)
    	    	{
    	    		int callerPanelId = Integer.parseInt(tokens[1]);
	                if (callerPanelId >= callerInfoList.size())
	                {
	            	    logger.log(Level.SEVERE, "callerPanelIndex is out of range! " + callerPanelId);
	                    return;
	                }
	                CallerInfo callerInfo = callerInfoList.get(callerPanelId);
	            	line = getCallerInfoString(callerPanelId, callerInfo);
    	    	}
            	echo(this, line, true);
                return;
            }

            if (tokens[0].equals("SPECIALCALL"))
            {
	        	synchronized(specialCalls)
	        	{
	        		// Format SPECIALCALL`callId`TYPE`flag`conferenceId; TYPE must be the name of a
	        		// SpecialCall.Type constant, or valueOf throws.
	        		SpecialCall specialCall = new SpecialCall(tokens[1], SpecialCall.Type.valueOf(tokens[2]));
	        		// true adds the call unless one with that callId already exists, so each
	        		// callId is listed at most once; any other value removes it.
	        		if (tokens[3].equalsIgnoreCase("true"))
	        		{
	        			if (findSpecialCall(specialCall.callId) == null)
	        			{
		        			specialCalls.add(specialCall);
	        			}
	        		}
	        		else
	        		{
	        			removeSpecialCall(tokens[1]);
	        		}
	        	}
            	echo(line);
            	return;
            }
            
            // Initial phone book is sent as part of CONNECT
            if (tokens[0].equals("ADD_PHONE_BOOK_ENTRY"))
            {
    	    	// Stored in PhoneBookManager under the conference id, which getConnectedMessage
    	    	// queries when panels join.
    	    	PhoneBookManager.addPhoneBookEntry(conferenceId,
    	    			new PhoneBookEntry(tokens[1], tokens[2], tokens[3], tokens[4].equals("true"), tokens[5]));
    	    	echo(line);
    	    	return;
            }

            // Initial call log is sent as part of CONNECT
            if (tokens[0].equals("ADD_CALL_LOG_ENTRY"))
            {
            	logger.log(Level.INFO, "ADD_CALL_LOG_ENTRY: "  + tokens[1] + tokens[2] + " " + tokens[3] +
            			" " + tokens[4] + " " + tokens[5]);
    	    	PhoneBookManager.addCallLogEntry(conferenceId,
    	    			new PhoneBookEntry(tokens[1], tokens[2], tokens[3], tokens[4].equals("true"), tokens[5]));
    	    	echo(line);
    	    	return;
            }
            
            if (tokens[0].equals("REMOVE_PHONE_BOOK_ENTRY"))
            {
    	    	// Removes the entry named by the second field from that conference's store, then
    	    	// forwards the line.
    	    	PhoneBookManager.removePhoneBookEntry(conferenceId, tokens[1]);
    	    	echo(line);
    	    	return;
            }
            
            if (tokens[0].equals("REMOVE_CALL_LOG_ENTRY"))
            {
    	    	PhoneBookManager.removeCallLogEntry(conferenceId, tokens[1]);
    	    	echo(line);
    	    	return;
            }
        	
            if (tokens[0].equals("BUSYALL"))
            {
    	        // The flag is applied to all caller panels as well as echoed.
    	        conference.setBusyAll(tokens[1].equalsIgnoreCase("true"));
    	        echo(line);
    	        return;
            }

            if (tokens[0].equals("AUTOAIR"))
            {
                // The setter also persists the value for this conference id.
                conference.setAutoAir(tokens[1].equalsIgnoreCase("true"));
                echo(line);
                return;
            }

            if (tokens[0].equals("AUTOHOLD"))
            {
                conference.setAutoHold(tokens[1].equalsIgnoreCase("true"));
                echo(line);
                return;
            }

            if (tokens[0].equals("RECORD_CONFERENCE"))
            {
	            conference.setRecordConference(tokens[1].equalsIgnoreCase("true"));
	        	echo(line);
	        	return;
            }

            if (tokens[0].equals("MONITORVOLUME"))
            {
    	        // A non-numeric volume throws and ends this connection.
    	        conference.setAirMonitorVolume(Integer.parseInt(tokens[1]));
    	        echo(line);
    	        return;
            }

            if (tokens[0].equals("CONFIGURATION_INFO"))
            {
                boolean autoConference = false;
            	// autoConference is optional; tokens 1 to 8 are required.
            	if (tokens.length >= 10)
            	{
            		autoConference = tokens[9].equalsIgnoreCase("true");
            	}
            	// Kept in one server-wide field, not per conference, so the latest sender from any
            	// conference replaces it.
            	configurationInfo = new ConfigurationInfo(tokens[1], tokens[2],
                        tokens[3].equalsIgnoreCase("true"),
                        tokens[4].equalsIgnoreCase("true"),
                        tokens[5].equalsIgnoreCase("true"),
                        tokens[6].equalsIgnoreCase("true"),
                        tokens[7].equalsIgnoreCase("true"),
                        tokens[8].equalsIgnoreCase("true"),
                        autoConference);
                echo(line);
            	return;
            }
            
            if (tokens[0].equals("CONFIGURATION_INFO_REQUEST"))
            {
            	// Nothing is sent back until some client has sent CONFIGURATION_INFO.
            	if (configurationInfo != null)
            	{
            		// main station ID, guest ID, then autoAir and autoHold
            		// which are always sent as false
            		echo(this, "CONFIGURATION_INFO`" + configurationInfo.mainId + "`" +
		        		configurationInfo.guestId + "`false`false`" +	
 		                (configurationInfo.allowTalkback ? "true" : "false") + "`" +
		                (configurationInfo.allowTalkbackToDJ ? "true" : "false") + "`" +
		                (configurationInfo.allowTalkbackToHQ ? "true" : "false") + "`" +
		                (configurationInfo.allowTalkbackToLQ ? "true" : "false") + "`" +
		                (configurationInfo.autoConference ? "true" : "false"), true);
            	}
            	return;
            }
        	
            // Nothing special about this, just a simple ECHO of all fields
    	    logger.log(Level.INFO, "ECHOING LINE: " + line);
        	// Any other message carrying a conference id is forwarded unchanged to the other
        	// panels of this connection's conference.
        	echo(line);
    	}
    	
    	/**
    	 * Writes a minimal status line and header through a new stream on the same socket, then
    	 * calls disconnect() directly, which closes the socket; the reader's next readLine then
    	 * fails and leads to disconnected().
    	 */
    	private void sendHttpOK()
    	{
        	DataOutputStream output;
            try
            {
                output = new DataOutputStream(socket.getOutputStream());
            }
            catch (IOException e)
            {
            	logger.log(Level.SEVERE, "Unable to get output stream for SMS: " + socket + " " + e.getMessage());
                return;
            }
            String s = "HTTP/1.1 200 OK\nConnection: close\n";
        	logger.log(Level.INFO, "Sending HTTP OK to " + socket.getInetAddress() + ":" + socket.getPort());
        	try
			{
				output.write(s.getBytes());
			}
        	catch (IOException e)
			{
		    	logger.log(Level.SEVERE, "Unable to reply to SMS: " + e.getMessage());
			}
        	// conference is still null for an SMS connection, so disconnect() only closes the
        	// socket.
        	disconnect();
    	}
    	
    	/**
    	 * Parses from, to and message out of the request's query string, finds the conference
    	 * registered for the to number through PHONE_NUMBER, and sends the text to each of its
    	 * connected panels as a CHAT line.
    	 */
    	private void sendText(String line)
    	{
    		int ix;
			// Cuts off the trailing protocol version from a request line such as GET
			// /sms.php?from=a&to=b&message=hi HTTP/1.1.
			if ((ix = line.indexOf("HTTP/")) > 0)
			{
				line = line.substring(0, ix);
			}
			// A fixed absolute base is put in front only so that URL can parse the request; only
			// the query part is used.
			String s = "http://foo.com/foo";
			if ((ix = line.indexOf("?")) < 0)
			{
    	    	logger.log(Level.SEVERE, "Invalid SMS message " + line);
				return;
			}
			s += line.substring(ix);
			URL url;
			try
			{
				url = new URL(s);
			}
			catch (MalformedURLException e)
			{
    	    	logger.log(Level.SEVERE, "Invalid SMS message " + line + " " + e.getMessage());
				return;
			}

    		String from = null;
    		String to = null;
    		String message = null;
    		String query = url.getQuery();
    		String[] pairs = query.split("&");
    		for (int i = 0; i < pairs.length; i++)
    		{
                String[] tokens = pairs[i].split("=");
                // Each pair must be exactly key=value: an empty value, a bare key or a value
                // containing = rejects the whole message.
                if (tokens.length != 2)
                {
        	    	logger.log(Level.SEVERE, "Invalid SMS message " + line);
                	return;
                }
                try
    			{
					if (tokens[0].equals("from"))
					{
						from = URLDecoder.decode(tokens[1], "UTF-8");
					}
					else if (tokens[0].equals("to"))
					{
						to = URLDecoder.decode(tokens[1], "UTF-8");
					}
					else if (tokens[0].equals("message"))
					{
						message = URLDecoder.decode(tokens[1], "UTF-8");
					}
					else
					{
	        	    	logger.log(Level.SEVERE, "Invalid SMS message " + line);
	                	return;
					}
				}
                catch (UnsupportedEncodingException e)
				{	
        	    	logger.log(Level.SEVERE, "Unable to decode SMS message " + line);
				}
    		}
			// All three parameters are required; when one repeats, the last value wins.
			if (from == null || to == null || message == null)
        	{
    	    	logger.log(Level.SEVERE, "Invalid SMS message " + line);
            	return;
        	}
        	
			Conference conference;
			synchronized(phoneNumbers)
			{
				// An exact string match against the normalised number stored by PHONE_NUMBER; the
				// to value itself is not normalised here.
				conference = phoneNumbers.get(to);
			}
			if (conference == null)
        	{
				logger.log(Level.SEVERE, "Can't find conference for " + to);
				return;
        	}
        	
			// Forward the SMS as a chat message to the conference
	    	// Line breaks and backquotes would start a new message or field, so they become spaces
	    	s = "CHAT``" + (from + "::" + message).replaceAll("[\r\n`]", " ");
	    	
			// Only connected panels get the chat, matching what write() would drop anyway.
			ArrayList<Connection> connections = conference.connections();
		    synchronized(connections)
		    {
            	logger.log(Level.INFO, "Number of connections " + connections.size());
		        Iterator<Connection> iterator = connections.iterator();
		        while (iterator.hasNext())
		        {
		        	Connection connection = iterator.next();
	            	if (!connection.connected)
	                {
	            		logger.log(Level.INFO, "Skipping " + connection);
	            		continue;
	                }
	            	logger.log(Level.INFO, "Sending " + s + " to " + connection);
	            	connection.write(s);
		        }
		    }
    	}
    	
    	/**
    	 * Returns the text between pattern and the next & or the end; for from=x&to=y and pattern
    	 * from= it gives x. Returns null when the pattern is missing or nothing follows it.
    	 */
    	private String findString(String line, String pattern)
    	{
        	int ix;
        	if ((ix = line.indexOf(pattern)) < 0)
        	{
		    	logger.log(Level.SEVERE, "Invalid SMS message:  " + line);
        		return null;
        	}
        	if (line.length() < ix + pattern.length() + 1)
        	{
		    	logger.log(Level.SEVERE, "Invalid SMS message:  " + line);
        		return null;
        	}
			line = line.substring(ix + pattern.length());
        	pattern = "&";
			if ((ix = line.indexOf(pattern)) < 0)
        	{
				return line;
        	}
			return line.substring(0, ix);
    	}
    	
    	/**
    	 * Rebuilds a CALLERINFO line in the order the CALLERINFO handler parses, without the
    	 * conference id; null fields turn into empty ones when write() strips them, and a null
    	 * payload is sent as 0.
    	 */
    	private String getCallerInfoString(int callerPanelId, CallerInfo info)
    	{
	        return "CALLERINFO`" +
		        callerPanelId
		        + "`" + info.stateString + 
		        "`" + info.lineId + "`" + info.callId + "`" +
		        info.name + "`" + info.location + "`" + info.topic + "`" +
		        info.blackListed + "`" +
		        info.phoneNumber + "`" +
		        info.startTime + "`" +
		        info.volume + "`" +
		        (info.isBusy ? "true" : "false") + "`" +
		        (info.payload == null ? "0" : info.payload);
    	}
    	
    	/**
    	 * Announces this connection's join to every connected panel, each message followed by the
    	 * conference's AUTOAIR and AUTOHOLD lines, sends this panel one CONNECTED per other
    	 * connected panel, and finishes with the special call list.
    	 */
    	private void sendConnected(Conference conference)
    	{
	    	ArrayList<Connection> connections = conference.connections();
		    synchronized(connections)
		    {
            	logger.log(Level.INFO, "Number of connections " + connections.size());
		        Iterator<Connection> iterator = connections.iterator();
		        while (iterator.hasNext())
		        {
		        	Connection c = iterator.next();
		        	logger.log(Level.INFO, "CONNECTION:  " + c);
		        	// This connection is already connected when this runs, so it also receives its
		        	// own CONNECTED.
		        	if (!c.connected)
		        	{
	            		logger.log(Level.INFO, "Skipping " + c);
	            		continue;
		        	}
		        	String s = getConnectedMessage(callId);
		        	logger.log(Level.INFO, "Sending " + s + " to " + c);
	        		// Three lines in one write: CONNECTED, AUTOAIR with true or false, and
	        		// AUTOHOLD with true or false; write() adds the final newline.
	        		s += "\nAUTOAIR`" + conference.autoAir() + "\nAUTOHOLD`" + conference.autoHold();
		        	c.write(s);
		            // This panel gets its own announcement from the write above and the other
		            // panels' ids from this branch.
		            if (!c.equals(this))
		            {
		            	s = getConnectedMessage(c.callId);
		            	logger.log(Level.INFO, "Sending " + s + " to " + this);
		                write(s);
		            }
		        }
		    }
		    // Sent to this panel only.
		    sendSpecialCalls();
    	}
    	
    	/**
    	 * The format is chosen by this connection's client version, even for messages sent to
    	 * other panels: 1.1.10 and later get the extra recordConference field. For example, 1.1.9
    	 * gets the short form, while 1.1.10, 1.2.0 or 2.0 get the long one.
    	 */
    	private String getConnectedMessage(String callId)
    	{
	    	String conferenceId = conference.getConferenceId();
    		String s;
    	    if (clientVersion != null && (clientMajorVersion > 1 || clientMajorVersion == 1
    	    		&& (clientMinorVersion > 1 || clientMinorVersion == 1 && clientDotVersion >= 10)))
    	    {
        	    s = "CONNECTED`" + callId + "`" + conference.busyAll() +
        			"`" + conference.recordConference() + "`" + conference.airMonitorVolume() +
        			           // Delimit call log messages with ','
   		        	           // Delimit fields with '+'
        	        	  "`CALLLOG:";
    	    }
    	    else
    	    {
        	    s = "CONNECTED`" + callId + "`" + conference.busyAll() +
    			"`" + conference.airMonitorVolume() +
    			           // Delimit call log messages with ','
   		        	           // Delimit fields with '+'
    	        	  "`CALLLOG:";
    	    	
    	    }

	        // Call log entries are joined with commas and their fields with +, in the order name,
	        // location, topic, blackListed, phoneNumber.
	        ArrayList<PhoneBookEntry> phoneBookEntries = PhoneBookManager.getCallLogInfo(conferenceId);
	        // Push the current call log
	        if (phoneBookEntries != null)
	        {
	        	boolean firstTime = true;
	        	Iterator<PhoneBookEntry> itr = phoneBookEntries.iterator();
	        	while (itr.hasNext())
	        	{
	        		PhoneBookEntry entry = itr.next();
	        		if (firstTime)
	        		{
	        			firstTime = false;
	        		}
		        	else
		        	{
		        		s += ",";
		        	}
	        		s += entry.name + "+" + entry.location + "+" + entry.topic + "+" + entry.blackListed + "+" + entry.phoneNumber;
	        	}
	        }
	        // The PHONEBOOK section follows the call log inside the same field, after a semicolon,
	        // in the same entry format.
	        s += ";PHONEBOOK:";
	        // Push the current phone book
	        phoneBookEntries = PhoneBookManager.getPhoneBookInfo(conferenceId);
	        if (phoneBookEntries != null)
	        {
	        	boolean firstTime = true;
	        	Iterator<PhoneBookEntry> itr = phoneBookEntries.iterator();
	        	while (itr.hasNext())
	        	{
	        		PhoneBookEntry entry = itr.next();
	        		if (firstTime)
	        		{
	        			firstTime = false;
	        		}
		        	else
		        	{
		        		s += ",";
		        	}
	        		s += entry.name + "+" + entry.location + "+" + entry.topic + "+" + entry.blackListed + "+" + entry.phoneNumber;
	        	}
	        }
	        // Ends with the current DJ and screener counts, which already include the joining
	        // panel.
	        s += ("`" + conference.numberOfDJs() + "`" + conference.numberOfScreeners());
	        return s;
    	}
    	
    	/**
    	 * Callers hold the callerInfoList lock; a panel whose callId is null never matches.
    	 */
    	private boolean isCallAlive(ArrayList<CallerInfo> callerInfoList, String callId)
        {
        	Iterator<CallerInfo> itr = callerInfoList.iterator();
        	while (itr.hasNext())
        	{
        		CallerInfo callerInfo = itr.next();
        		if (callId.equals(callerInfo.callId))
        		{
        			return true;
        		}
        	}
        	return false;
        }
        
        /**
         * Sends SPECIALCALLLIST`id1`TYPE1`id2`TYPE2 and so on to this panel only; nothing is sent
         * when the list is empty.
         */
        private void sendSpecialCalls()
        {
        	// Push the current list of SpecialCalls
        	ArrayList<SpecialCall> specialCalls = conference.getSpecialCalls();
        	if (specialCalls.size() == 0)
        	{
        		return;
        	}
        	String s = "SPECIALCALLLIST`";
        	synchronized(specialCalls)
        	{
	            for (int i = 0; i < specialCalls.size(); i++)
	            {
	        		if (i > 0)
	        		{
	        			s += "`";
	        		}
	            	SpecialCall specialCall = specialCalls.get(i);
	            	s += specialCall.callId + "`" + specialCall.type;
	            }
        	}
        	logger.log(Level.INFO, "Sending " + s);
        	write(s);
        }
        
        // To the current conference
        private void echo(String line)
        {
        	// The default broadcast leaves out this connection itself.
        	echo(this, line);
        }
	    
        private void echo(Connection connection, String line)
	    {
        	echo(connection, line, false);
	    }
	    
        // With reply set, only to the client that sent the request;
        // otherwise to every other connection in the conference
	    private void echo(Connection connection, String line, boolean reply)
	    {
	    	// A reply always goes out through this connection's write(), whatever connection is
	    	// passed; both reply call sites pass this.
	    	if (reply)
	    	{
    			logger.log(Level.INFO, "Sending to " + connection + ": " + line);
	    		write(line);
	    		return;
	    	}
	    	// Locks are taken in the order conferences, then the connections list, the same order
	    	// used by disconnect() and the CONNECTED handler.
	    	synchronized (conferences)
	    	{
				// Null until the CONNECTED handler sets it, so a panel can't broadcast before
				// joining.
				if (conference == null)
		        {
					logger.log(Level.WARNING, "Conference is null!");
					return;
		        }

				ArrayList<Connection> connections = conference.connections();
				if (connections == null)
				{
					logger.log(Level.WARNING, "Client hasn't sent CONNECTED message yet!");
					return;
				}
				// A failed write calls disconnected() on the receiving connection, which removes
				// it from acceptedConnections but not from this list, so the iteration goes on;
				// its disconnect() waits for the conferences lock held here.
				synchronized(connections)
				{
				    Iterator<Connection> iterator = connections.iterator();
				    while (iterator.hasNext())
				    {
				    	Connection c = iterator.next();
			            // Don't send this to self
			            if (!c.equals(connection))
			        	{
			            	logger.log(Level.INFO, "Sending to " + c + ": " + line);
			            	c.write(line);
			        	}
				    }
		        }
			}
	    }	    

        /**
         * Formats address:port for logs, or a marker once closeSocket has cleared the socket.
         */
        private String getSocketAddress(Socket socket)
        {
    	    String s = null;
    	    if (socket == null)
    	    {
    	    	s = "socket is null";
    	    }
    	    else
    	    {
    	    	s = socket.getInetAddress().toString();
    	    	s += ":" + socket.getPort();
    	    }
    	    return s;
        }
        
        /**
         * Format address:port:callId:conferenceId:connected:Client Version x:os, used in logs and
         * in the info report.
         */
        public String toString()
        {
    	    String s = getSocketAddress(socket);
    	    String c = null;
    	    if (conference == null)
    	    {
    	    	c = "conference is null";
    	    }
    	    else
    	    {
    	    	c = conference.conferenceId;
    	    }
    	    String os = osName;
    	    if (os == null)
    	    {
    	    	os = "Unknown client OS";
    	    }
    	    s += ":" + callId + ":" + c + ":" + connected +
    	    	":Client Version " + clientVersion + ":" + os;
            return s;
        }
    }
    
    // This object is updated when any client sends CONFIGURATION_INFO,
    // so later requests can be answered with it
	private ConfigurationInfo configurationInfo;
	/**
	 * Fields of the latest CONFIGURATION_INFO message, which are replayed to
	 * CONFIGURATION_INFO_REQUEST senders.
	 */
	class ConfigurationInfo
	{
		public String mainId;
		public String guestId;
		public boolean autoAir;
		public boolean autoHold;
		public boolean allowTalkback;
		public boolean allowTalkbackToDJ;
		public boolean allowTalkbackToHQ;
		public boolean allowTalkbackToLQ;
		public boolean autoConference;
		
		public ConfigurationInfo(String mainId, String guestId,
				boolean autoAir, boolean autoHold,
				boolean allowTalkback, boolean allowTalkbackToDJ,
				boolean allowTalkbackToHQ, boolean allowTalkbackToLQ,
				boolean autoConference)
		{
			this.mainId = mainId;
			this.guestId = guestId;
        	this.autoAir = autoAir;
        	this.autoHold = autoHold;
			this.allowTalkback = allowTalkback;
			this.allowTalkbackToDJ = allowTalkbackToDJ;
			this.allowTalkbackToHQ = allowTalkbackToHQ;
			this.allowTalkbackToLQ = allowTalkbackToLQ;
			this.autoConference = autoConference;
		}
		
	}
}
