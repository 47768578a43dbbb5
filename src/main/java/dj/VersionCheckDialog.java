/*
 * Checks the update servers for a newer stable client build and, when one is found and its
 * installer can be reached, shows a modal dialog offering to open it. The constructor walks
 * BackboneTalk.getServerURLs() and, for each server, calls checkForNewVersion first with the
 * platform suffix and then without it, stopping at the first call that returns true. That method
 * fills the shared fields stableClientVersion and newVersionURL, which the dialog text and the
 * Defer and Update handlers then read. Because the dialog is modal and shown from the constructor,
 * construction does not return until the dialog is hidden.
 */
package dj;

import java.awt.Desktop;
import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.GroupLayout;
import javax.swing.JFrame;

public class VersionCheckDialog extends javax.swing.JDialog {
    private String stableClientVersion;
    /**
     * Platform suffix chosen once when the class loads, and used both for the version-file probe
     * and for the installer file name.
     */
    private static String ext;
    private String newVersionURL;
    
    static {
        String osName = System.getProperty("os.name");
        // Windows is matched by prefix and Mac by substring; any other system, not only Linux,
        // gets ".Linux".
        if(osName.startsWith("Windows")) {
            ext = ".msi";
        }else if (osName.indexOf("Mac") >= 0) {
            ext = ".dmg";
        }else{
            ext = ".Linux";
        }		
    }
    
    private static void log(String s) {
        DJJFrame.log(s);
    }

    public VersionCheckDialog(Frame parent, boolean fromMenuItem) {
        super(parent, true);
        initComponents();
        
        ArrayList<String> serverURLs = BackboneTalk.getServerURLs();
        // For each server the suffixed version file is tried before the plain one, and a true
        // result settles the search, so no further servers are contacted.
        for(String url : serverURLs) {
            if(checkForNewVersion(url, true)) break;
            if(checkForNewVersion(url, false)) break;
        }

        // newVersionURL stays null both when every probe failed and when the client is already
        // current, so either case shows the up-to-date message, and only when the user asked
        // through the menu.
        if(newVersionURL == null) {
            if(fromMenuItem) {
                new MessageDialog(new JFrame(), "Your system is up to date with " + Version.getVersion());
            }
        }else{
            // An automatic check stays silent if the stored opt-out applies to this version, while
            // a menu request always shows the dialog.
            if(fromMenuItem || !ConfigurationDialog.dontRemindNewVersion(stableClientVersion)) {
                showNewVersionDialog();
            }
        } 
    }
    
    private boolean checkForNewVersion(String serverURL, boolean useExt) {
        String clientVersionDirectory = "BackboneTalk"; 
        if (Args.clientVersionDirectory != null) clientVersionDirectory = Args.clientVersionDirectory;
        String versionURL = serverURL + "/" + clientVersionDirectory + "/StableClientVersion";
        if(useExt) versionURL += ext;
        log("Version URL: " + versionURL);

        URL url;
        try {
            url = new URL(versionURL);
        } catch(MalformedURLException e) {
            log("Bad new client location URL: " + e.getMessage());
            return false;
        }

        InputStream in;
        try {
            in = url.openStream();
        } catch (Exception e) {
            log("Unable to open URL " + url);
            return false;
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream stream = in) {
            byte[] b = new byte[4096];
            // Copies in 4096-byte chunks until read signals the end of the stream.
            for(int n; (n = stream.read(b)) > 0; ) bytes.write(b, 0, n);
        } catch (IOException e) {
            log("Unable to read data at " + url);
            return false;
        }
        // An empty file counts as a failure rather than as a version.
        if(bytes.size() == 0) {
            log("No data available at " + url);
            return false;
        }
        // The field is set before the text is validated, so it keeps the last text read even when
        // this probe then fails.
        stableClientVersion = new String(bytes.toByteArray());
        // Line breaks are stripped so a trailing newline in the file ends up neither in the parsed
        // numbers nor in the installer name.
        stableClientVersion = stableClientVersion.replaceAll("[\r\n]", "");
        // A text such as "2.5.1" splits into major 2, minor 5 and dot 1, while "2.5" leaves dot at
        // 0; a non-numeric part makes the probe fail.
        String[] s = stableClientVersion.split("[.]");
        int stableClientMajorVersion = 0;
        int stableClientMinorVersion = 0;
        int stableClientDotVersion = 0;
        try {
            stableClientMajorVersion = Integer.parseInt(s[0]);
            stableClientMinorVersion = Integer.parseInt(s[1]);
            if(s.length == 3) {
                stableClientDotVersion = Integer.parseInt(s[2]);
            }
        }catch(NumberFormatException e) {
            log("Invalid stable client version: " + stableClientVersion);
            return false;
        }

        // Being up to date ends the search with newVersionURL left null.
        if(!Version.isNewVersionAvailable(stableClientVersion)) {
            log("Client is up to date with " + stableClientVersion);
            return true;
        }

        String imageURL = serverURL + "/" + clientVersionDirectory + "/BackboneTalk_" + stableClientVersion + ext;
        try {
            url = new URL(imageURL);
        } catch(MalformedURLException e) {
            log("Bad new client location URL: " + e.getMessage());
            return false;
        }
        
        try {
            in = url.openStream();
        } catch (Exception e) {
            log("Unable to open URL for new client " + url);
            return false;
        }

        try (InputStream stream = in) {
            // Reading one byte confirms that the installer exists and is not empty without
            // downloading it; try-with-resources closes the stream in every case.
            if(stream.read() == -1) return false;
        } catch(IOException e) {
            log("No data available at " + url + e.getMessage());
            return false;
        }
        
        // This is the only place newVersionURL is assigned, and it happens only after the
        // installer answered.
        newVersionURL = imageURL;

        return true;
    }

