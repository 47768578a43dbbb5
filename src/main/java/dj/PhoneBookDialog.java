/*
 * Shows a two-column contact list, names beside phone numbers, built from a phone-book string and
 * kept in step with an EchoConnection. The parsing constructor puts entries into phoneBookMap,
 * keyed by phone number, and fills two parallel list models sorted by name, so row i of one list
 * pairs with row i of the other. The Add and Delete actions change the map and lists locally
 * first, then send the change over the connection. The public add, remove and find methods do the
 * same local work without sending. Selecting a row in either list selects the same row in the
 * other and enables Call and Delete; open(DialoutJFrame) must run before Call, which hands the
 * selected name and number to that frame.
 */
package dj;

import java.awt.Point;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.LayoutStyle;

/**
 * This is the phone book dialog. The user can dial numbers from this dialog
 * or they can add phone book entries for frequently called numbers.
 * 
 */
public class PhoneBookDialog extends javax.swing.JDialog {

    final private static Logger logger = Logger.getLogger(DialoutJFrame.class.getName());

    /**
     * Name column model, filled pairwise with phoneNumberListModel so both hold the same number of
     * rows in the same name order.
     */
    private NameListModel nameListModel;
    private PhoneNumberListModel phoneNumberListModel;
    /**
     * Channel that the add, delete and update actions send their changes over; only the parsing
     * constructor sets it.
     */
    private EchoConnection echoConnection;


    /**
     * Logs at INFO through the two-argument form.
     */
    private void log(String s) {
        log(Level.INFO,s);
    }

    /**
     * Prefixes the message with the class name and forwards it to DJJFrame.log at the given level.
     */
    private void log(Level level, String s) {
        s = "PhoneBookDialog " + s;
        DJJFrame.log(level,s);
    }

