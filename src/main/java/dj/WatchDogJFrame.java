/*
 * A ten-second Swing timer runs check, which opens this window with a 60-second countdown once
 * isIdleTooLong holds; reaching zero shuts the client down. Keep Running stops the countdown,
 * resets DJJFrame's last-call-ended time and hides the window. Idle time is measured from the
 * later of this window's creation and the last call end, so a fresh start is not judged idle from
 * an older timestamp. A non-null countdown marks a warning in progress.
 */
package dj;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.Timer;

/**
 * The idle watchdog: when Args.autoShutdownTimeout (minutes) is set and no call has ended for
 * that long, it warns in this window and shuts the client down unless the user keeps it running.
 */
public class WatchDogJFrame extends JFrame {

    static final int WARNING_SECONDS = 60;
    private static final int CHECK_MILLISECONDS = 10 * 1000;

    private final DJJFrame dJJFrame;
    private final JLabel label = new JLabel("", SwingConstants.CENTER);
    private int secondsLeft;
    private Timer countdown;
    private final long startTime = System.currentTimeMillis();

    public WatchDogJFrame(final DJJFrame dJJFrame) {
	super("Backbone Talk idle");
	this.dJJFrame = dJJFrame;
	label.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
	JButton keep = new JButton("Keep Running");
	keep.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		keepRunning();
	    }
	});
	JPanel buttons = new JPanel();
	buttons.add(keep);
	getContentPane().add(label, BorderLayout.CENTER);
	getContentPane().add(buttons, BorderLayout.SOUTH);
	setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
	// This check timer is not kept in a field, and it keeps firing for the life of the window,
	// whether or not a warning is showing.
	new Timer(CHECK_MILLISECONDS, new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		check();
	    }
	}).start();
    }

    /** True when a timeout is set and nothing has ended since timeLastCallEnded for that long. */
    static boolean isIdleTooLong(long timeLastCallEnded, int timeoutMinutes, long now) {
	// The 60L makes the product a long, so large timeouts do not overflow an int; 30 minutes gives
	// 1,800,000 ms, and idleness counts from exactly that mark. A timeout of zero or less disables
	// the watchdog.
	return timeoutMinutes > 0 && now - timeLastCallEnded >= timeoutMinutes * 60L * 1000;
    }

    private void check() {
	// While a countdown runs, checks return at once, so the warning is not restarted every ten
	// seconds.
	if (countdown != null || !isIdleTooLong(Math.max(startTime, dJJFrame.getTimeLastCallEnded()),
		Args.autoShutdownTimeout, System.currentTimeMillis())) {
	    return;
	}
	DJJFrame.log("Idle for " + Args.autoShutdownTimeout + " minutes, warning before shutdown");
	secondsLeft = WARNING_SECONDS;
	update();
	pack();
	setLocationRelativeTo(null);
	setVisible(true);
	countdown = new Timer(1000, new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		// Pre-decrement: from 60, the sixtieth one-second tick reaches 0 and shuts the client
		// down.
		if (--secondsLeft <= 0) {
		    countdown.stop();
		    DJJFrame.log("Idle auto shutdown");
		    dJJFrame.shutdown();
		}
		update();
	    }
	});
	countdown.start();
    }

    private void keepRunning() {
	if (countdown != null) {
	    countdown.stop();
	    countdown = null;
	}
	// The reset last-call time, together with startTime, is what the next check measures idleness
	// from.
	dJJFrame.resetTimeLastCallEnded();
	setVisible(false);
    }

    private void update() {
	label.setText("<html>No call has ended for " + Args.autoShutdownTimeout
	    + " minutes.<br>Backbone Talk shuts down in " + secondsLeft + " seconds.</html>");
    }
}
