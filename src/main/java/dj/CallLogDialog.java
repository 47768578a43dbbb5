/*
 * Shows a call log as two parallel Swing lists: the caller text with its time in one, the number
 * in the other, where row i of one list belongs to row i of the other. The full constructor fills
 * both lists from the server's call log string, and open() then places the dialog under the main
 * frame and shows it. New calls go through newCallLogEntry, which stamps the time, inserts the row
 * at the top and sends it to the server through the echo connection. Selecting a row in either
 * list selects the same row in the other and enables Delete, Call and Add to phone book, which act
 * on that pair.
 */
package dj;

import java.awt.Point;
import java.io.IOException;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.LayoutStyle;

public class CallLogDialog extends javax.swing.JDialog {
    private static final Logger logger = Logger.getLogger( DialoutJFrame.class.getName( ) );
    /**
     * Receives entries from Add to phone book; the frame constructor leaves it null.
     */
    private PhoneBookDialog phoneBookDialog;
    /**
     * Carries local changes to the server; the frame constructor also leaves this null.
     */
    private EchoConnection echoConnection;
    /**
     * The two models must grow and shrink together, since selection, Delete, Call and Add to phone
     * book pair rows by index.
     */
    private NameListModel nameListModel;
    private PhoneNumberListModel phoneNumberListModel;
    /**
     * Set only by open(); Call uses it, so open() has to come before any Call press.
     */
    private DialoutJFrame dialoutJFrame;
    private void log( String s ) { log( Level.INFO, s );}
    /**
     * Prefixes each message with the class name and passes it to DJJFrame.log; the one-argument
     * form logs at INFO.
     */
    private void log( Level level, String s ) { s = "CallLogDialog " + s; DJJFrame.log( level, s ); }

    /** Creates new form CallLogDialog */
    public CallLogDialog(java.awt.Frame parent, boolean modal) {
        // This constructor is for standalone form use; main shows it. The other constructor
        // leaves showing to open().
        super(parent, modal);
        initComponents();
    }
    
    /**
     * With no explicit super call, the implicit JDialog() makes a modeless dialog with no given
     * owner. The models are installed before parsing, so the lists work and later addCallLogEntry
     * calls succeed even when no log is available.
     */
    public CallLogDialog( PhoneBookDialog phoneBookDialog, EchoConnection echoConnection, String phoneInfo ) {
        this.phoneBookDialog = phoneBookDialog;
        this.echoConnection = echoConnection;
        initComponents();
        setTitle( "Call Log" );
        nameListModel = new NameListModel();
        nameList.setModel( nameListModel );
        phoneNumberListModel = new PhoneNumberListModel();
        phoneNumberList.setModel( phoneNumberListModel );
        log( "CALLOG INFO: " + phoneInfo );
        // Only the text before the first ';' is examined; anything after it is ignored here.
        String[] tokens = phoneInfo.split( ";" );
        String pattern = "CALLLOG:";
        // The marker may follow other text; everything after it is taken as the entry list.
        int ix = tokens[0].indexOf( pattern );

        // A first token that is exactly "CALLLOG:" counts as an empty log. Example:
        // "CALLLOG:Caller+x+y+z+5551234,bad;more" yields the entries "Caller+x+y+z+5551234" and
        // "bad".
        if ( ix >= 0 && tokens[0].length() != pattern.length() ) {
            String phoneEntries = tokens[0].substring( ix + pattern.length());
            tokens = phoneEntries.split( "," );
            // split drops trailing empty strings, so an entry list made only of commas, such as
            // ",,", gives an empty array. An empty list gives one empty entry, which the format
            // check below rejects.
            if ( tokens.length == 0 ) {
                log( "No call log available!" );
                return;
            }

            for ( int i = 0; i < tokens.length; i++ ) {
                // "[+]" is a character class, so '+' is matched literally. Trailing empty fields
                // are dropped, so "a+b+c+d+" has four fields and is rejected.
                String[] fields = tokens[i].split( "[+]" );
                if ( fields.length != 5 ) {
                    log( "Invalid format:  " + tokens[i] );
                } else {
                    // The inherited one-argument addElement appends without the duplicate handling
                    // of the two-argument overload, so the server's order and any repeats are
                    // kept. Example: "Caller+x+y+z+5551234" shows as "Caller x y z 5551234".
                    nameListModel.addElement(fields[0] + " " + fields[1] + " " + fields[2] + " " + fields[3] + " " + fields[4]);
                    // Only the fifth field goes to the number list, one row for each accepted
                    // entry, so both models keep the same length.
                    phoneNumberListModel.addElement( fields[4] );
                }
            }
        } else log( "No call log available!" );
    }

