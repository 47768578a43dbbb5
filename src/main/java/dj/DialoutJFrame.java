/*
 * A dial-out window tied to one caller panel. It fills a number box from the stored outgoing and
 * incoming lists, places a call through the MixManager, and hands the line back to the panel when
 * the user cancels or the call cannot go ahead. call gives the panel a fresh call id, registers a
 * CallStatusListener that acts only on that id, then asks the mix manager to place the call. A
 * placed call is logged and moves its number to the front of the outgoing list. The static window
 * list lets any change to the stored lists refill every window's box on the Swing thread.
 */
package dj;

import com.sun.voip.client.connector.CallStatus;
import com.sun.voip.client.connector.CallStatusListener;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Dial out from one caller line: a number typed or picked from Contacts or the Call Log. The
 * numbers dialled and the numbers that called in are kept in the preferences.
 */
public class DialoutJFrame extends JFrame {

    /** Every dial-out window, so clearPhoneNumbers empties them all. */
    private static final ArrayList<DialoutJFrame> dialoutJFrames = new ArrayList<DialoutJFrame>();

    private final MixManager mixManager;
    private final CallerPanel callerPanel;
    private final JComboBox phoneComboBox = new JComboBox();
    /**
     * Set by call just before the window hides and cleared by makeVisible; while true, hiding the
     * window leaves the line to the call's status handling instead of calling callerPanel.done.
     */
    private boolean calling;

    private static void log(String message) {
	DJJFrame.log(Level.INFO, "Dialout: " + message);
    }

