/*
 * Collects a free-text problem description; Send writes it as one line to the client log, clears
 * the box and shows where the log file is.
 */
package dj;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Help > Report Problem: the user's description goes into the client log (and through it to the
 * voice bridge's log as a comment).
 */
public class ReportProblemJFrame extends JFrame {

    public ReportProblemJFrame() {
	super("Report Problem");
	final JTextArea problemTextArea = new JTextArea(8, 40);
	problemTextArea.setLineWrap(true);
	final JLabel statusLabel = new JLabel("Describe the problem, then press Send.");
	JButton send = new JButton("Send");
	send.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		String text = problemTextArea.getText().trim();
		// Empty or whitespace-only text sends nothing and leaves the status label as it was.
		if (text.length() == 0) {
		    return;
		}
		// Newlines become spaces so the report stays on one log line: "no audio\nafter restart" is
		// logged as "no audio after restart".
		DJJFrame.log("PROBLEM REPORT: " + text.replaceAll("[\n]", " "));
		statusLabel.setText("Sent.  The log is in " + BackboneTalk.getLogPath());
		problemTextArea.setText("");
	    }
	});
	JPanel south = new JPanel(new BorderLayout());
	south.add(statusLabel, BorderLayout.CENTER);
	south.add(send, BorderLayout.EAST);
	getContentPane().add(new JScrollPane(problemTextArea), BorderLayout.CENTER);
	getContentPane().add(south, BorderLayout.SOUTH);
	pack();
	setLocationRelativeTo(null);
	setVisible(true);
    }
}