    /**
     * The two-argument addElement is an overload, not an override. It ignores null or blank
     * values. The name list moves an equal element that is already present to ix instead of
     * adding a second copy; the phone list keeps a number once for each call, so that each row
     * stays beside its name.
     */
    private class NameListModel extends DefaultListModel {
        public NameListModel() { }
        public void addElement(Object element, int ix ) {
            if ( element == null || element.toString().trim().length() == 0 ) return;
            // indexOf compares with equals, so only an identical string, timestamp included, is
            // moved. Example: ["B","A"] with addElement("A", 0) removes index 1 and inserts at 0,
            // giving ["A","B"].
            if ( super.indexOf( element ) != -1 )
                super.removeElementAt( super.indexOf( element ));
            super.insertElementAt( element, ix );
        }
    }
    private class PhoneNumberListModel extends DefaultListModel {
        public PhoneNumberListModel() { }
        public void addElement(Object element, int ix ) {
            if ( element == null || element.toString().trim().length() == 0 ) return;
            // Callers here pass 0, which is valid even on an empty list; an index past the size
            // makes insertElementAt throw.
            super.insertElementAt( element, ix );
        }
    }

    /**
     * Puts the dialog's top-left corner at the frame's bottom-left: a frame at (100, 200) that is
     * 300 high gives (100, 500). The frame is kept for Call.
     */
    public void open(DialoutJFrame dialoutJFrame ) {
        this.dialoutJFrame = dialoutJFrame;
        Point location = dialoutJFrame.getLocation();
        setLocation(( int )location.getX(), (int)location.getY() + dialoutJFrame.getHeight() );
        setVisible( true );
    }
    
    // Add a new incoming or outgoing call to the call log and notify the server:
    public void newCallLogEntry( PhoneBookEntry entry ) {
        // The time is appended to the caller's own entry object, so the caller also sees the
        // changed name.
        Calendar calendar = Calendar.getInstance();
        // MONTH counts from zero, hence the +1. HOUR is the 12-hour clock and no part is
        // zero-padded, so month 2, day 7, hour 3, minute 5 and second 9 turn "Caller" into "Caller
        // 3/7 3:5:9".
        entry.name += " " + ( calendar.get( Calendar.MONTH ) + 1 ) + "/";
        entry.name += calendar.get( Calendar.DAY_OF_MONTH ) + " ";
        entry.name += calendar.get( Calendar.HOUR ) + ":";
        entry.name += calendar.get( Calendar.MINUTE ) + ":";
        entry.name += calendar.get( Calendar.SECOND );
        // The row is added locally before sending, so after a failed send it stays on screen and
        // the failure is only logged.
        addCallLogEntry( entry );
        try {
            echoConnection.sendAddCallLogEntry( entry );
        } catch ( IOException ioe ) {
            log( "Unable to send message to add call log entry:  " + ioe.getMessage());
        }
    }

    private String clean( String s ) {
        // '+' is the field separator that the constructor splits on, so it is replaced to keep a
        // stored entry at five fields: " +15551234 " becomes "_15551234".
        s = s.replaceAll( "[+]", "_" );
        return s.trim();
    }

    /**
     * Cleans the entry's fields in place, then puts the row at index 0 of both lists, so the
     * newest call is on top.
     */
    public void addCallLogEntry( PhoneBookEntry entry ) {
        entry.name = clean( entry.name );
        entry.phoneNumber = clean( entry.phoneNumber );
        log( "addPhoneEntryToCallLog:  " + entry );
        nameListModel.addElement( entry.name, 0 );
        phoneNumberListModel.addElement( entry.phoneNumber, 0 );
    }

