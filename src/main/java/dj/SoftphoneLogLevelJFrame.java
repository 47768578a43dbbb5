/*
 * Offers softphone log levels 1 to 16, preselecting the stored preference or, when that is not
 * positive, Args.softphoneLogLevel; OK stores the choice in Args and the preference, passes it to
 * the MixManager and closes the window.
 */
package dj;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * Tools > Softphone Log Level: applies the level to the softphone and keeps it as the softphone
 * log level preference.
 */
public class SoftphoneLogLevelJFrame extends JFrame {

    public SoftphoneLogLevelJFrame(final MixManager mixManager) {
	super("Softphone Log Level");
	final JComboBox levelComboBox = new JComboBox();
	// The items are Integer objects, so the int passed to setSelectedItem autoboxes and matches by
	// equals; with a preference of 0 and Args.softphoneLogLevel 5, item 5 is selected.
	for (int i = 1; i <= 16; i++) {
	    levelComboBox.addItem(i);
	}
	int level = ConfigurationDialog.getSoftphoneLogLevel();
	levelComboBox.setSelectedItem(level > 0 ? level : Args.softphoneLogLevel);
	JButton ok = new JButton("OK");
	ok.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		int level = (Integer) levelComboBox.getSelectedItem();
		DJJFrame.log("Softphone log level " + level);
		// Updating Args matters because SoftphoneControlImpl.start reads Args.softphoneLogLevel
		// when it launches a new softphone process.
		Args.softphoneLogLevel = level;
		ConfigurationDialog.setSoftphoneLogLevel(level);
		mixManager.setSoftphoneLogLevel(level);
		dispose();
	    }
	});
	getContentPane().setLayout(new FlowLayout());
	getContentPane().add(new JLabel("Log level"));
	getContentPane().add(levelComboBox);
	getContentPane().add(ok);
	getRootPane().setDefaultButton(ok);
	pack();
	setLocationRelativeTo(null);
	setVisible(true);
    }
}