    public DialoutJFrame(DJJFrame dJJFrame, MixManager mixManager, CallerPanel callerPanel) {
	super("Dial Out");
	this.mixManager = mixManager;
	this.callerPanel = callerPanel;
	phoneComboBox.setEditable(true);
	// The prototype only sizes the box's width; it is never added as an item.
	phoneComboBox.setPrototypeDisplayValue("(555) 555-5555 extra");
	fillPhoneComboBox();

	JButton callButton = new JButton("Call");
	callButton.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		// Reads the editor rather than the selection, so a number typed but not yet committed is
		// used; blank or whitespace-only text does nothing.
		Object number = phoneComboBox.getEditor().getItem();
		if (number != null && number.toString().trim().length() > 0) {
		    call(null, number.toString().trim());
		}
	    }
	});
	JButton contactsButton = new JButton("Contacts");
	contactsButton.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		DJJFrame.getPhoneBookDialog().open(DialoutJFrame.this);
	    }
	});
	JButton callLogButton = new JButton("Call Log");
	callLogButton.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		DJJFrame.getCallLogDialog().open(DialoutJFrame.this);
	    }
	});
	JButton cancelButton = new JButton("Cancel");
	cancelButton.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		cancel();
	    }
	});
	getContentPane().setLayout(new FlowLayout());
	getContentPane().add(new JLabel("Number"));
	getContentPane().add(phoneComboBox);
	getContentPane().add(callButton);
	getContentPane().add(contactsButton);
	getContentPane().add(callLogButton);
	getContentPane().add(cancelButton);
	getRootPane().setDefaultButton(callButton);
	// Together with the window listener, this routes the close box through cancel, so closing
	// frees the line just as Cancel does.
	setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
	addWindowListener(new WindowAdapter() {
	    public void windowClosing(WindowEvent e) {
		cancel();
	    }
	});
	pack();
	synchronized (dialoutJFrames) {
	    dialoutJFrames.add(this);
	}
    }

    /** Dial pressed on an idle line. */
    public void makeVisible() {
	// A second Dial while the window is up just raises it, keeping the typed text and the calling
	// flag.
	if (isVisible()) {
	    toFront();
	    return;
	}
	calling = false;
	setLocationRelativeTo(callerPanel);
	setVisible(true);
	if (Args.showPhoneBook && DJJFrame.getPhoneBookDialog() != null) {
	    DJJFrame.getPhoneBookDialog().open(this);
	}
    }

    /** Closing or cancelling gives the line back. */
    private void cancel() {
	setVisible(false);
	// Once call has run, calling is true and the line is freed instead by the status listener or
	// by the failure path in call.
	if (!calling) {
	    callerPanel.done();
	}
    }

    private static String[] split(String numbers) {
	// "555,666" gives two entries, and null or "" gives none; String.split also drops trailing
	// empty strings, so "555," gives one.
	return numbers == null || numbers.length() == 0 ? new String[0] : numbers.split(",");
    }

    /**
     * Outgoing numbers come first, then the incoming ones not already shown, so a number in both
     * lists appears once, in its outgoing place.
     */
    private void fillPhoneComboBox() {
	phoneComboBox.removeAllItems();
	for (String number : split(ConfigurationDialog.getOutgoingPhoneNumbers())) {
	    phoneComboBox.addItem(number);
	}
	for (String number : split(ConfigurationDialog.getIncomingPhoneNumbers())) {
	    if (!contains(number)) {
		phoneComboBox.addItem(number);
	    }
	}
    }

    private boolean contains(String number) {
	for (int i = 0; i < phoneComboBox.getItemCount(); i++) {
	    if (phoneComboBox.getItemAt(i).equals(number)) {
		return true;
	    }
	}
	return false;
    }

    /** Keeps number first in the incoming or the outgoing list, and in every open box. */
    public void updatePhoneComboBox(String number, boolean incoming) {
	if (number == null || number.length() == 0) {
	    return;
	}
	// Example: stored "B,A,C" with number "A" yields kept "A,B,C"; any copies of the number are
	// dropped, and the list is not shortened otherwise.
	String numbers = incoming ? ConfigurationDialog.getIncomingPhoneNumbers()
	    : ConfigurationDialog.getOutgoingPhoneNumbers();
	String kept = number;
	for (String n : split(numbers)) {
	    if (!n.equals(number)) {
		kept += "," + n;
	    }
	}
	if (incoming) {
	    ConfigurationDialog.setIncomingPhoneNumbers(kept);
	} else {
	    ConfigurationDialog.setOutgoingPhoneNumbers(kept);
	}
	refreshAll();
    }

    private static void refreshAll() {
	// Deferred to the Swing event thread so the boxes are only changed there, whichever thread
	// updated the stored lists.
	SwingUtilities.invokeLater(new Runnable() {
	    public void run() {
		synchronized (dialoutJFrames) {
		    for (DialoutJFrame d : dialoutJFrames) {
			d.fillPhoneComboBox();
		    }
		}
	    }
	});
    }

    /** Tools > Clear Phone Numbers. */
    public static void clearPhoneNumbers() {
	ConfigurationDialog.setIncomingPhoneNumbers("");
	ConfigurationDialog.setOutgoingPhoneNumbers("");
	refreshAll();
    }

    /** Places the call on this line; name may be null for a typed number. */
    public void call(String name, final String number) {
	// The id is taken first so that the panel, the listener and placeCall all share it.
	final String callId = mixManager.getNextCallId();
	PhoneBookEntry found = DJJFrame.getPhoneBookDialog() == null ? null
	    : DJJFrame.getPhoneBookDialog().findPhoneBookEntry(number);
	// A blank or missing name takes the phone book entry's name, or "Unknown" when the number is
	// not in the phone book.
	if (name == null || name.trim().length() == 0) {
	    name = found != null ? found.name : "Unknown";
	}
	// This entry is what the panel receives when the call is answered: the phone book's entry when
	// found, otherwise one built from the name and number.
	final PhoneBookEntry entry = found != null ? (PhoneBookEntry) found.clone()
	    : new PhoneBookEntry(name.trim(), number);
	log("Calling " + name + " at " + number + " as " + callId);
	// Set before hiding so that a later Cancel or close of this window cannot free the line the
	// call now holds.
	calling = true;
	setVisible(false);
	// The panel gets the id before the call, so the 299 handler's comparison with
	// callerPanel.getCallId() matches this call.
	callerPanel.setCallId(callId);
	callerPanel.sendDialMessage();

	CallStatusListener listener = new CallStatusListener() {
	    public void callStatusChanged(CallStatus status) {
		// The listener may receive statuses for other calls; only those carrying this call's id
		// are acted on.
		if (!callId.equals(status.getCallId())) {
		    return;
		}
		// Code 200 goes to established and keeps the listener registered; code 299 removes it and
		// frees the line, but only if the panel still holds this id, so a line since reused for
		// another call is left alone.
		if (status.getCode() == 200) {
		    established(callId, entry);
		} else if (status.getCode() == 299) {
		    removeListener(this);
		    SwingUtilities.invokeLater(new Runnable() {
			public void run() {
			    if (callId.equals(callerPanel.getCallId())) {
				callerPanel.done();
			    }
			}
		    });
		}
	    }
	};
	try {
	    // The listener is added before placeCall so that no status for the new call can arrive
	    // unobserved.
	    mixManager.addCallStatusListener(listener);
	    mixManager.placeCall(callId, number, name.trim());
	} catch (IOException e) {
	    log("Unable to place call to " + number + ": " + e.getMessage());
	    removeListener(listener);
	    callerPanel.done();
	    return;
	}
	DJJFrame.getCallLogDialog().newCallLogEntry(new PhoneBookEntry(name.trim() + " (Outgoing)",
	    number));
	updatePhoneComboBox(number, false);
    }

    /**
     * A failure to remove the listener is only logged.
     */
    private void removeListener(CallStatusListener listener) {
	try {
	    mixManager.removeCallStatusListener(listener);
	} catch (IOException e) {
	    log("Unable to remove call status listener: " + e.getMessage());
	}
    }

    /** The dialled party answered: the dialling line now holds the call. */
    private void established(final String callId, final PhoneBookEntry entry) {
	// Runs on the Swing thread. Only a line still dialling moves on, SCREENER_DIAL to SCREEN and
	// STUDIO_DIAL to STUDIO; in any other state nothing changes and no caller info is sent.
	SwingUtilities.invokeLater(new Runnable() {
	    public void run() {
		CallerPanel.State state = callerPanel.getState();
		if (state.equals(CallerPanel.State.SCREENER_DIAL)) {
		    callerPanel.setState(CallerPanel.State.SCREEN);
		} else if (state.equals(CallerPanel.State.STUDIO_DIAL)) {
		    callerPanel.setState(CallerPanel.State.STUDIO);
		} else {
		    return;
		}
		callerPanel.setAndSendCallerInfo(callId, Args.mainId, entry);
	    }
	});
    }
}
