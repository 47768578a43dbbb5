/*
 * Counts down before calling DJJFrame's shutdown: 10 seconds for a duplicate Talent or Screener,
 * or the caller's delay for a remote request. A one-second Swing timer decrements secondsLeft and
 * rewrites the label; reaching zero, or pressing OK, calls shutdown. Because the close box does
 * nothing, the window stays up until shutdown.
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
 * Shuts this instance down through DJJFrame.shutdown(), after a countdown or when the user
 * presses OK: either another Talent / Screener already runs for the show, or a remote shutdown
 * was requested.
 */
public class ShutdownJFrame extends JFrame {

    private static final int DUPLICATE_DELAY_SECONDS = 10;

    private final JLabel label = new JLabel("", SwingConstants.CENTER);
    private final String message;
    private int secondsLeft;

    /** Another instance with the same role runs for this show. */
    public ShutdownJFrame(boolean isScreener) {
	this("Another " + role(isScreener) + " is already running for this show.",
	    isScreener, DUPLICATE_DELAY_SECONDS);
    }

    /** A remote shutdown, after delaySeconds. */
    public ShutdownJFrame(boolean isScreener, int delaySeconds) {
	this("A remote shutdown was requested.", isScreener, delaySeconds);
    }

    private ShutdownJFrame(String reason, boolean isScreener, int delaySeconds) {
	super("Backbone Talk");
	// The fixed part of the HTML label; update appends the seconds, e.g. "A remote shutdown was
	// requested.<br>This Talent shuts down in 5 seconds."
	message = reason + "<br>This " + role(isScreener) + " shuts down in ";
	// A negative delay counts as 0.
	secondsLeft = Math.max(0, delaySeconds);
	DJJFrame.log("Shutdown: " + reason + " delay " + secondsLeft);
	// With a zero delay, shutdown is called at once, and construction then continues.
	if (secondsLeft == 0) {
	    DJJFrame.getInstance().shutdown();
	}
	label.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
	update();
	JButton ok = new JButton("OK");
	ok.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		DJJFrame.getInstance().shutdown();
	    }
	});
	JPanel buttons = new JPanel();
	buttons.add(ok);
	getContentPane().add(label, BorderLayout.CENTER);
	getContentPane().add(buttons, BorderLayout.SOUTH);
	setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
	pack();
	setLocationRelativeTo(null);
	setVisible(true);
	// The timer is created without a listener and given one afterwards so that the listener can
	// refer to the final timer variable to stop it.
	final Timer timer = new Timer(1000, null);
	timer.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		// Pre-decrement: starting from 10, the tenth tick reaches 0 and calls shutdown, about ten
		// seconds after the window appears.
		if (--secondsLeft <= 0) {
		    timer.stop();
		    DJJFrame.getInstance().shutdown();
		}
		update();
	    }
	});
	timer.start();
    }

    private static String role(boolean isScreener) {
	return isScreener ? "Screener" : "Talent";
    }

    private void update() {
	label.setText("<html>" + message + secondsLeft + " seconds.</html>");
    }
}