    /** Creates new form PhoneBookDialog 
     */
    public PhoneBookDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        // This form builds and shows only the widgets; the list models, the connection and
        // dialoutJFrame stay null.
        initComponents();
        setVisible(true);
    }

    /**
     * Entries keyed by phone number, so a second entry with the same number replaces the first
     * here; addPhoneBookEntry rebuilds the lists from its values.
     */
    private HashMap<String, PhoneBookEntry> phoneBookMap = new HashMap<String, PhoneBookEntry> ();
    /**
     * Frame that Call hands the selected name and number to; open sets it.
     */
    private DialoutJFrame dialoutJFrame;

    /**
     * Expects the phone book in the second ';' segment of phoneInfo, after "PHONEBOOK:", as
     * comma-separated entries of five '+'-separated fields: name, location, topic, blacklist flag
     * and number.
     */
    public PhoneBookDialog(EchoConnection echoConnection, String phoneInfo) {
        this.echoConnection = echoConnection;
        initComponents();

        setTitle("Contacts");

        //add components to setup list
        nameListModel = new NameListModel();
        nameList.setModel(nameListModel);

        phoneNumberListModel = new PhoneNumberListModel();
        phoneNumberList.setModel(phoneNumberListModel);

        String tokens[] = phoneInfo.split(";");

        String pattern = "PHONEBOOK:";
        // tokens[1] exists only when text follows the first ';'; otherwise indexing it throws
        // ArrayIndexOutOfBoundsException.
        int ix = tokens[1].indexOf(pattern);
        // Stops with empty lists when the marker is absent or ends the segment, as in "PHONEBOOK:"
        // with nothing after it.
        if ( ix < 0 || ix + pattern.length() == tokens[1].length()) {
            log("No phone book available!");
            return;
        }

        String phoneEntries = tokens[1].substring(ix + pattern.length());
        tokens = phoneEntries.split(",");

        // A text of only commas, such as ",,", splits to an empty array because split drops
        // trailing empty strings.
        if ( tokens.length == 0 ) {
            log("No phoneBook available!");
            return;
        }

        ArrayList<PhoneBookEntry> phoneBookEntries = new ArrayList<PhoneBookEntry>();
        for ( int i = 0; i < tokens.length; ++ i ) {
            // '+' is a regex quantifier, so the class [+] splits on a literal plus;
            // "Alice+Home+Talk+false+555" gives five fields and an entry named Alice with number
            // 555.
            String fields[] = tokens[i].split("[+]");

            // Entries with any other field count are logged and skipped; "Alice+Home+Talk+false+"
            // has only four fields because split drops the trailing empty number.
            if ( fields.length != 5 ) {
                log("Invalid format:  " + tokens[i]);
            } else {
                // Only the exact lowercase "true" marks an entry blacklisted.
                PhoneBookEntry e = new PhoneBookEntry(
                        fields[0],
                        fields[1],
                        fields[2],
                        fields[3].equals("true"),
                        fields[4]);
                phoneBookEntries.add(e);
                // The key is the raw number field, untrimmed; a later entry with the same number
                // replaces the earlier one in the map, but both still reach the lists below.
                phoneBookMap.put(fields[4], e);
            }
        }

        // Sorts by name through PhoneBookEntry.compareTo, then fills both models pairwise so the
        // row indices match.
        Collections.sort(phoneBookEntries);

        for ( PhoneBookEntry e : phoneBookEntries ) {
            nameListModel.addElement(e.name);
            phoneNumberListModel.addElement(e.phoneNumber);
        }

    }

    /**
     * Name list model whose two-argument addElement skips null or blank values and moves an
     * existing equal value to index i instead of duplicating it.
     */
    private class NameListModel extends DefaultListModel {

        public NameListModel() {

        }

        public void addElement(Object o, int i) {
            if ( o == null || o.toString().trim().length() == 0 ) {
                // don't add
                return;
            }

            // Removing first shifts later rows up by one, so i counts positions in the list after
            // the removal.
            if (super.indexOf(o) != -1) {
                // already in
                super.removeElementAt(super.indexOf(o));
            }

            super.insertElementAt(o, i);
        }

    }

    /**
     * Same behaviour as NameListModel, for the number column.
     */
    private class PhoneNumberListModel extends DefaultListModel {

        public PhoneNumberListModel() {

        }

        public void addElement(Object o, int i) {
            if ( o == null || o.toString().trim().length() == 0 ) {
                // don't add
                return;
            }
            if (super.indexOf(o) != -1) {
                // already in
                super.removeElementAt(super.indexOf(o));
            }

            super.insertElementAt(o, i);
        }

    }

    /**
     * Must run before Call is pressed, because it stores the frame that Call uses; a frame at
     * (100, 50) that is 300 pixels high puts this dialog's corner at (100, 350).
     */
    public void open(DialoutJFrame dialoutJFrame) {
        this.dialoutJFrame = dialoutJFrame;
        Point p = dialoutJFrame.getLocation();
        // this is the upper left corner
        // we are going to position the upper left
        // corner of this under the other windows
        // upper left by its height;

        this.setLocation((int) p.getX(), (int) p.getY()  + dialoutJFrame.getHeight());
        setVisible(true);

    }


    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        jScrollPane1 = new javax.swing.JScrollPane();
        nameList = new javax.swing.JList();
        nameTextField = new javax.swing.JTextField();
        phoneNumberTextField = new javax.swing.JTextField();
        jLabel1 = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();
        addButton = new javax.swing.JButton();
        jScrollPane2 = new javax.swing.JScrollPane();
        phoneNumberList = new javax.swing.JList();
        callButton = new javax.swing.JButton();
        deleteButton = new javax.swing.JButton();
        okButton = new javax.swing.JButton();
        
        // Closing the window disposes the dialog, whereas OK only hides it.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        
        setIconImage(new javax.swing.ImageIcon(getClass().getResource("/dj/Backbone-Talk-Icon.png")).getImage());

        nameList.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        // Each list's listener selects the same row in the other list, so the two columns are
        // selected as one record.
        nameList.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
            public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
                nameListValueChanged(evt);
            }
        });

        jScrollPane1.setViewportView(nameList);

        nameTextField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                nameTextFieldActionPerformed(evt);
            }
        });
        // Key releases re-check both text fields so Add turns on once both hold text; Enter in
        // either field adds directly through its action listener.
        nameTextField.addKeyListener(new java.awt.event.KeyAdapter() {
			
			@Override
			public void keyReleased(KeyEvent evt) {
				nameTextFieldKeyReleased(evt);
			}
		});

        phoneNumberTextField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                phoneNumberTextFieldActionPerformed(evt);
            }
        });
        phoneNumberTextField.addKeyListener(new java.awt.event.KeyAdapter() {
			
			@Override
			public void keyReleased(KeyEvent evt) {
				phoneNumberTextFieldKeyReleased(evt);
			}
		});

        jLabel1.setText("Name");

        jLabel2.setText("Phone Number");

        addButton.setText("Add");
        // Add, Call and Delete start disabled: Add waits for text in both fields, Call and Delete
        // for a selected row.
        addButton.setEnabled(false);
        addButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                addButtonActionPerformed(evt);
            }
        });

        phoneNumberList.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        phoneNumberList.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
            public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
                phoneNumberListValueChanged(evt);
            }
        });

        jScrollPane2.setViewportView(phoneNumberList);

        callButton.setText("Call");
        callButton.setEnabled(false);
        callButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                callButtonActionPerformed(evt);
            }
        });

        deleteButton.setText("Delete");
        deleteButton.setEnabled(false);
        deleteButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                deleteButtonActionPerformed(evt);
            }
        });

        okButton.setText("OK");
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });

        // Two columns: names, Call and Add on the left, numbers, Delete and OK on the right, with
        // each text field under its list.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(callButton, GroupLayout.PREFERRED_SIZE, 69, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 71, Short.MAX_VALUE)
                                .addComponent(addButton, GroupLayout.PREFERRED_SIZE, 83, GroupLayout.PREFERRED_SIZE))
                            .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 223, Short.MAX_VALUE)
                            .addComponent(nameTextField, GroupLayout.DEFAULT_SIZE, 223, Short.MAX_VALUE)))
                    .addGroup(layout.createSequentialGroup()
                        .addGap(77, 77, 77)
                        .addComponent(jLabel1, GroupLayout.PREFERRED_SIZE, 110, GroupLayout.PREFERRED_SIZE)))
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(51, 51, 51)
                        .addComponent(jLabel2))
                    .addGroup(layout.createSequentialGroup()
                        .addGap(18, 18, 18)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 248, Short.MAX_VALUE)
                            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                .addComponent(deleteButton, GroupLayout.PREFERRED_SIZE, 83, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 84, Short.MAX_VALUE)
                                .addComponent(okButton, GroupLayout.PREFERRED_SIZE, 81, GroupLayout.PREFERRED_SIZE))
                            .addComponent(phoneNumberTextField, GroupLayout.DEFAULT_SIZE, 248, Short.MAX_VALUE))))
                .addContainerGap(22, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jLabel1, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(jScrollPane2)
                    .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 260, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(nameTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(phoneNumberTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(callButton)
                    .addComponent(addButton)
                    .addComponent(deleteButton, GroupLayout.PREFERRED_SIZE, 29, GroupLayout.PREFERRED_SIZE)
                    .addComponent(okButton))
                .addContainerGap())
        );
        // Sizes the dialog to the preferred sizes the layout computes.
        pack();
    }//GEN-END:initComponents

    /**
     * Replaces every '+' with '_' and trims, because '+' separates fields in the phone-book text
     * the constructor parses; " +1 555 " becomes "_1 555".
     */
    private String clean(String s) {
        // i know this is bogus clean up....
        s = s.replaceAll("[+]", "_");

        return s.trim();
    }

    private void addButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // Only empty fields are ignored here; text made only of spaces passes.
        if (nameTextField.getText().length() == 0 || phoneNumberTextField.getText().length() == 0) {
            return;
        }
        PhoneBookEntry entry = new PhoneBookEntry(nameTextField.getText(), phoneNumberTextField.getText());
        addAndSendPhoneBookEntry(entry);
    }

    /**
     * Refuses a name equal to "Unknown" in any letter case; otherwise it adds locally first and
     * then sends, and a failed send is only logged, so the local list keeps the entry.
     */
    private void addAndSendPhoneBookEntry(PhoneBookEntry entry) {
		// don't allow someone to add unknown
		if ( entry.name.equalsIgnoreCase("Unknown")) {
			log("Not adding entry for unknown:  " + entry);
			return;
		}

		addPhoneBookEntry(entry);

		try {
            echoConnection.sendAddPhoneBookEntry(entry);
        } catch (IOException e) {
            log("Unable to add phone book entry: " + e.getMessage());
        }
    }

	/**
	 * Adds the entry without sending it, or replaces the entry with the same number, then rebuilds
	 * both lists from the map in name order.
	 */
	public void addPhoneBookEntry(PhoneBookEntry entry) {
		ArrayList<PhoneBookEntry> phoneBookEntries = new ArrayList<PhoneBookEntry> ();

		// These checks only print a stack trace; the method carries on with the entry either way.
		if ( entry.name == null ) {
			new Exception("name is null").printStackTrace();
		} else if ( entry.name.equals("null") ) {
			new Exception("name is 'null'").printStackTrace();
		} else if ( entry.name.length() == 0 ) {
			new Exception("name length is 0").printStackTrace();
		}

		if ( entry.phoneNumber == null ) {
			new Exception("phoneNumber is null").printStackTrace();
		} else if ( entry.phoneNumber.equals("null")  ) {
			new Exception("phoneNumber is 'null'").printStackTrace();
		} else if ( entry.phoneNumber.length() == 0 ) {
			new Exception("phoneNumber length is 0").printStackTrace();
		}

		// Both fields are cleared before the enable check, which leaves Add disabled.
		nameTextField.setText("");
		phoneNumberTextField.setText("");
		enableAddButton();

		// The caller's entry is changed in place, and the cleaned number becomes the map key, so
		// "555 " and "555" land on the same key.
		entry.name = clean(entry.name);
		entry.phoneNumber = clean(entry.phoneNumber);

		phoneBookMap.put(entry.phoneNumber, entry);

		// Rebuilding from the map drops the row of any replaced number, and re-sorting keeps both
		// models in the same name order.
		phoneBookEntries.addAll(phoneBookMap.values());
		Collections.sort(phoneBookEntries);
		nameListModel.clear();
		phoneNumberListModel.clear();
		for (PhoneBookEntry e : phoneBookEntries) {
			nameListModel.addElement(e.name);
			phoneNumberListModel.addElement(e.phoneNumber);
		}

	}

	public PhoneBookEntry findPhoneBookEntry(String phoneNumber) {
		log("Looking for PhoneBookEntry for " + phoneNumber);
		// Exact key match; returns null when no entry has that number, for example when the number
		// carries extra spaces.
		return phoneBookMap.get(phoneNumber);
	}

	/**
	 * The row whose number equals the argument, so "555" does not match a row holding "1555".
	 */
	public int findPhoneBookEntryIndex(String phoneNumber) {
		log("Looking for " + phoneNumber);
		// Loops over the name model's size but reads the number model, which relies on both models
		// having equal length.
		for ( int i = 0; i < nameListModel.size(); ++ i ) {
			String pn = (String) phoneNumberListModel.get(i);
			if ( pn.equals(phoneNumber) ) {
				return i;
			}
		}
		// not found
		return -1;
	}

	/**
	 * Removes by the entry's number, then adds it back, sending both changes, so a renamed entry
	 * for the same number replaces the old row.
	 */
	public void updatePhoneBookEntry(PhoneBookEntry entry) {
		log("Update phone book entry " + entry);
		removeAndSendPhoneBookEntry(entry);
		addAndSendPhoneBookEntry(entry);
	}

    private void nameListValueChanged(javax.swing.event.ListSelectionEvent evt) {
        // A selection in one list is copied to the other; the echo back stops, because selecting
        // an already-selected row changes nothing.
        phoneNumberList.setSelectedIndex(nameList.getSelectedIndex());
        enableButtons();
    }

    private void phoneNumberListValueChanged(javax.swing.event.ListSelectionEvent evt) {
        nameList.setSelectedIndex(phoneNumberList.getSelectedIndex());
        enableButtons();
    }

    private void deleteButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // Builds a two-field entry from the selected row; only its number matters for the removal,
        // and Delete is enabled only while a row is selected.
        PhoneBookEntry entry = new PhoneBookEntry((String) nameList.getSelectedValue(), (String) phoneNumberList.getSelectedValue());
        removeAndSendPhoneBookEntry(entry);
        enableButtons();
    }

    /**
     * Removes locally before sending; a failed send is only logged.
     */
    private void removeAndSendPhoneBookEntry(PhoneBookEntry entry) {
        // and remove from origin
        removePhoneBookEntry(entry);
        try {
            echoConnection.sendRemovePhoneBookEntry(entry);
        } catch (IOException e) {
            log("Unable to remove phone book entry: " + e.getMessage());
        }
    }

    /**
     * Drops the map entry and the matching row for this number without sending anything; an
     * unknown number leaves both lists unchanged.
     */
    public void removePhoneBookEntry(PhoneBookEntry entry) {

		// As in addPhoneBookEntry, these checks only report, and the removal goes ahead.
		if ( entry.name == null ) {
			new Exception("name is null").printStackTrace();
		} else if ( entry.name.equals("null") ) {
			new Exception("name is 'null'").printStackTrace();
		} else if ( entry.name.length() == 0 ) {
			new Exception("name length is 0").printStackTrace();
		}

		if ( entry.phoneNumber == null ) {
			new Exception("phoneNumber is null").printStackTrace();
		} else if ( entry.phoneNumber.equals("null")  ) {
			new Exception("phoneNumber is 'null'").printStackTrace();
		} else if ( entry.phoneNumber.length() == 0 ) {
			new Exception("phoneNumberLength is 0").printStackTrace();
		}

        phoneBookMap.remove(entry.phoneNumber);
        // The row lookup compares the number exactly as given, with no cleaning.
        int ix = findPhoneBookEntryIndex(entry.phoneNumber);
        if (ix >= 0) {
            nameListModel.remove(ix);
            phoneNumberListModel.remove(ix);
        }
    }

    /**
     * Enter in the name field adds the entry just as Add does, with the same empty-field check.
     */
    private void nameTextFieldActionPerformed(java.awt.event.ActionEvent evt) {
        if (nameTextField.getText().length() == 0 || phoneNumberTextField.getText().length() == 0) {
            return;
        }
       addAndSendPhoneBookEntry(new PhoneBookEntry(nameTextField.getText(), phoneNumberTextField.getText()));
    }

    private void nameTextFieldKeyReleased(KeyEvent evt) {
		enableAddButton();
	}


	private void phoneNumberTextFieldKeyReleased(KeyEvent evt) {
		enableAddButton();
	}

	/**
	 * Hides instead of disposing, so open can show the same dialog again with its lists intact.
	 */
	private void okButtonActionPerformed(java.awt.event.ActionEvent evt) {
        this.setVisible(false);
    }

    private void callButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // Needs open to have set dialoutJFrame; the dialog hides after handing over the selected
        // name and number.
        dialoutJFrame.call((String) nameList.getSelectedValue(), (String) phoneNumberList.getSelectedValue());
        enableButtons();
        setVisible(false);
    }

    /**
     * Enter in the number field adds the entry just as Add does.
     */
    private void phoneNumberTextFieldActionPerformed(java.awt.event.ActionEvent evt) {
        if (nameTextField.getText().length() == 0 || phoneNumberTextField.getText().length() == 0) {
            return;
        }
        addAndSendPhoneBookEntry(new PhoneBookEntry(nameTextField.getText(), phoneNumberTextField.getText()));
    }

    private void enableAddButton() {
        // Spaces count as text, because the fields are not trimmed here.
        addButton.setEnabled(phoneNumberTextField.getText().length() > 0 && nameTextField.getText().length() > 0);
    }

    private void enableButtons() {
        // Reads only the name list's selection; the selection listeners keep the number list on
        // the same row.
        boolean enable = nameList.getSelectedIndex() >= 0;
        deleteButton.setEnabled(enable);
        callButton.setEnabled(enable);
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton addButton;
    private javax.swing.JButton callButton;
    private javax.swing.JButton deleteButton;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JList nameList;
    private javax.swing.JTextField nameTextField;
    private javax.swing.JButton okButton;
    private javax.swing.JList phoneNumberList;
    private javax.swing.JTextField phoneNumberTextField;
    // End of variables declaration//GEN-END:variables

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // Runs the bare form on the event thread as a standalone preview and exits the JVM when
        // its window closes.
        java.awt.EventQueue.invokeLater(new Runnable() {

            public void run() {
                PhoneBookDialog dialog = new PhoneBookDialog(new javax.swing.JFrame(), true);
                dialog.addWindowListener(new java.awt.event.WindowAdapter() {

                    public void windowClosing(java.awt.event.WindowEvent e) {
                        System.exit(0);
                    }
                });
                dialog.setVisible(true);
            }
        });
    }
}
