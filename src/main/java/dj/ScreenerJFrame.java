/*
 * Shows a small window for entering a caller's name, location, topic and blacklist flag, with
 * buttons to hold, air or cancel. The window is placed next to the main frame and filled in from a
 * CallerPanel. Save & Hold and Air both send the edited details back through
 * callerPanel.setAndSendCallerInfo, then change the panel's state. Cancel changes state without
 * saving. Every button hides the window rather than disposing of it. Log lines are tagged with the
 * role given at construction and sent both to this class's logger and to DJJFrame.log.
 */
package dj;

import java.awt.Point;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;

public class ScreenerJFrame extends JFrame {

    private static final Logger logger = Logger.getLogger(ScreenerJFrame.class.getName());
    /**
     * Read only in the constructor, to place this window beside the main frame.
     */
    private DJJFrame dJJFrame;
    /**
     * Source of the initial field values and target of the saved details and state changes; the
     * handlers assume it is non-null.
     */
    private CallerPanel callerPanel;
    /**
     * Picks the "Screener" or "DJ" suffix added to every log message.
     */
    private boolean isScreener;
    private String callId;

    private void log(String msg) {
        log(Level.INFO, msg);
    }

    /**
     * Appends the role, for example "Action: ScreenerDialog air Screener", then writes the message
     * to both logs.
     */
    private void log(Level lvl, String msg) {
        msg += " " + (isScreener ? "Screener" : "DJ");
        logger.log(lvl, msg);
        DJJFrame.log(msg);
    }

    /**
     * Creates new form ScreenerDialog
     */
    public ScreenerJFrame() {
        // Leaves callerPanel null; main uses it to show only the layout.
        initComponents();
    }

    /**
     * Creates new form ScreenerDialog
     */
    public ScreenerJFrame(DJJFrame dJJFrame, CallerPanel callerPanel, boolean isScreener) {
        // Fields are set before initComponents so they are ready before any listener can fire.
        this.dJJFrame = dJJFrame;
        this.callerPanel = callerPanel;
        this.isScreener = isScreener;
        initComponents();
        Point location = dJJFrame.getLocation();
        // Places the left edge against the main frame's right edge at the same height; a main
        // frame at (100, 50) with width 400 puts this window at (500, 50).
        setLocation((int) (location.getX() + dJJFrame.getWidth()), (int) location.getY());
        // Makes Enter trigger Save & Hold.
        getRootPane().setDefaultButton(saveHoldButton);
        setTitle("Incoming Call");
        String s = callerPanel.getCallerName();
        // A name that contains "Unknown" is left out, so the name field starts empty instead of
        // showing a placeholder.
        if (s != null && s.indexOf("Unknown") == -1) {
            nameTextField.setText(callerPanel.getCallerName());
        }
        locationTextField.setText(callerPanel.getCallerLocation());
        topicTextField.setText(callerPanel.getCallerTopic());
        blackListCheckBox.setSelected(callerPanel.getCallerBlackListed());
        // The constructor shows the window itself, so callers only need to create it.
        setVisible(true);
    }

