/*
 * Asks for confirmation and, if OK is chosen, sends the echo server its shutdown-all command over
 * a short TCP connection; a failure is logged and shown. The frame is not made visible here and
 * only serves as the parent of the option dialogs.
 */
package dj;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Tools > Restart Server: after confirmation, tells the echo server to shut every client down
 * (SHUTDOWNALL), which frees its sockets for the restart.
 */
public class RestartServerJFrame extends JFrame {

    public RestartServerJFrame() {
	super("Restart Server");
	int answer = JOptionPane.showConfirmDialog(this,
	    "Restart the echo server?  Every connected client shuts down.",
	    "Restart Server", JOptionPane.OK_CANCEL_OPTION);
	if (answer != JOptionPane.OK_OPTION) {
	    return;
	}
	try {
	    sendShutdownAll();
	} catch (IOException e) {
	    DJJFrame.log("Unable to restart the echo server: " + e.getMessage());
	    JOptionPane.showMessageDialog(this, "Unable to reach the echo server: " + e.getMessage());
	}
    }

    /**
     * The connection waits at most 5000 ms; the password line goes first when one is configured,
     * then the command, each ending in a newline, and the finally block closes the socket even
     * when a write fails.
     */
    static void sendShutdownAll() throws IOException {
	Socket socket = new Socket();
	try {
	    socket.connect(new InetSocketAddress(Args.echoServerIP, Args.echoServerPort), 5000);
	    OutputStream out = socket.getOutputStream();
	    if (Args.echoServerPassword != null) {
		out.write((Args.echoServerPassword + "\n").getBytes());
	    }
	    out.write("SHUTDOWNALL\n".getBytes());
	    out.flush();
	    DJJFrame.log("Sent SHUTDOWNALL to the echo server");
	} finally {
	    socket.close();
	}
    }
}
