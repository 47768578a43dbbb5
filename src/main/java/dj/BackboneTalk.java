/*
 * Runs the login window that collects a customer id or configuration URL, a user name, a role and
 * an auto-login choice before the main window starts. The constructor sets up file logging, parses
 * the command line through Args, and then fills the window from values that ConfigurationDialog
 * has stored. On OK, or right away when auto login is on, the customer id is turned into a URL and
 * the configuration text there is read and turned into extra command-line arguments for Args. The
 * user's choices are then saved back through ConfigurationDialog, the window is hidden and
 * DJJFrame is started. The static fields of Args carry the role, name and sign-on flags across all
 * these steps, and customerIdHashMap maps each short id shown in the combo box to its full stored
 * entry.
 */
package dj;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.swing.ButtonGroup;
import javax.swing.ComboBoxEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import org.jdesktop.layout.GroupLayout;

/*
 * BackboneTalk.java
 *
 */

public class BackboneTalk extends javax.swing.JFrame implements javax.swing.event.DocumentListener {
	/**
	 * Subdirectory of the user's home directory where setupLogger first tries to put the log file.
	 */
	private static final String LOG_DIR = "BackboneTalkClientLogs";
	/**
	 * Used only as a starting point for climbing to the root logger in setupLogger.
	 */
	private static final Logger logger = Logger.getLogger(BackboneTalk.class.getName());
	/**
	 * Set by setupLogger to the home-based log directory path, even when logging falls back to
	 * /tmp or a temp file.
	 */
	private static String logPath;

	/** Log functions. */
	public static void log(String message) {
		// Forwards to the two-argument form at INFO level.
		log(Level.INFO, message);
	}

	/**
	 * All logging in this class goes through DJJFrame.log rather than the local logger.
	 */
	public static void log(Level level, String message) {
		DJJFrame.log(level, message);
	}

	public static String getLogPath() {
		return logPath;
	}
	/**
	 * Placeholder text shown in gray in the combo editor while defaultCustomerId is true.
	 */
	private static final String DEFAULT_CUSTOMER_ID = "Enter your Customer Id...";
	/**
	 * Placeholder shown in light gray in the name field while defaultName is true.
	 */
	private static final String DEFAULT_NAME = "Enter your name...";
	/**
	 * True while the combo editor holds the placeholder. The first focus gain clears the text, and
	 * enableOkButton keeps Login disabled while this is true.
	 */
	private boolean defaultCustomerId;
	/**
	 * True while the name field holds DEFAULT_NAME, cleared on the field's first focus gain.
	 */
	private boolean defaultName;
	/**
	 * Kept so that ok() can hand the same command line to DJJFrame.initialize.
	 */
	private String[] arguments;
	/**
	 * Maps the short customer id shown in the combo box to the full entry from the configuration
	 * list. For example "acme" maps to "acme_screener", so the full entry can be used when the
	 * user picks the short one.
	 */
	private HashMap<String,String> customerIdHashMap = new HashMap<String,String>();