    /**
     * Builds the widgets, wires each one to its handler method and lays them out in rows: name,
     * location, topic, the two checkboxes and the three buttons.
     */
    private void initComponents() {

        jLabel2 = new javax.swing.JLabel();
        jLabel3 = new javax.swing.JLabel();
        jLabel4 = new javax.swing.JLabel();
        nameTextField = new javax.swing.JTextField();
        locationTextField = new javax.swing.JTextField();
        saveHoldButton = new javax.swing.JButton();
        topicTextField = new javax.swing.JTextField();
        cancelButton = new javax.swing.JButton();
        blackListCheckBox = new javax.swing.JCheckBox();
        blacklistHangupCheckBox = new javax.swing.JCheckBox();
        airButton = new javax.swing.JButton();

        // The title-bar close button does nothing, so the window can only be closed with Cancel,
        // Save & Hold or Air, and each of them settles the caller's state.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("New Call");
        // The icon is loaded from the classpath and is expected at /dj/Backbone-Talk-Icon.png.
        setIconImage(new javax.swing.ImageIcon(getClass().getResource("/dj/Backbone-Talk-Icon.png")).getImage());

        jLabel2.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        jLabel2.setText("Name:");

        jLabel3.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        jLabel3.setText("Location:");

        jLabel4.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        jLabel4.setText("Topic:");

        nameTextField.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                nameTextFieldKeyReleased(evt);
            }
        });

        locationTextField.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                locationTextFieldKeyReleased(evt);
            }
        });

        saveHoldButton.setText("Save & Hold");
        saveHoldButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                saveHoldButtonActionPerformed(evt);
            }
        });

        topicTextField.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                topicTextFieldKeyReleased(evt);
            }
        });

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        blackListCheckBox.setText("BlackList -->");
        blackListCheckBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                blackListCheckBoxActionPerformed(evt);
            }
        });

        blacklistHangupCheckBox.setText("Drop");
        blacklistHangupCheckBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                blacklistHangupCheckBoxActionPerformed(evt);
            }
        });

        airButton.setText("Air");
        airButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                airButtonActionPerformed(evt);
            }
        });

        // Uses the GroupLayout from the org.jdesktop.layout package rather than
        // javax.swing.GroupLayout; the horizontal and vertical groups must both list every
        // component.
        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(layout.createSequentialGroup()
                        .addContainerGap()
                        .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
                                .add(jLabel2, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                                .add(nameTextField))
                            .add(layout.createSequentialGroup()
                                .add(jLabel3, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                                .add(locationTextField))))
                    .add(layout.createSequentialGroup()
                        .add(18, 18, 18)
                        .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
                            .add(jLabel4, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 94, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                            .add(cancelButton, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 77, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(topicTextField)
                            .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
                                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
                                    .add(org.jdesktop.layout.GroupLayout.LEADING, layout.createSequentialGroup()
                                        .add(28, 28, 28)
                                        .add(airButton, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                    .add(blackListCheckBox, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                                    .add(org.jdesktop.layout.GroupLayout.TRAILING, blacklistHangupCheckBox, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 115, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                                    .add(org.jdesktop.layout.GroupLayout.TRAILING, saveHoldButton))))))
                .addContainerGap())
        );
        // The rows are spaced 35, 18, 18, 27 and 27 pixels from the top, and the label of each row
        // sits on the same baseline as its field.
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .add(35, 35, 35)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(nameTextField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 27, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(jLabel2))
                .add(18, 18, 18)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(jLabel3)
                    .add(locationTextField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .add(18, 18, 18)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(topicTextField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(jLabel4))
                .add(27, 27, 27)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(blackListCheckBox)
                    .add(blacklistHangupCheckBox))
                .add(27, 27, 27)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(cancelButton)
                    .add(saveHoldButton)
                    .add(airButton))
                .addContainerGap())
        );
        // Sizes the window to the layout's preferred size before the constructor moves and shows
        // it.
        pack();
    }

    /**
     * Saves first, then moves the caller to hold only if the panel reports the caller is being
     * screened; otherwise the state is left alone.
     */
    private void saveHoldButtonActionPerformed(java.awt.event.ActionEvent evt) {
        log("Action: ScreenerDialog save hold button");
        saveCallerInfo();
        if (callerPanel.isBeingScreened()) {
            callerPanel.setState(CallerPanel.State.ON_HOLD);
        }
    }

    /**
     * The phone number is taken from the caller panel rather than from a field, so the user can't
     * edit it.
     */
    private void saveCallerInfo() {
        String name = nameTextField.getText();
        callerPanel.setAndSendCallerInfo(new PhoneBookEntry(name, locationTextField.getText(), topicTextField.getText(), blackListCheckBox.isSelected(), callerPanel.getCallerPhoneNumber()));
        setVisible(false);
    }

    private void locationTextFieldKeyReleased(java.awt.event.KeyEvent evt) {
        // TODO maybe process location field change?
    }

    private void nameTextFieldKeyReleased(java.awt.event.KeyEvent evt) {
        // TODO maybe process name field change?
    }

    private void topicTextFieldKeyReleased(java.awt.event.KeyEvent evt) {
        // TODO maybe process topic field change?
    }

    /**
     * Discards any edits and returns an active caller to hold; an idle panel keeps its state.
     */
    private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {
        log("Action: ScreenerDialog cancel");
        if (!callerPanel.isIdle()) {
            callerPanel.setState(CallerPanel.State.ON_HOLD);
        }
        setVisible(false);
    }

    /**
     * Only logs the checkbox state; the Drop box has no other effect here.
     */
    private void blacklistHangupCheckBoxActionPerformed(java.awt.event.ActionEvent evt) {
        // TODO process black list hangup check box here
        log("Action: ScreenerDialog blacklist " + blacklistHangupCheckBox.isSelected());
    }

    /**
     * The blacklist state is read from the checkbox when saving, so nothing needs to happen on
     * each click.
     */
    private void blackListCheckBoxActionPerformed(java.awt.event.ActionEvent evt) {
        // TODO process black list check box here
    }

    /**
     * Unlike Save & Hold, Air sets the AIR state whatever the panel's current state is.
     */
    private void airButtonActionPerformed(java.awt.event.ActionEvent evt) {
        log("Action: ScreenerDialog air");
        saveCallerInfo();
        callerPanel.setState(CallerPanel.State.AIR);
    }

    /**
     * Shows an unconnected window on the Swing event thread for checking the layout; with no
     * caller panel the buttons have nothing to act on.
     */
    public static void main(String args[]) {
        java.awt.EventQueue.invokeLater(new Runnable() {

            public void run() {
                new ScreenerJFrame().setVisible(true);
            }
        });
    }
    /**
     * Component fields are all assigned in initComponents and read by the handlers and the
     * constructor.
     */
    private javax.swing.JButton airButton;
    private javax.swing.JCheckBox blackListCheckBox;
    private javax.swing.JCheckBox blacklistHangupCheckBox;
    private javax.swing.JButton cancelButton;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JTextField locationTextField;
    private javax.swing.JTextField nameTextField;
    private javax.swing.JButton saveHoldButton;
    private javax.swing.JTextField topicTextField;
}