    /** This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        jScrollPane3 = new javax.swing.JScrollPane();
        jTable1 = new javax.swing.JTable();
        okButton = new javax.swing.JButton();
        deleteButton = new javax.swing.JButton();
        callButton = new javax.swing.JButton();
        jScrollPane1 = new javax.swing.JScrollPane();
        nameList = new javax.swing.JList();
        jLabel2 = new javax.swing.JLabel();
        jScrollPane2 = new javax.swing.JScrollPane();
        phoneNumberList = new javax.swing.JList();
        jLabel3 = new javax.swing.JLabel();
        addToPhoneBookButton = new javax.swing.JButton();

        jTable1.setModel(new javax.swing.table.DefaultTableModel(
                new Object [][] {
                        {null, null, null, null},
                        {null, null, null, null},
                        {null, null, null, null},
                        {null, null, null, null}
                },
                new String [] {
                        "Title 1", "Title 2", "Title 3", "Title 4"
                }
        ));
        jScrollPane3.setViewportView(jTable1);

        // Closing the window disposes the dialog, unlike OK, which only hides it.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        okButton.setText("OK");
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });

        deleteButton.setText("Delete");
        // Delete, Call and Add to phone book start disabled; enableButtons turns them on once a
        // row is selected.
        deleteButton.setEnabled(false);
        deleteButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                deleteButtonActionPerformed(evt);
            }
        });

        callButton.setText("Call");
        callButton.setEnabled(false);
        callButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                callButtonActionPerformed(evt);
            }
        });

        // Single selection keeps exactly one pair of rows to act on.
        nameList.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        nameList.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
            public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
                nameListValueChanged(evt);
            }
        });

        jScrollPane1.setViewportView(nameList);

        jLabel2.setText("Name");

        phoneNumberList.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        phoneNumberList.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
            public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
                phoneNumberListValueChanged(evt);
            }
        });

        jScrollPane2.setViewportView(phoneNumberList);

        jLabel3.setText("Phone Number");

        addToPhoneBookButton.setText("Add to phone book");
        addToPhoneBookButton.setEnabled(false);
        addToPhoneBookButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                addToPhoneBookButtonActionPerformed(evt);
            }
        });

        // Horizontally, the name list can stretch from its preferred width of 199, while the
        // number list stays 228 wide. The four buttons share one baseline row below the lists.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addComponent(deleteButton)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(addToPhoneBookButton, GroupLayout.Alignment.TRAILING)
                .addComponent(jLabel2)))
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 199, Short.MAX_VALUE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addComponent(callButton, GroupLayout.PREFERRED_SIZE, 88, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(okButton, GroupLayout.PREFERRED_SIZE, 82, GroupLayout.PREFERRED_SIZE))
                .addComponent(jLabel3, GroupLayout.PREFERRED_SIZE, 155, GroupLayout.PREFERRED_SIZE)
                .addComponent(jScrollPane2, GroupLayout.PREFERRED_SIZE, 228, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap(28, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(jLabel2, GroupLayout.PREFERRED_SIZE, 17, GroupLayout.PREFERRED_SIZE)
                .addComponent(jLabel3))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                .addComponent(jScrollPane1, 0, 0, Short.MAX_VALUE)
                .addComponent(jScrollPane2, GroupLayout.PREFERRED_SIZE, 202, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(addToPhoneBookButton)
                .addComponent(deleteButton)
                .addComponent(okButton)
                .addComponent(callButton))
                .addContainerGap())
        );
        // pack sizes the dialog from the layout's preferred sizes, so it must come after the
        // layout is set.
        pack();
    }//GEN-END:initComponents

    private void deleteButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_deleteButtonActionPerformed
        // The buttons are enabled only while a row is selected, and both lists keep the same
        // selection, so this pairs the selected name with its number.
        PhoneBookEntry entry = new PhoneBookEntry( ( String )nameList.getSelectedValue(),
                                                    ( String )phoneNumberList.getSelectedValue());
        // The removal is local first; a failed send is only logged.
        removeCallLogEntry( entry );
        try {
            echoConnection.sendRemoveCallLogEntry( entry );
        } catch ( IOException ioe ) {
            log( "Unable to send message to remove call log entry:  " + ioe.getMessage());
        }
    }//GEN-LAST:event_deleteButtonActionPerformed

    /**
     * Removes the row of the entry's name from both lists, so a number that is listed more than
     * once goes from that row. A name that is absent leaves both lists unchanged.
     */
    public void removeCallLogEntry( PhoneBookEntry entry ) {
        // indexOf compares with equals, so the name must match the stored text exactly, time
        // included, and only the first match is removed.
        int ix = nameListModel.indexOf( entry.name );
        if ( ix < 0 ) return;
        nameListModel.removeElementAt( ix );
        phoneNumberListModel.removeElementAt( ix );
    }