	/**
	 * Creates new form BackboneTalk
	 */
	public BackboneTalk(final String[] argv) {
		// The arguments are stored before anything else so that ok() can use them, even when the
		// auto-login path returns early.
		arguments = argv;
		initComponents();
		String date = DJJFrame.getDate();
		// Logging is set up before the command line is parsed, so the log file name uses whatever
		// Args.isScreener holds at this point.
		setupLogger(date);
		log("Java version: " +System.getProperty("java.version"));
		log("Java home: " +System.getProperty("java.home"));
		log("Build date: " + Version.getBuildDate());
		log("Version: " + Version.getVersion());
		// A parse failure prints usage and ends the process with status 40 before any window is
		// shown.
		try {
			new Args(arguments);
		} catch (ParseException e) {
			Args.usage();
			log(Level.SEVERE, e.getMessage());
			System.exit(40);
		}
		// Print disk space.
		Launcher.logDiskSpace();
		// Start version check dialog.
		new VersionCheckDialog(new JFrame(), false);
		// A new instance swaps the role it was given and disables the radio button for the other
		// role, so the user cannot switch back.
		if (Args.newInstance) {
			// A new instance takes the opposite role.
			if (Args.isScreener) {
				Args.isScreener = false; // new instance has flipped roles,
			} else {
				Args.isScreener = true;
			}
			// User can't change the role if the new instance has been launched.
			System.out.println("New instance: " +Args.isScreener);
			// A screener instance disables Talent, and a talent instance disables Producer /
			// Screener.
			if (Args.isScreener) {
				DJTalentRadioButton.setEnabled(false);
			} else {
				producerScreenerRadioButton.setEnabled(false);
			}
		} else if (!Args.isScreenerSpecified) {
			// No role specified, so check configuration file.
			String lastRole = ConfigurationDialog.getLastRole();
			// With no role on the command line, the last saved role is used. Only the exact string
			// "Screener" selects screener, and anything else, or nothing saved, means Talent.
			if (lastRole != null) {
				Args.isScreener = lastRole.equals("Screener");
			} else {
				Args.isScreener = false; // Talent is the default
			}
		}
		// The two buttons share a ButtonGroup. Selecting screener deselects Talent, while passing
		// false leaves Talent selected as initComponents set it.
		producerScreenerRadioButton.setSelected(Args.isScreener);
		log(Level.INFO, "user.dir " +System.getProperty("user.dir"));
		okButton.requestFocus();
		// The combo editor's document is watched so that every edit of the customer id re-runs
		// enableOkButton through the DocumentListener methods.
		JTextComponent tc = (JTextComponent) customerIdComboBox.getEditor().getEditorComponent();
		tc.getDocument().addDocumentListener(this);
		log("CLASS PATH:  " +System.getProperty("java.class.path"));
		log(Level.INFO, "new instance " + Args.newInstance + " my role " + Args.isScreener);
		// A new instance always requires sign-on, so auto login is forced off and the checkbox is
		// locked. Otherwise the stored setting is used unless the command line gave one.
		if (Args.newInstance) {
			// If newInstance given, Auto Login MUST be false - we require sign on.
			Args.noSignOn = false;
			autoLoginCheckBox.setSelected(false);
			autoLoginCheckBox.setEnabled(false);
		} else if (! Args.noSignOnSpecified) {
			// No auto sign on specified, so check configuration file.
			Args.noSignOn = ConfigurationDialog.getAutoLogin();
			log(Level.INFO, "noSign on from config is " +Args.noSignOn);
		}
		String name = ConfigurationDialog.getUserName();
		log(Level.INFO, "USER NAME " +name + " role " +Args.isScreener);
		// A stored name is filled in even when auto login is off, so the user does not have to
		// type it again.
		if (name != null && name.length() > 0) { // should have something even if not an auto login.
			nameTextField.setText(name);
		}
		autoLoginCheckBox.setSelected(Args.noSignOn);
		log(Level.INFO, "noSignOn " +Args.noSignOn);
		// The stored list is only logged here. It is used below both for auto login and for
		// filling the combo box.
		String [] customerIdList = ConfigurationDialog.getCustomerIdList();
		if (customerIdList != null) {
			String s = "CustomerIdList: ";
			for (int i=0;i<customerIdList.length;i++) {
				s += customerIdList[i] + " ";
			}
			log(s);
		} else {
			log("CustomerIdList is null.");
		}
		// Auto login loads configuration for the first stored entry and calls ok() directly, so
		// the window never becomes visible. If the lookup throws, the code falls through and shows
		// the normal window.
		if (Args.noSignOn) {
			if (customerIdList != null) {
				addItems(customerIdList);
				try {
					getConfigurationInfo(customerIdList[0]);
					// Set here as well as in ok(), which reads the name field again.
					Args.name = nameTextField.getText();
					ok();
					return;
				} catch (ParseException e) {
					log(Level.INFO, e.getMessage());
				}
			}
		}
		// Clears any items added on the failed auto-login path so the combo box is rebuilt from
		// scratch.
		customerIdComboBox.removeAllItems();
		// A failed auto login filled the map already; addItems would skip every id as a duplicate.
		customerIdHashMap.clear();
		// Url may be passed in from previous instance. 
		if ( Args.serverConfigURL != null && Args.serverConfigURL.length() > 0) {
			customerIdComboBox.addItem(Args.serverConfigURL);
		} else if (customerIdList != null) {
			addItems(customerIdList);
		}		
		getRootPane().setDefaultButton(okButton);
		// After addItem the editor shows the first item. An empty editor here means nothing was
		// added, so the gray placeholder is installed instead.
		String s = ((JTextField) customerIdComboBox.getEditor().getEditorComponent()).getText();
		if (s == null || s.length() == 0) {
			customerIdComboBox.removeAllItems();
			customerIdComboBox.addItem(DEFAULT_CUSTOMER_ID);
			ComboBoxEditor editor = customerIdComboBox.getEditor();
			JTextField textField = (JTextField) editor.getEditorComponent();
			textField.setForeground(Color.GRAY);
			textField.selectAll();
			defaultCustomerId = true;
		}
		ComboBoxEditor editor = customerIdComboBox.getEditor();
		final JTextField textField = (JTextField) editor.getEditorComponent();
		// On focus gain the work is posted with invokeLater so it runs after focus handling
		// finishes. The first time, the placeholder is cleared, and later focus gains select the
		// existing text. defaultCustomerId is reset before setText, so the document event that
		// setText fires makes enableOkButton test the now-empty text and keep Login disabled.
		textField.addFocusListener(new java.awt.event.FocusListener() {
			public void focusGained(java.awt.event.FocusEvent e) {
				SwingUtilities.invokeLater(new Runnable () {
					public void run() {
						BackboneTalk.log(Level.INFO,"customer focus! " +defaultCustomerId);
						JTextField textField = (JTextField) e.getSource();
						if (defaultCustomerId) {
							defaultCustomerId = false;
							textField.setText("");
						} else {
							textField.selectAll();
						}
						textField.setForeground(Color.BLACK);
					}
				});
			}
			public void focusLost(java.awt.event.FocusEvent e) {
			}
		});
		// An empty name field gets a bold light-gray placeholder, which the focus listener below
		// clears on first focus.
		if (nameTextField.getText().length() == 0) {
			nameTextField.setText(DEFAULT_NAME);
			defaultName = true;
			nameTextField.setFont(new java.awt.Font("Lucida Grande",1,14));
			nameTextField.setForeground(new java.awt.Color(204,204,204));
		}
		// Same placeholder handling as the customer id editor. Clearing this field does not re-run
		// enableOkButton, because only key releases in the name field do.
		nameTextField.addFocusListener(new java.awt.event.FocusListener() {
			public void focusGained(java.awt.event.FocusEvent e) {
				SwingUtilities.invokeLater(new Runnable () {
					public void run() {
						if (defaultName) {
							defaultName = false;
							nameTextField.setText("");
						}
						nameTextField.setForeground(Color.BLACK);
					}
				});
			}
			public void focusLost(java.awt.event.FocusEvent e) {
			}
		});
		// With either placeholder showing, this leaves Login disabled until the user edits both
		// fields.
		enableOkButton();
		setVisible(true);
	}