    private void showNewVersionDialog() {
        String s = "New version " + stableClientVersion + " is available. Click Update to install it.\n\n" +
                "Update will take effect next time you start the application.";
         newVersionTextArea.setText(s);
         remindCheckBox.setSelected(ConfigurationDialog.dontRemindNewVersion(stableClientVersion));
         // Because the dialog is modal, this call blocks until the dialog is hidden or disposed.
         setVisible(true);
         toFront();
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {

        jScrollPane1 = new javax.swing.JScrollPane();
        newVersionTextArea = new javax.swing.JTextArea();
        remindCheckBox = new javax.swing.JCheckBox();
        detailsButton = new javax.swing.JButton();
        deferButton = new javax.swing.JButton();
        updateButton = new javax.swing.JButton();

        // Closing through the window button disposes the dialog without running the Defer handler,
        // so the checkbox state is saved only through Defer.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        newVersionTextArea.setColumns(20);
        newVersionTextArea.setRows(5);
        jScrollPane1.setViewportView(newVersionTextArea);

        remindCheckBox.setText("Don't remind me again");
        remindCheckBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                remindCheckBoxActionPerformed(evt);
            }
        });

        detailsButton.setText("Details");
        detailsButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                detailsButtonActionPerformed(evt);
            }
        });

        deferButton.setText("Defer");
        deferButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                deferButtonActionPerformed(evt);
            }
        });

        updateButton.setText("Update");
        updateButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                updateButtonActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 440, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(updateButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGap(18, 18, 18)
                        .addComponent(detailsButton, GroupLayout.PREFERRED_SIZE, 126, GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)
                        .addComponent(deferButton, GroupLayout.PREFERRED_SIZE, 124, GroupLayout.PREFERRED_SIZE))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(remindCheckBox, GroupLayout.PREFERRED_SIZE, 234, GroupLayout.PREFERRED_SIZE)
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(remindCheckBox)
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(detailsButton)
                    .addComponent(deferButton)
                    .addComponent(updateButton))
                .addContainerGap(20, Short.MAX_VALUE))
        );
        pack();
    }

    /**
     * Toggling does nothing by itself; the checkbox state is read when Defer is pressed.
     */
    private void remindCheckBoxActionPerformed(java.awt.event.ActionEvent evt) {
    }

    private void detailsButtonActionPerformed(java.awt.event.ActionEvent evt) {
        log("Action: NewVersion details");
        showReleaseNotes();
    }
    
    /**
     * Static, so release notes can be opened without a dialog instance; browser failures are only
     * logged.
     */
    public static void showReleaseNotes() {
        String URL = "http://www.vendor.example/release-notes";
        try {
            Desktop.getDesktop().browse(new URI(URL));
        } catch(IOException e) {
            log("Unable to launch browser:  " + e.getMessage());
        }catch(URISyntaxException e) {
            log("Bad URI:  " + e.getMessage());
        }
    }

    private void deferButtonActionPerformed(java.awt.event.ActionEvent evt) {
        log("Action: NewVersion cancel");
        // Saves the checkbox state together with the offered version before hiding the dialog.
        ConfigurationDialog.setDontRemindNewVersion(stableClientVersion, remindCheckBox.isSelected());
        setVisible(false);
    }

    private void updateButtonActionPerformed(java.awt.event.ActionEvent evt) {
        log("Action: NewVersion update");
        try {
            // Any exception from obtaining the desktop is logged, and the handler returns with the
            // dialog still open.
            Desktop.getDesktop();
            Desktop.isDesktopSupported();
        } catch(Exception e) {
            log(e.getMessage());
            return;
        }
        try {
            // The browser is pointed at the installer URL, and the application exits only if
            // browse did not throw; on failure the dialog stays open.
            Desktop.getDesktop().browse(new URI(newVersionURL));
            setVisible(false);
            System.exit(0);
        } catch(IOException e) {
            log("Unable to launch browser:  " + e.getMessage());
        }catch(URISyntaxException e) {
            log("Bad URI:  " + e.getMessage());
        }
        
    }
    
    public static void main(String args[]) {
    }

    private javax.swing.JButton deferButton;
    private javax.swing.JButton detailsButton;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTextArea newVersionTextArea;
    private javax.swing.JCheckBox remindCheckBox;
    private javax.swing.JButton updateButton;
    
}