    private void okButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_okButtonActionPerformed
        // Hides rather than disposes, so the lists keep their rows and open() can show the same
        // dialog again.
        setVisible( false );
    }//GEN-LAST:event_okButtonActionPerformed

    private void callButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_callButtonActionPerformed
        String name = nameOnly( (String)nameList.getSelectedValue() );
        String phoneNumber = phoneNumberOnly( ( String )phoneNumberList.getSelectedValue() );
        // The frame here is the one stored by open(); the dialog hides after handing over the
        // call.
        dialoutJFrame.call( name, phoneNumber );
        setVisible( false );
    }//GEN-LAST:event_callButtonActionPerformed

    private void enableButtons( ) {
        // The name list's index decides, as both lists keep the same selection; -1 means nothing
        // is selected and disables the buttons.
        boolean enable = nameList.getSelectedIndex() >= 0;
        deleteButton.setEnabled( enable );
        callButton.setEnabled( enable );
        addToPhoneBookButton.setEnabled( enable );
    }

    private void nameListValueChanged(javax.swing.event.ListSelectionEvent evt) {//GEN-FIRST:event_nameListValueChanged
        // Mirrors the selection into the other list. Selecting the index that is already selected
        // fires no further event, so the two listeners stop after one round.
        phoneNumberList.setSelectedIndex( nameList.getSelectedIndex() );
        enableButtons();
    }//GEN-LAST:event_nameListValueChanged

    private void phoneNumberListValueChanged(javax.swing.event.ListSelectionEvent evt) {//GEN-FIRST:event_phoneNumberListValueChanged
        nameList.setSelectedIndex( phoneNumberList.getSelectedIndex() );
        enableButtons();
    }//GEN-LAST:event_phoneNumberListValueChanged

    private void addToPhoneBookButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_addToPhoneBookButtonActionPerformed
        String name = nameOnly( (String)nameList.getSelectedValue() );
        String phoneNumber = phoneNumberOnly( ( String )phoneNumberList.getSelectedValue() );
        PhoneBookEntry entry = new PhoneBookEntry( name, phoneNumber );
        // The phone book is updated locally before the server is told; a failed send is only
        // logged.
        phoneBookDialog.addPhoneBookEntry( entry );
        try {
            echoConnection.sendAddPhoneBookEntry( entry );
        } catch ( IOException ioe ) {  
            log( "Unable to send message to add phone book entry:  " + ioe.getMessage());
        }
    }//GEN-LAST:event_addToPhoneBookButtonActionPerformed

    private String nameOnly( String name ) {
        // Cuts the name at the first "(Incoming)", or, if that is absent, at "(Outgoing)". "Caller
        // (Incoming) 3/7 3:5:9" gives "Caller " with its trailing space, and text with neither
        // marker is returned whole.
        int ix = name.indexOf( "(Incoming)" );
        if ( ix < 0 )
            ix = name.indexOf( "(Outgoing)" );
        if ( ix >= 0 ) name = name.substring( 0, ix );
        return name;
    }

    private String phoneNumberOnly( String phoneNumber ) {
        int ix = phoneNumber.indexOf( "@" );
        // Text without '@' is returned as is.
        if ( ix < 0 ) return phoneNumber;
        // This branch needs both a '.' and a ':' after the first character. Otherwise the text
        // after the last '@' is kept, so "line1@5551234" gives "5551234".
        if ( phoneNumber.indexOf( "." ) > 0 && phoneNumber.indexOf( ":" ) > 0 ) {
            // @sip: keeps the user part, "sip:5551234@host.example" gives "sip:5551234".
            phoneNumber = phoneNumber.substring( 0, ix );
        } else {
            ix = phoneNumber.lastIndexOf( "@" );
            if ( ix >= 0 )
                phoneNumber = phoneNumber.substring( ix + 1 );
        }
        return phoneNumber;
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                // Standalone preview: the frame constructor installs no models, echo connection or
                // phone book, and closing the window ends the process.
                CallLogDialog dialog = new CallLogDialog(new javax.swing.JFrame(), true);
                dialog.addWindowListener(new java.awt.event.WindowAdapter() {
                    public void windowClosing(java.awt.event.WindowEvent e) {
                        System.exit(0);
                    }
                });
                dialog.setVisible(true);
            }
        });
    }
 
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton addToPhoneBookButton;
    private javax.swing.JButton callButton;
    private javax.swing.JButton deleteButton;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JScrollPane jScrollPane3;
    private javax.swing.JTable jTable1;
    private javax.swing.JList nameList;
    private javax.swing.JButton okButton;
    private javax.swing.JList phoneNumberList;
    // End of variables declaration//GEN-END:variables
    
}
