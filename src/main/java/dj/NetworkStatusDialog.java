/*
 * Opening the dialog starts the bridge's performance monitor and a three-second Swing timer that
 * sends the bridge a sendNetworkInfo request. This class only sends the requests; the text area
 * changes only when setNetworkStatus is called. stop undoes both the timer and the monitor and
 * disposes the dialog, and closing the window calls stop.
 */
package dj;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.Timer;

/**
 * Net Status: the bridge's network figures for the show's calls. While it is open the softphone's
 * performance monitor runs and the bridge is asked for the figures every few seconds.
 */
public class NetworkStatusDialog extends JDialog {

    private static final int REFRESH_MILLISECONDS = 3000;

    private final MixManager mixManager;
    private final JTextArea statusTextArea = new JTextArea(8, 40);
    private final Timer refresh;
    private boolean stopped;

    public NetworkStatusDialog(MixManager mixManager) {
	setTitle("Network Status");
	this.mixManager = mixManager;
	statusTextArea.setEditable(false);
	statusTextArea.setText("Waiting for the voice bridge...");
	getContentPane().add(new JScrollPane(statusTextArea), BorderLayout.CENTER);
	pack();
	try {
	    // The monitor starts at construction, so every dialog needs stop to turn it off again; a
	    // failure here is only logged, and the timer still starts.
	    mixManager.getBridgeConnector().startPerfMonitor(true);
	} catch (IOException e) {
	    DJJFrame.log("Unable to start the performance monitor: " + e.getMessage());
	}
	refresh = new Timer(REFRESH_MILLISECONDS, new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		try {
		    NetworkStatusDialog.this.mixManager.getBridgeConnector().sendMessage("sendNetworkInfo");
		} catch (IOException ex) {
		    // A failed request clears the shown figures instead of leaving stale ones.
		    setNetworkStatus(null);
		}
	    }
	});
	refresh.start();
	addWindowListener(new WindowAdapter() {
	    public void windowClosing(WindowEvent e) {
		stop();
	    }
	});
    }

    /** One line a call; null clears. */
    public void setNetworkStatus(String status) {
	statusTextArea.setText(status == null ? "" : status);
    }

    public void stop() {
	// The guard makes stop run once, so a close after an explicit stop does not stop the monitor
	// and dispose a second time.
	if (stopped) {
	    return;
	}
	stopped = true;
	refresh.stop();
	try {
	    mixManager.getBridgeConnector().startPerfMonitor(false);
	} catch (IOException e) {
	    DJJFrame.log("Unable to stop the performance monitor: " + e.getMessage());
	}
	dispose();
    }
}
