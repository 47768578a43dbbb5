/*
 * Lets the user set the bridge's DTMF volume, duration and packet count with spinners; Apply
 * passes all three values to the MixManager and closes the window.
 */
package dj;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Tools > Set DTMF Parameters: the volume, duration and number of packets of the DTMF keys the
 * bridge sends.
 */
public class DtmfJFrame extends JFrame {

    public DtmfJFrame(final MixManager mixManager) {
	super("DTMF Parameters");
	// The spinners start at 10, 100 and 5, and are bounded to 0–100, 10–1000 in steps of 10, and
	// 1–50.
	final JSpinner volume = new JSpinner(new SpinnerNumberModel(10, 0, 100, 1));
	final JSpinner duration = new JSpinner(new SpinnerNumberModel(100, 10, 1000, 10));
	final JSpinner packets = new JSpinner(new SpinnerNumberModel(5, 1, 50, 1));
	JButton apply = new JButton("Apply");
	apply.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		// A SpinnerNumberModel built from int arguments holds Integer values, so these casts hold.
		mixManager.setDtmfVolume((Integer) volume.getValue());
		mixManager.setDtmfDuration((Integer) duration.getValue());
		mixManager.setDtmfPackets((Integer) packets.getValue());
		dispose();
	    }
	});
	// Four rows of two; the empty label fills the bottom-left cell so Apply sits under the
	// spinners.
	getContentPane().setLayout(new GridLayout(4, 2, 5, 5));
	getContentPane().add(new JLabel("Volume"));
	getContentPane().add(volume);
	getContentPane().add(new JLabel("Duration (ms)"));
	getContentPane().add(duration);
	getContentPane().add(new JLabel("Packets"));
	getContentPane().add(packets);
	getContentPane().add(new JLabel());
	getContentPane().add(apply);
	pack();
	setLocationRelativeTo(null);
    }
}