	/**
	 * Tries three places for the log file in turn: the home-based log directory, then /tmp, then a
	 * file from File.createTempFile. The process exits with status 1 if all three fail. The chosen
	 * file gets a FileHandler on the root logger. For example, a talent user gets a file named
	 * "BackboneTalk-Talent." followed by the date and ".log".
	 */
	private void setupLogger(String date) {
		String logFileName = "BackboneTalk-";
		logFileName += Args.isScreener ? "Screener." : "Talent.";
		logFileName += date;
		File logFile = null;
		String homeDir = System.getProperty("user.home"); // $HOME on Unix
		logPath = homeDir +File.separator +LOG_DIR;
		File logDir = new File(logPath);
		// The result of mkdir is not checked, because the checks just below decide whether the
		// directory can be used.
		logDir.mkdir();
		if (logDir.exists() && logDir.isDirectory() && logDir.canWrite()) {
			// Directory is good.  Note that there is a race condition between
			// checking canWrite and the FileHandler not being writable, so...
		} else {
			log(Level.INFO,"Directory isn't writable: " +logDir.getAbsolutePath() + ". " + "Trying /tmp");
			logDir = new File("/tmp");
		}
		boolean fileCreated = false;
		if (logDir.exists() && logDir.isDirectory() && logDir.canWrite()) {
			try {
				String logFilePath = logDir.getAbsolutePath();
				logFile = new File(logFilePath +File.separator +logFileName +".log");
				log(Level.INFO, "Trying to create Log file " +logFile.getAbsolutePath());
				// The boolean result is ignored, so a file that already exists under this name
				// also counts as created.
				logFile.createNewFile();
				fileCreated = true;
			} catch (IOException e) {
				log(Level.INFO, "Unable to create log file: " +e.getMessage());
			}
		}  else 
			log(Level.INFO, "Log directory is not writable: " + " " +logDir.getAbsolutePath() + " Creating temporary file.");

		if (!fileCreated) {
			try {
				// createTempFile puts generated characters between the prefix and ".log" in the
				// system temp directory.
				logFile = File.createTempFile(logFileName, ".log");
				log(Level.INFO, "Created log file: " + logFile.getAbsolutePath());
			} catch (IOException e) {
				log("Unable to create temp file for log: " + e.getMessage());
				System.exit(1);
			}
		}	
		// Get the root logger
		Logger rootLogger = logger;
		Logger l = logger;
		// Climbs the parent chain to the top logger so the file handler receives records from
		// every logger in the process.
		while( (l = l.getParent()) != null )
		{
			rootLogger = l;
		}
		try {
			final FileHandler handler = new FileHandler(logFile.getAbsolutePath());
			handler.setFormatter(new java.util.logging.SimpleFormatter());
			rootLogger.addHandler(handler);
		} catch (IOException e) {
			log(Level.SEVERE, "Unable to create FileHandler for logging:  " + e.getMessage());
		}
	}

