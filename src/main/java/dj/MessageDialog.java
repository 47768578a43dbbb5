package dj;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Shows a (multi-line) message. The blocking form returns only when the user closes it, so a
 * caller can exit right after it; the other one returns at once and goes with its owner.
 */
public class MessageDialog extends JDialog {

    public MessageDialog(JFrame owner, String message) {
	this(owner, message, true);
    }

    public MessageDialog(JFrame owner, String message, boolean modal) {
	super(owner, "Backbone Talk", modal);
	DJJFrame.log("Message: " + message);
	JTextArea text = new JTextArea(message);
	text.setEditable(false);
	text.setLineWrap(true);
	text.setWrapStyleWord(true);
	text.setColumns(40);
	text.setRows(Math.min(12, Math.max(3, message.split("\n").length + 1)));
	JButton ok = new JButton("OK");
	ok.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		dispose();
	    }
	});
	JPanel buttons = new JPanel();
	buttons.add(ok);
	getContentPane().add(new JScrollPane(text), BorderLayout.CENTER);
	getContentPane().add(buttons, BorderLayout.SOUTH);
	getRootPane().setDefaultButton(ok);
	setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	pack();
	setLocationRelativeTo(owner);
	setVisible(true);
    }
}