	private void addItems(String[] customerIdList) {
		for (int i=0;i<customerIdList.length;i++){
			String fullCustomerId = customerIdList[i];
			String cid;
			if (fullCustomerId.startsWith("http://") || fullCustomerId.startsWith("file://")) {
				// An explicit url is used as the customer id as is.
				cid = fullCustomerId;
			} else {
				// Customer Id may be delimited by ":" or "_" to separate role.
				String[] customerId = fullCustomerId.split(":");
				// A single token means there was no ":" in the entry, so "_" is tried as the
				// separator instead.
				if (customerId.length == 1) {
					customerId = fullCustomerId.split("_");
				}
				cid = customerId[0];
				log(Level.INFO, "fullCustomerId " +fullCustomerId + " customerId tokens length " + customerId.length);
			}
			log(Level.INFO, "customerId " +cid + " fullCustomerId " + fullCustomerId);
			// We save the full configuration item.
			String s = customerIdHashMap.get(cid);
			if (s == null) { // filter duplicates - this won't handle situations where same config entries have different customers attached so users should filter them.
				customerIdHashMap.put(cid, fullCustomerId); // save the full customer Id
				customerIdComboBox.addItem(cid);
			} else {
				// We have already seen this customerId
				log(Level.INFO, "Duplicate customer Id: " + s);
			}
		}
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 * WARNING: Do NOT modify this code. The content of this method is
	 * always regenerated by the Form Editor.
	 */

	private void initComponents() {
		// Builds the Swing form. Login starts disabled, Talent is selected, the customer id combo
		// box is editable, and the window closes with DISPOSE_ON_CLOSE. Each action or key
		// listener only forwards to a handler method below.
		buttonGroup1 = new javax.swing.ButtonGroup();
		jScrollPane1 = new javax.swing.JScrollPane();
		jTextArea1 = new javax.swing.JTextArea();
		okButton = new javax.swing.JButton();
		DJTalentRadioButton = new javax.swing.JRadioButton();
		nameTextField = new javax.swing.JTextField();
		jLabel1 = new javax.swing.JLabel();
		jLabel2 = new javax.swing.JLabel();
		producerScreenerRadioButton = new javax.swing.JRadioButton();
		cancelButton = new javax.swing.JButton();
		jLabel3 = new javax.swing.JLabel();
		errorLabel = new javax.swing.JLabel();
		customerIdComboBox = new javax.swing.JComboBox();
		autoLoginCheckBox = new javax.swing.JCheckBox();
		jLabel4 = new javax.swing.JLabel();

		jTextArea1.setColumns(20);
		jTextArea1.setRows(5);
		jScrollPane1.setViewportView(jTextArea1);

		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setTitle("Backbone Talk");
		// The icon is loaded from the classpath, and a missing resource would make getResource
		// return null here.
		setIconImage(new javax.swing.ImageIcon(getClass().getResource("/dj/Backbone-Talk-Icon.png")).getImage());

		okButton.setText("Login");
		okButton.setEnabled(false);
		okButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				okButtonActionPerformed(evt);
			}
		});

		buttonGroup1.add(DJTalentRadioButton);
		DJTalentRadioButton.setSelected(true);
		DJTalentRadioButton.setText("Talent");
		DJTalentRadioButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				DJTalentRadioButtonActionPerformed(evt);
			}
		});

		nameTextField.addKeyListener(new java.awt.event.KeyAdapter() {
			public void keyReleased(java.awt.event.KeyEvent evt) {
				nameTextFieldKeyReleased(evt);
			}
		});

		jLabel1.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
		jLabel1.setText("Your Name:");

		jLabel2.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
		jLabel2.setText("Role:");

		buttonGroup1.add(producerScreenerRadioButton);
		producerScreenerRadioButton.setText("Producer / Screener");
		producerScreenerRadioButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				producerScreenerRadioButtonActionPerformed(evt);
			}
		});

		cancelButton.setText("Cancel");
		cancelButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				cancelButtonActionPerformed(evt);
			}
		});

		jLabel3.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
		jLabel3.setText("Customer Id:");

		customerIdComboBox.setEditable(true);
		customerIdComboBox.setForeground(new java.awt.Color(204, 204, 204));

		autoLoginCheckBox.setText("Auto Login");
		autoLoginCheckBox.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
		autoLoginCheckBox.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
		autoLoginCheckBox.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				autoLoginCheckBoxActionPerformed(evt);
			}
		});

		jLabel4.setText("You can change later in Configure");

		// The form uses the org.jdesktop GroupLayout. Labels sit right-aligned in one column, the
		// inputs share a second column, and the Cancel and Login buttons are placed under the
		// error label.
		org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
				.add(layout.createSequentialGroup()
						.addContainerGap()
						.add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
								.add(layout.createSequentialGroup()
										.add(autoLoginCheckBox, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 122, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
										.add(jLabel4, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 246, Short.MAX_VALUE))
										.add(org.jdesktop.layout.GroupLayout.TRAILING, errorLabel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
										.add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
												.add(72, 72, 72)
												.add(cancelButton, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 90, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
												.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
												.add(okButton, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 99, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
												.add(54, 54, 54))
												.add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
														.add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
																.add(org.jdesktop.layout.GroupLayout.TRAILING, jLabel2, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
																.add(org.jdesktop.layout.GroupLayout.TRAILING, jLabel3, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
																.add(org.jdesktop.layout.GroupLayout.TRAILING, jLabel1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
																.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
																.add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING, false)
																		.add(layout.createSequentialGroup()
																				.add(DJTalentRadioButton)
																				.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 42, Short.MAX_VALUE)
																				.add(producerScreenerRadioButton))
																				.add(nameTextField)
																				.add(customerIdComboBox, 0, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))))
																				.add(27, 27, 27))
				);
		layout.setVerticalGroup(
				layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
				.add(layout.createSequentialGroup()
						.add(31, 31, 31)
						.add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
								.add(customerIdComboBox, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
								.add(jLabel3))
								.add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
										.add(layout.createSequentialGroup()
												.add(21, 21, 21)
												.add(jLabel1)
												.add(31, 31, 31))
												.add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
														.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
														.add(nameTextField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
														.add(26, 26, 26)))
														.add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
																.add(jLabel2)
																.add(DJTalentRadioButton)
																.add(producerScreenerRadioButton))
																.add(18, 18, 18)
																.add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
																		.add(autoLoginCheckBox)
																		.add(jLabel4))
																		.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
																		.add(errorLabel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 30, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
																		.add(18, 18, 18)
																		.add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
																				.add(cancelButton)
																				.add(okButton))
																				.addContainerGap())
				);

		// Sizes the frame to the preferred sizes of the layout.
		pack();
	}

	/**
	 * Resolves the chosen item to its full stored entry, or uses the typed text when it is not in
	 * the map, and loads configuration for it. On failure the message goes to errorLabel and the
	 * window stays open for another try. ok() runs only after a successful load.
	 */
	private void okButtonActionPerformed(java.awt.event.ActionEvent evt) {
		log("Action: BackboneTalk ok button");
		try {
			String item = (String) customerIdComboBox.getSelectedItem(); // This is a customer Id or a URL of a configuration file.
			String fullCustomerId = customerIdHashMap.get(item); // get the full customer ID or URL
			if (fullCustomerId == null) {
				fullCustomerId = item; // was not in the config file, so it's entered as is.
			}
			log(Level.INFO, "Selected item " +item + " fullCustomerId " + fullCustomerId);
			getConfigurationInfo(fullCustomerId); // May throw a ParseException if we can't find one, in which case we don't exit. 
		} catch (ParseException e) {
			errorLabel.setText(e.getMessage());
			return;
		}  
		ok(); // Doing this here allows us to throw the exception in which case we won't exit.
	}


	/**
	 * Copies the final choices from the form into Args, saves the name, the auto-login flag and
	 * the softphone preference, and saves the role only for a non-new instance. It then hides this
	 * window and starts the main frame on the event thread, after an optional network test.
	 */
	private void ok() {
		// set the user name passed to the signon dialog
		Args.name = nameTextField.getText();
		Args.isScreener = producerScreenerRadioButton.isSelected();
		Args.noSignOn = autoLoginCheckBox.isSelected();
		log(Level.INFO,"Name: " + Args.name + ", Role: " + (Args.isScreener ? "Screener" : "Talent") + " AutoLogin " + Args.noSignOn);
		String item = (String) customerIdComboBox.getSelectedItem();
		String fullCustomerId = customerIdHashMap.get(item);
		if (fullCustomerId == null) {
			fullCustomerId = item;
		}
		log(Level.INFO, "Customer Id: " + item + " fullCustomerId " + fullCustomerId);
		ConfigurationDialog.setUserName(Args.name);
		String s = Args.isScreener ? "Screener" : "Talent";
		log(Level.INFO, "Set lastRole " + s + " isScreener " + Args.isScreener + " noSignOn " + Args.noSignOn);
		// A new instance has a swapped role, so saving it would change the role that the next
		// normal launch uses.
		if (!Args.newInstance) ConfigurationDialog.setLastRole(s);
		ConfigurationDialog.setAutoLogin(Args.noSignOn);
		ConfigurationDialog.setShowSoftphonePreference(Args.showSoftphone);

		setVisible(false);
		// Deferred with invokeLater so the main frame is built after this event finishes and the
		// login window is already hidden.
		java.awt.EventQueue.invokeLater(new Runnable() {
			public void run() {
				if (Args.testNetworkAtStartup) {
					new NetworkTester();
				}
				DJJFrame.getInstance().initialize(arguments);
			}
		});

	}

	/**
	 * Cancel ends the whole process with status 0, not just this window.
	 */
	private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {
		log("Action: BackboneTalk cancel button");
		System.exit(0);
	}

	
	private void nameTextFieldKeyReleased(java.awt.event.KeyEvent evt) {
		enableOkButton();
	}

	private void DJTalentRadioButtonActionPerformed(java.awt.event.ActionEvent evt) {
		log("Action: BackboneTalk Talent checkBox " + DJTalentRadioButton.isSelected());
	}

	private void producerScreenerRadioButtonActionPerformed(java.awt.event.ActionEvent evt) {
		log("Action: BackboneTalk Screener checkBox " + producerScreenerRadioButton.isSelected());
	}
	private void autoLoginCheckBoxActionPerformed(java.awt.event.ActionEvent evt) {
		log("Action: BackboneTalk Auto Login checkBox " + autoLoginCheckBox.isSelected());

	}
	
	/**
	 * Login is enabled only when neither field shows its placeholder and both the name and the
	 * combo editor text are non-empty. For example, a typed name with an empty customer id still
	 * leaves Login disabled.
	 */
	private void enableOkButton() {
		if (defaultCustomerId || defaultName) {
			okButton.setEnabled(false);
		} else {
			String s = ((JTextField) customerIdComboBox.getEditor().getEditorComponent()).getText();
			boolean enabled = nameTextField.getText().length() > 0 && s != null && s.length() > 0;
			okButton.setEnabled(enabled);
		}
	}
	
	/**
	 * Each of the three document callbacks re-checks the Login state on every edit of the customer
	 * id.
	 */
	public void changedUpdate(DocumentEvent e) {
		enableOkButton();
		
	}

	public void insertUpdate(DocumentEvent e) {
		enableOkButton();

	}
	public void removeUpdate(DocumentEvent e) {
		enableOkButton();
	}

	/**
	 * Configuration servers tried in order by getConfigurationInfo, filled once when the class
	 * loads.
	 */
	private static ArrayList<String> urls;

	// The first server is the default.
	static {
		urls = new ArrayList<String>();
		// The stored server list is only split and logged, and its entries are not added to urls.
		String urlList = ConfigurationDialog.getServerConfigURLList();
		if (urlList != null && urlList.length() > 0) {
			String[] tokens = urlList.split(",");
			for (int i=0;i<tokens.length;i++) {
				log(Level.INFO, "Would have added " + tokens[i]);
			}
		}
		urls.add("http://configserver1.example");
		urls.add("http://configserver2.example");
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public static ArrayList<String> getServerURLs() {
		return urls;
	}

	/**
	 * Takes a token which is either a fully qualified URL or a customer id and
	 * finds/constructs a URL and calls into the common handler.
	 * 
	 * @param fullCustomerId
	 *            the customer id or URL.
	 */
	private void getConfigurationInfo(String fullCustomerId) throws ParseException {
		if (fullCustomerId.startsWith("http://") || fullCustomerId.startsWith("file://")) {
			// User has entered an explicit url.
			handleURL(fullCustomerId);
		} else {
			// The customerId might be composed of tokens that represents the customerId and the role.
			// Nothing special in URLS we just iterate over and then we log an error.
			Iterator<String> itr = urls.iterator();
			while (itr.hasNext()) {
				String urlString = itr.next();
				log(Level.INFO, "getConfigurationInfo:  " + urlString);
				URL url = null;
				try {
					// A malformed server address is skipped rather than ending the search.
					url = new URL(urlString);
				} catch (MalformedURLException e) {
					log(Level.WARNING, "Invalid url: " +urlString);
					continue;
				}
				String file = url.getFile();
				// Only a server address with no path gets the customer path added. For example, a
				// bare server with id "acme" and Producer / Screener selected becomes server +
				// "/BackboneTalk/CustomerConfig/acme_screener". An address with a path is used as
				// it stands.
				if (file == null || file.length() == 0) {
					String role = "talent";
					if (producerScreenerRadioButton.isSelected())
						role = "screener";
					urlString +="/BackboneTalk/CustomerConfig/" + fullCustomerId + "_" + role;
				}
				try {
					handleURL(urlString, fullCustomerId);
					saveArguments();
					return; // if one of these worked, proceed, otherwise they log an error and return.
				} catch (ParseException e) {
					log(Level.WARNING, e.getMessage());
				}
			}	
			errorLabel.setText("Unable to find configuration information!");
			throw new ParseException("Unable to find CustomerID contact support!", 0);
		}
	}

	
	/**
	 * Called after each successful server load and has no body.
	 */
	private void saveArguments() {
	}

	/**
	 * Takes a URL is string form and calls into the common handler.
	 * @param urlString
	 */
	private void handleURL(String urlString) throws ParseException {
		// A null customer id makes updateCustomerIdList record the URL itself as the current
		// entry.
		handleURL(urlString,null);
	}

	/**
	 * Reads the whole resource at the URL and turns its lines into command-line arguments for
	 * Args. A malformed URL, an open or read failure, an empty resource, or a resource with no
	 * usable lines each end in a ParseException.
	 */
	private void handleURL(String urlString, String fullCustomerId) throws ParseException {
		log(Level.INFO,"Trying URL: " +urlString + " fullCustomerId " + fullCustomerId);
		URL url = null;
		try {
			url = new URL(urlString);
		} catch (MalformedURLException e) {
			throw new ParseException("Malformed URL!",0);
		}

		// Read the stream to its end.
		InputStream in;
		try {
			in = url.openStream();
		} catch (Exception e) {
			throw new ParseException("Unable to open URL " + url +": " + e.getMessage(),0);
		}
		byte[] data = null;
		int n;
		// Reads in 4096-byte chunks and copies each chunk onto a new array one chunk longer, so
		// data ends up holding exactly the bytes read. The loop ends when read returns 0 or -1.
		for (;;) {
			byte[] buf = new byte[4096];
			try {
				n = in.read(buf);
			} catch (IOException e) {
				try { in.close(); } catch (IOException ee) { }
				throw new ParseException("Unable to read data at "+url,0);
			}
			if (n <=0) break;
			if (data == null) {
				data = java.util.Arrays.copyOf(buf, n);
			} else {
				byte[] newData = new byte[data.length + n];
				System.arraycopy(data, 0, newData, 0, data.length);
				System.arraycopy(buf, 0, newData, data.length, n);
				data = newData;
			}
		}
		try { in.close(); } catch (IOException e) { }
		// data stays null only when the first read returns nothing.
		if (data == null) {
			throw new ParseException("No data available at " +url,0);
		}
		// Bytes are decoded with the platform default charset and split on newline characters.
		String[] tokens = new String(data).split("\n");
		ArrayList<String> args = new ArrayList<String>();
		log(Level.INFO,"Using configuration from " + url);
		log(Level.INFO, new String(data));
		for (int i=0;i<tokens.length; i++) {
			if (tokens[i].length() > 0) {
				// Lines whose first character is "#" are skipped entirely.
				if (tokens[i].startsWith("#"))
					continue; // comment
				// Handle malformed command line entries so they start up properly.
				// Users can have dangling comments at the end of a line of useable data, so we strip them.
				int ix = tokens[i].indexOf("#");
				// A trailing "#" comment is cut off. The first space then splits the line into an
				// argument and a value. For example "-x 5 # note" becomes "-x 5 " and then the two
				// arguments "-x" and "5 ", and the value keeps its trailing space. A line without
				// a space becomes one argument.
				if (ix > 0) {
					tokens[i] = tokens[i].substring(0, ix);
				}
				ix = tokens[i].indexOf(" ");
				if (ix > 0) {
					// We have a "raw value" config entry, that we transform into a standard command line arg.
					args.add(tokens[i].substring(0,ix)); // the argument
					args.add(tokens[i].substring(ix+1)); // the value
				} else {
					args.add(tokens[i]);
				}
			}
		}
		// Only a non-empty argument list is parsed and validated, and the customer id list is
		// updated only after that succeeds. A file holding only comments or blank lines ends in a
		// ParseException.
		if (args.size() > 0) {
			Args.parseArgs(args.toArray(new String[0]));
			Args.validate();
			ConfigurationDialog.initializeArgs();
			// Update the list of customerIds
			updateCustomerIdList(urlString, fullCustomerId);
		}  else {
			throw new ParseException("No data at " +urlString,0);
		}
	}

	/**
	 * Saves the stored customer id list again with the current entry first and duplicates removed.
	 * For example, stored "b,a,b" with current "a" gives ids [b, a], then [b] after removing "a",
	 * and finally "a,b". The current entry is the customer id when one is given, otherwise the
	 * URL.
	 */
	private void updateCustomerIdList(String urlString, String customerId) {
		String currentId;
		if (customerId != null) {
			currentId = customerId; // this is a customer id
		} else {
			currentId = urlString; // this is a url, probably entered by the user
		}

		log(Level.INFO, "CustomerId: " +customerId + " current " +currentId);
		String[] customerIdList = ConfigurationDialog.getCustomerIdList();
		ArrayList<String> ids = new ArrayList<String>();
		if (customerIdList != null) {
			for (int i=0;i<customerIdList.length;i++) {
				log(Level.INFO, "Entry in customerConfigList: " +customerIdList[i]);
				// Keeps the first occurrence of each stored entry and keeps their order.
				if (!ids.contains(customerIdList[i])) {
					log(Level.INFO,"Existing customer " + customerIdList[i]);			
					ids.add(customerIdList[i]);
				}
			}
		}
		// The current id goes first in the list.
		ids.remove(currentId);
		// construct a comma separated list
		String list = currentId;
		Iterator<String> itr = ids.iterator();
		while (itr.hasNext()) {
			String cid = itr.next();
			list += ","+cid;
		}
		
		log(Level.INFO,"Updated customer id list: " + list);
		ConfigurationDialog.setCustomerIdList(list);

	}


	/**
	 * Uses Nimbus if its class can be loaded from the com.sun package, otherwise the
	 * cross-platform look and feel. Any failure is ignored and the current look and feel stays.
	 */
	private static void setLookAndFeel() {
		boolean hasNimbus = false;
		try {
			Class.forName("com.sun.java.swing.plaf.nimbus.NimbusLookAndFeel");
			hasNimbus = true;
		} catch (ClassNotFoundException ignore) {
			;// ignore
		}
		log("Has Nimbus: " +hasNimbus);

		try {
			if (hasNimbus) {
				UIManager.setLookAndFeel("com.sun.java.swing.plaf.nimbus.NimbusLookAndFeel");
			} else {
				javax.swing.UIManager.setLookAndFeel(javax.swing.UIManager.getCrossPlatformLookAndFeelClassName());
			}
		} catch (Exception ignore) {
			;//ignore
		}
	}


	public static void main(final String args[]) {
		// These system properties are set before any window exists, because they are meant to
		// affect the macOS menu bar and application menu.
		System.setProperty("apple.laf.useScreenMenuBar", "true");
		System.setProperty("com.apple.mrj.application.apple.menu.about.name", "Talk?");
		// Only an os.name that does not start with "Mac" gets the look and feel chosen here, so
		// macOS keeps its default one.
		if (System.getProperty("os.name").indexOf("Mac") != 0) {
			//use Java L&F
			setLookAndFeel();
		}
		// The window is built on the event thread, where the constructor's Swing calls and its
		// dialogs run.
		java.awt.EventQueue.invokeLater(new Runnable() {

			public void run() {
				new BackboneTalk(args);
			}
		});

	}

	// Variables declaration - do not modify
	private javax.swing.JRadioButton DJTalentRadioButton;
	private javax.swing.JCheckBox autoLoginCheckBox;
	private javax.swing.ButtonGroup buttonGroup1;
	private javax.swing.JButton cancelButton;
	/**
	 * Editable combo box whose items are short customer ids or URLs. Its editor text is what
	 * enableOkButton and the placeholder logic check.
	 */
	private javax.swing.JComboBox customerIdComboBox;
	/**
	 * Shows the message of a failed configuration lookup so the user can correct the customer id.
	 */
	private javax.swing.JLabel errorLabel;
	private javax.swing.JLabel jLabel1;
	private javax.swing.JLabel jLabel2;
	private javax.swing.JLabel jLabel3;
	private javax.swing.JLabel jLabel4;
	private javax.swing.JScrollPane jScrollPane1;
	private javax.swing.JTextArea jTextArea1;
	/**
	 * Its key releases trigger enableOkButton, and its text becomes Args.name in ok().
	 */
	private javax.swing.JTextField nameTextField;
	private javax.swing.JButton okButton;
	private javax.swing.JRadioButton producerScreenerRadioButton;
	// End of variables declaration

}
