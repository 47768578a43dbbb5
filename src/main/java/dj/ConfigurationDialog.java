/*
 * Shows and saves this client's settings: a Swing dialog with a Settings tab for line count,
 * auto-answer modes, talkback and audio devices, and an Info tab that displays connection details.
 * Static helpers move values between the shared Args fields and java.util.prefs. Most keys are
 * scoped by conference id and role; a few are stored once and shared by every role. initializeArgs
 * must run once Args holds the command-line values: it saves the values that were given and fills
 * the rest from storage. The dialog copies Args into its controls, a background thread asks the
 * main frame for fresh device lists every three seconds while the dialog is visible, and OK writes
 * the edits back to Args and preferences, notifies the main frame, then exits or hides.
 */
package dj;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

public class ConfigurationDialog extends JDialog {
    private static final Logger logger = Logger.getLogger(ConfigurationDialog.class.getName());

    private static final String PREFERENCE_PREFIX = "";
    /**
     * Each key constant is used either through setPreference/getPreference, which add the
     * conference and role scope, or through putPreference and a direct get, which store it once
     * for every role; a key must always go through the same pair, or its value is written under
     * one name and looked for under another.
     */
    private static final String ALLOW_REMOTE_SHUTDOWN = PREFERENCE_PREFIX + "ALLOW_REMOTE_SHUTDOWN";
    private static final String ALLOW_TALKBACK_TO_DJ = PREFERENCE_PREFIX + "ALLOW_TALKBACK_TO_DJ";
    private static final String ALLOW_TALKBACK_TO_HQ = PREFERENCE_PREFIX + "ALLOW_TALKBACK_TO_HQ";
    private static final String ALLOW_TALKBACK_TO_LQ = PREFERENCE_PREFIX + "ALLOW_TALKBACK_TO_LQ";

    private static final String ATTENUATION_WHEN_SPEAKING = PREFERENCE_PREFIX + "ATTENUATION_WHEN_SPEAKING";
    private static final String AUDIO_QUALITY = PREFERENCE_PREFIX + "AUDIO_QUALITY";
    private static final String AUTO_CONFERENCE = PREFERENCE_PREFIX + "AUTO_CONFERENCE";

    private static final String AUTO_SHUTDOWN_TIMEOUT = PREFERENCE_PREFIX + "AUTO_SHUTDOWN_TIMEOUT";
    private static final String BRIDGE_CONTROL_PORT = PREFERENCE_PREFIX + "BRIDGE_CONTROL_PORT";
    private static final String BRIDGE_IP = PREFERENCE_PREFIX + "BRIDGE_IP";
    private static final String BRIDGE_SIP_PORT = PREFERENCE_PREFIX + "BRIDGE_SIP_PORT";

    private static final String CONFERENCE_AUDIO_QUALITY = PREFERENCE_PREFIX + "CONFERENCE_AUDIO_QUALITY";
    private static final String CONFERENCE_ID = PREFERENCE_PREFIX + "CONFERENCE_ID";
    private static final String CUSTOMER_ID_LIST = PREFERENCE_PREFIX + "CUSTOMER_ID_LIST";

    /**
     * Defaults are kept as strings because they are handed to Preferences.get as the fallback and
     * only then parsed, e.g. getIntPreference(BRIDGE_SIP_PORT, DEFAULT_BRIDGE_SIP_PORT) yields
     * 5062 when nothing is stored.
     */
    private static final String DEFAULT_ALLOW_REMOTE_SHUTDOWN = "false";
    private static final String DEFAULT_ALLOW_TALKBACK_TO_DJ = "true";
    private static final String DEFAULT_ALLOW_TALKBACK_TO_HQ = "true";
    private static final String DEFAULT_ALLOW_TALKBACK_TO_LQ = "false";
    private static final String DEFAULT_ATTENUATION_WHEN_SPEAKING = "0";
    private static final String DEFAULT_AUTO_SHUTDOWN_TIMEOUT = "0";
    public static final String DEFAULT_BRIDGE_CONTROL_PORT = "6666";
    public static final String DEFAULT_BRIDGE_SIP_PORT = "5062";
    private static final String DEFAULT_CONFERENCE_AUDIO_QUALITY = "high";
    private static final String DEFAULT_DJ_AUDIO_QUALITY = "high";
    private static final String DEFAULT_DISABLE_CONFERENCE = "false";
    public static final String DEFAULT_ECHO_SERVER_PORT = "9999";
    private static final String DEFAULT_OFF_THRESH = "0";
    private static final String DEFAULT_REMOTE_SHUTDOWN_DELAY = "0";
    private static final String DEFAULT_TEST_NETWORK_PACKETS = "0";
    private static final String DEFAULT_TEST_NETWORK_PERIOD = "0";
    public static final String DEFAULT_WATCHDOG_SERVER_PORT = "9999";
    private static final String DISABLE_CONFERENCE = PREFERENCE_PREFIX + "DISABLE_CONFERENCE";
    private static final String DONT_REMIND_NEW_VERSION = PREFERENCE_PREFIX + "DONT_REMIND_NEW_VERSION";
    /**
     * The stored key text differs from the constant name here; the string is what lands in
     * storage, so changing it would leave names already saved unread.
     */
    private static final String DJ_NAME = PREFERENCE_PREFIX + "DJ_USERNAME";

    private static final String ECHO_SERVER_IP = PREFERENCE_PREFIX + "ECHO_SERVER_IP";
    private static final String ECHO_SERVER_PORT = PREFERENCE_PREFIX + "ECHO_SERVER_PORT";

    private static final String GUEST_ID = PREFERENCE_PREFIX + "GUEST_ID";
    private static final String GUEST_PHONE_NUMBER = PREFERENCE_PREFIX + "GUEST_PHONE_NUMBER";

    private static final String JITSI = PREFERENCE_PREFIX + "JITSI";

    private static final String LAST_ROLE= PREFERENCE_PREFIX + "LAST_ROLE";
    private static final String LISTEN_ONLY = PREFERENCE_PREFIX + "LISTEN_ONLY";

    private static final String MAIN_ID = PREFERENCE_PREFIX + "MAIN_ID";
    private static final String MICROPHONE = PREFERENCE_PREFIX + "MICROPHONE";
    private static final String MONITOR_SHOWMIX = PREFERENCE_PREFIX + "MONITOR_SHOWMIX";

    private static final String NEW_VERSION_AVAILABLE = PREFERENCE_PREFIX + "NEW_VERSION_AVAILABLE";    
    private static final String NO_SCREENER = PREFERENCE_PREFIX + "NO_SCREENER";
    private static final String NO_SIGN_ON = PREFERENCE_PREFIX + "NO_SIGN_ON";
    private static final String NUMBER_OF_LINES = PREFERENCE_PREFIX + "NUMBER_OF_LINES";
    private static final String OFF_THRESH = PREFERENCE_PREFIX + "OFF_THRESH";

    private static final String PHONE_NUMBER = PREFERENCE_PREFIX + "PHONE_NUMBER";
    /**
     * As with the name key, the stored text is the short form, not the constant's spelling.
     */
    private static final String INCOMING_PHONE_NUMBERS = PREFERENCE_PREFIX + "IN_PHONE_NUMBERS";
    private static final String OUTGOING_PHONE_NUMBERS = PREFERENCE_PREFIX + "OUT_PHONE_NUMBERS";

    private static final String REMOTE_SHUTDOWN_DELAY = PREFERENCE_PREFIX + "REMOTE_SHUTDOWN_DELAY";
    private static final String RESERVE_LAST_LINE = PREFERENCE_PREFIX + "RESERVE_LAST_LINE";

    private static final String SERVER_CONFIG_URL_LIST = PREFERENCE_PREFIX + "SERVER_CONFIG_URL_LIST";
    private static final String SHOWMIX_MICROPHONE = PREFERENCE_PREFIX + "SHOWMIX_MICROPHONE";
    private static final String SHOWMIX_SPEAKER = PREFERENCE_PREFIX + "SHOWMIX_SPEAKER";

    private static final String SHOW_PHONE_BOOK = PREFERENCE_PREFIX + "SHOW_PHONE_BOOK";
    private static final String SHOW_SOFTPHONE = PREFERENCE_PREFIX + "SHOW_SOFTPHONE";
    private static final String SHOW_TALK_BUTTON = PREFERENCE_PREFIX + "SHOW_TALK_BUTTON";
    private static final String SHOW_TALK_LISTEN_BUTTONS = PREFERENCE_PREFIX + "SHOW_TALK_LISTEN_BUTTONS";

    /**
     * Read and written through the scoped helpers, so the role prefix is added in front of this
     * key's own text, which already names the screener role.
     */
    private static final String SCREENER_NAME = PREFERENCE_PREFIX + "SCREENER_USERNAME";
    private static final String SCREENER_RING = PREFERENCE_PREFIX + "SCREENER_RING";
    private static final String SOFTPHONE_LOG_LEVEL = PREFERENCE_PREFIX + "SOFTPHONE_LOG_LEVEL";
    private static final String SPEAKER = PREFERENCE_PREFIX + "SPEAKER";
    private static final String STAND_ALONE = PREFERENCE_PREFIX + "STAND_ALONE";
    
    private static final String TEST_NETWORK_PACKETS = PREFERENCE_PREFIX + "TEST_NETWORK_PACKETS";
    private static final String TEST_NETWORK_PERIOD = PREFERENCE_PREFIX + "TEST_NETWORK_PERIOD";
    private static final String TITLE = PREFERENCE_PREFIX + "TITLE";
    
    private static final String USER_NAME = PREFERENCE_PREFIX + "USER_NAME";
    
    private static final String VOLUME_SLIDER_VALUE = PREFERENCE_PREFIX + "VOLUME_SLIDER_VALUE";

    
    /**
     * Set by the three-argument constructor; when true, OK, Cancel and the window close box all
     * end the process instead of hiding the dialog.
     */
    private boolean exitOnClose = true;
    /**
     * Poller started only by the three-argument constructor; a dialog built with the two-argument
     * constructor has none and this stays null.
     */
    private DeviceUpdater deviceUpdater;
    
    /**
     * Cached log level, so getSoftphoneLogLevel needs no preference lookup; it is 0 until
     * initializeArgs or setSoftphoneLogLevel runs.
     */
    private static int softphoneLogLevel;
    /**
     * True only while fillDeviceComboBoxes rebuilds the combo boxes; the show-mix combo handlers
     * check it so the selection events fired by removing and adding items are not saved as user
     * choices.
     */
    private boolean fillingDeviceComboBoxes;
    
    /**
     * Both overloads forward to DJJFrame.log, so this dialog's messages go wherever the main frame
     * sends its own; the one-argument form logs at INFO.
     */
    private static void log(String msg) {
        log(Level.INFO,  msg);
    }

    private static void log(Level level, String msg) {
        DJJFrame.log(level, msg);
    }
    
    /**
     * Background poller bound to one dialog instance: as an inner class it reads that dialog's
     * visibility, and it keeps running until done() is called, whether or not the dialog is shown.
     */
    class DeviceUpdater extends Thread {
        private boolean done;
        public DeviceUpdater() {
            // The thread starts as soon as the object is built, so callers must not call start()
            // again; Thread throws IllegalThreadStateException on a second start.
            start();
        }
        
        @Override
        public void run() {
            while (! done) {
                // Device lists are only refreshed while the dialog is on screen; while it is
                // hidden the loop just sleeps.
                if (ConfigurationDialog.this.isVisible()) {
                    DJJFrame.getInstance().getInputAndOutputDevices();
                }

                // Three seconds between checks; an interrupt only cuts one sleep short and the
                // loop goes on, so stopping relies on done().
                try { Thread.sleep(3000); } catch (InterruptedException ex) {}     
            }
        }
        
        /**
         * Sets the flag the loop tests; the thread ends after its current sleep and any refresh,
         * so up to about three seconds later.
         */
        public void done() {
            done = true;
        }
    }

    /**
     * Maps a quality name, compared case-insensitively, to an encoding string; several names share
     * one result, e.g. "opus" and "OPUS_16K" both give opus/16000/1. A null argument throws
     * NullPointerException because the comparison is called on it.
     */
    public static String getEncodedAudioQuality(String audioQuality) {
        if (audioQuality.equalsIgnoreCase("low")) {
            return "PCMU/8000/1";
        } else if (audioQuality.equalsIgnoreCase("g722")) {
            return "G722/16000/1";          
        } else if (audioQuality.equalsIgnoreCase("g722_stereo")) {
            return "G722/16000/2";          
        } else if (audioQuality.equalsIgnoreCase("opus") ||
                   audioQuality.equalsIgnoreCase("opus_16k")) {
            return "opus/16000/1";          
        } else if (audioQuality.equalsIgnoreCase("opus_stereo") ||
                   audioQuality.equalsIgnoreCase("opus_16k_stereo")) {
            return "opus/16000/2";          
        } else if (audioQuality.equalsIgnoreCase("opus48k") ||
                   audioQuality.equalsIgnoreCase("opus_48k")) {
            return "opus/48000/1";          
        } else if (audioQuality.equalsIgnoreCase("opus_48k_stereo")) {
            return "opus/48000/2";          
        } else if (audioQuality.equalsIgnoreCase("aac")) {
            return "aac/44100/1";          
        } else if (audioQuality.equalsIgnoreCase("aac_stereo")) {
            return "aac/44100/2";          
        } else if (audioQuality.equalsIgnoreCase("high")) {
            return "PCM/16000/1";         
        } else if (audioQuality.equalsIgnoreCase("ultra_high")) {
            return "PCM/48000/1";          
        } else if (audioQuality.equalsIgnoreCase("low_stereo")) {
            return "PCM/8000/2";          
        } else if (audioQuality.equalsIgnoreCase("high_stereo")) {
            return "PCM/16000/2";          
        } else if (audioQuality.equalsIgnoreCase("ultra_high_stereo")) {
            return "PCM/48000/2";         
        } else if (audioQuality.equalsIgnoreCase("CD")) {
            return "PCM/44100/2";         
        }

        // Any name not matched above, e.g. "medium", falls back to the same value as "low".
        return "PCMU/8000/1";
    }
    
    /**
     * Writes the key exactly as given, with no conference or role scope, so one value is shared by
     * every role and conference; values read back with a direct Preferences get must be written
     * here, not through setPreference.
     */
    private static void putPreference(String preference, String value) {
        log("putting pref " + preference + " value '" + value + "'");
        Preferences preferences = Preferences.userNodeForPackage(ConfigurationDialog.class);
        preferences.put(preference, value);

        // flush pushes the node to the backing store and sync reloads it; any exception from
        // either is caught and dropped, so the caller never learns whether the value reached
        // storage.
        try {
            preferences.flush();
            preferences.sync();
        } catch (Exception ex) {
        }
    }
    
    /**
     * Role comes from Args.isScreener and the optional conference from Args.conferenceId at the
     * moment of each call, so both must be settled before any value is saved or read, or writes
     * and reads land under different keys.
     */
    private static void setPreference(String preference, String value) {
        Preferences preferences = Preferences.userNodeForPackage(ConfigurationDialog.class);
        
        String scopedPreference;
        
        // Keys are scoped by conference id (if any) and by role.
        if (Args.conferenceId == null) {
            // e.g. key K for a DJ with no conference becomes DJ_K; for a screener in conference 42
            // it becomes 42_SCREENER_K.
            scopedPreference = (Args.isScreener ? "SCREENER" : "DJ") + "_" + preference;
        } else {
            scopedPreference = Args.conferenceId + "_" + (Args.isScreener ? "SCREENER" : "DJ") + "_" + preference;
        }

        preferences.put(scopedPreference, value);

        try {
            preferences.flush();
            preferences.sync();
        } catch (Exception ex) {
        }
    }

    /**
     * Only the exact text "true" counts; a missing key reads as the empty default and gives false,
     * and "TRUE" also gives false.
     */
    private static boolean getBooleanPreference(String preference) {
        return getPreference(preference).equals("true");
    }

    /**
     * The default string is parsed the same way as a stored value; a stored non-integer throws
     * NumberFormatException to the caller rather than falling back to the default.
     */
    private static int getIntPreference(String preference, String defaultValue) {
        return Integer.parseInt(getPreference(preference, defaultValue));
    }

    private static String getPreference(String preference) {
        return getPreference(preference, "");
    }

    /**
     * Builds the same scoped key as setPreference, so the two must change together; the default is
     * returned only when that scoped key is absent.
     */
    private static String getPreference(String preference, String defaultValue) {
        String scopedPreference;
        
        if (Args.conferenceId == null) {
            scopedPreference = (Args.isScreener ? "SCREENER" : "DJ") + "_" + preference;
        } else {
            scopedPreference = Args.conferenceId + "_" + (Args.isScreener ? "SCREENER" : "DJ") + "_" + preference;
        }

        return Preferences.userNodeForPackage(ConfigurationDialog.class).get(scopedPreference, defaultValue);
    }

    /**
     * Each caller panel id gets its own key, e.g. panel 3 stores under the volume key followed by
     * _3, inside the usual role and conference scope.
     */
    public static void setVolumeSliderValue(int callerPanelId, int value) {
        setPreference(VOLUME_SLIDER_VALUE + "_" + callerPanelId, String.valueOf(value));
    }
    
    /**
     * Returns the stored text, or an empty string when this panel never saved a value; parsing is
     * left to the caller.
     */
    public static String volumeSliderValue(int callerPanelId) {
        return getPreference(VOLUME_SLIDER_VALUE + "_" + callerPanelId);
    }

    /**
     * Incoming and outgoing number lists are each stored as one string, scoped by role and
     * conference; no format is checked here.
     */
    public static void setIncomingPhoneNumbers(String incomingPhoneNumbers) {
        setPreference(INCOMING_PHONE_NUMBERS, incomingPhoneNumbers);
    }

    public static String getIncomingPhoneNumbers() {
        return getPreference(INCOMING_PHONE_NUMBERS, "");
    }

    public static void setOutgoingPhoneNumbers(String outgoingPhoneNumbers) {
        setPreference(OUTGOING_PHONE_NUMBERS, outgoingPhoneNumbers);
    }

    public static String getOutgoingPhoneNumbers() {
        return getPreference(OUTGOING_PHONE_NUMBERS, "");
    }

    /**
     * User name and last role are read with a direct get and written through putPreference, so
     * unlike most settings they are shared across roles and conferences.
     */
    public static String getUserName() {
        return Preferences.userNodeForPackage(ConfigurationDialog.class).get(USER_NAME, "");
    }

    public static void setUserName(String userName) {
        putPreference(USER_NAME, userName);
    }

    public static String getLastRole() {
        return Preferences.userNodeForPackage(ConfigurationDialog.class).get(LAST_ROLE, "");
    }

    public static void setLastRole(String role) {
        putPreference(LAST_ROLE, role);
    }

    /**
     * Updates the cached level and also saves it in the scoped store, so a later initializeArgs
     * with no command-line level restores it.
     */
    public static void setSoftphoneLogLevel(int softphoneLogLevel) {
        ConfigurationDialog.softphoneLogLevel = softphoneLogLevel;
        setPreference(SOFTPHONE_LOG_LEVEL, String.valueOf(softphoneLogLevel));
    }

    public static int getSoftphoneLogLevel() {
        return softphoneLogLevel;
    }

    /**
     * Reconciles each setting between Args and the scoped store, one key at a time: a value given
     * in Args is saved, replacing what was stored; otherwise Args is filled from storage or a
     * default. What counts as given differs by field: a *Specified flag, non-null, a non-negative
     * number, a positive count or a non-zero port. Args.isScreener and Args.conferenceId must be
     * set first, because every scoped key depends on them.
     */
    public static void initializeArgs() {
        // Only a positive level counts as given; otherwise the stored level is used, defaulting to
        // 3, and a stored non-integer throws NumberFormatException.
        if (Args.softphoneLogLevel > 0) {
            softphoneLogLevel = Args.softphoneLogLevel;
            setPreference(SOFTPHONE_LOG_LEVEL, String.valueOf(Args.softphoneLogLevel));
        } else {
            softphoneLogLevel = getIntPreference(SOFTPHONE_LOG_LEVEL, "3");
        }

        // Booleans carry a separate *Specified flag because false is a real value and could not
        // mark that nothing was given.
        if (Args.allowRemoteShutdownSpecified) {
            setPreference(ALLOW_REMOTE_SHUTDOWN, String.valueOf(Args.allowRemoteShutdown));
        } else {
            Args.allowRemoteShutdown = getBooleanPreference(ALLOW_REMOTE_SHUTDOWN);
        }

        // This key is always written back, so after the first run it exists even when only the
        // default applied; an empty stored value counts as unset.
        String preference = getPreference(ALLOW_TALKBACK_TO_DJ);

        if (preference == null || preference.length() == 0) {
            preference = DEFAULT_ALLOW_TALKBACK_TO_DJ;
        }

        setPreference(ALLOW_TALKBACK_TO_DJ, preference);
        Args.allowTalkbackToDJ = preference.equals("true");
        log("talkback to DJ: " + preference + " " + Args.allowTalkbackToDJ);

        preference = getPreference(ALLOW_TALKBACK_TO_HQ);

        if (preference == null || preference.length() == 0) {
            preference = DEFAULT_ALLOW_TALKBACK_TO_HQ;
        }

        preference = "true";
        setPreference(ALLOW_TALKBACK_TO_HQ, preference);
        Args.allowTalkbackToHQ = preference.equals("true");

        preference = getPreference(ALLOW_TALKBACK_TO_LQ);

        if (preference == null || preference.length() == 0) {
            preference = DEFAULT_ALLOW_TALKBACK_TO_LQ;
        }

        preference = "false";
        setPreference(ALLOW_TALKBACK_TO_LQ, preference);
        Args.allowTalkbackToLQ = preference.equals("true");
        log("LQ:  " + preference + " allow " + Args.allowTalkbackToLQ);

        // Same pattern as talkback to DJ: a missing or empty value becomes false and is stored,
        // then Args.monitorShowMix mirrors it.
        preference = getPreference(MONITOR_SHOWMIX);

        if (preference == null || preference.length() == 0) {
            preference = "false";
        }

        setPreference(MONITOR_SHOWMIX, preference);
        Args.monitorShowMix = preference.equals("true");

        // For these numbers a negative value means not given, so 0 passed on the command line is
        // saved rather than replaced by the stored value.
        if (Args.attenuationWhenSpeaking >= 0) {
            setPreference(ATTENUATION_WHEN_SPEAKING, String.valueOf(Args.attenuationWhenSpeaking));
        } else {
            Args.attenuationWhenSpeaking = getIntPreference(ATTENUATION_WHEN_SPEAKING, DEFAULT_ATTENUATION_WHEN_SPEAKING);
        }
        
        if (Args.offThresh >= 0) {
            setPreference(OFF_THRESH, String.valueOf(Args.offThresh));
        } else {
            Args.offThresh = getIntPreference(OFF_THRESH, DEFAULT_OFF_THRESH);
        }

        if (Args.audioQuality != null) {
            setPreference(AUDIO_QUALITY, Args.audioQuality);
        } else {
            Args.audioQuality = getPreference(AUDIO_QUALITY, DEFAULT_DJ_AUDIO_QUALITY);
        }

        log("Setting audio quality to " + Args.audioQuality);

        if (Args.autoShutdownTimeout >= 0) {
            setPreference(AUTO_SHUTDOWN_TIMEOUT, String.valueOf(Args.autoShutdownTimeout));
        } else {
            Args.autoShutdownTimeout = getIntPreference(AUTO_SHUTDOWN_TIMEOUT, DEFAULT_AUTO_SHUTDOWN_TIMEOUT);
        }

        // Ports use 0 as not given, so the stored port or the default (6666 for control, 5062 for
        // SIP) takes over; a port of 0 can never be saved through this path.
        if (Args.bridgeControlPort != 0) {
            setPreference(BRIDGE_CONTROL_PORT, String.valueOf(Args.bridgeControlPort));
        } else {
            Args.bridgeControlPort = getIntPreference(BRIDGE_CONTROL_PORT, DEFAULT_BRIDGE_CONTROL_PORT);
        }

        if (Args.bridgeIP != null) {
            setPreference(BRIDGE_IP, Args.bridgeIP);
        } else {
            // Unlike the numeric settings there is no default address; a missing value leaves
            // Args.bridgeIP as an empty string, not null.
            Args.bridgeIP = getPreference(BRIDGE_IP);
        }

        if (Args.bridgeSIPPort != 0) {
            setPreference(BRIDGE_SIP_PORT, String.valueOf(Args.bridgeSIPPort));
        } else {
            Args.bridgeSIPPort = getIntPreference(BRIDGE_SIP_PORT, DEFAULT_BRIDGE_SIP_PORT);
        }

        if (Args.conferenceAudioQuality != null) {
            setPreference(CONFERENCE_AUDIO_QUALITY, Args.conferenceAudioQuality);
        } else {
            Args.conferenceAudioQuality = getPreference(CONFERENCE_AUDIO_QUALITY, DEFAULT_CONFERENCE_AUDIO_QUALITY);
        }

        log("Setting conference audio quality to " + Args.conferenceAudioQuality);

        // The conference id is only saved, never read back here: it is part of every scoped key,
        // so this method cannot look it up from storage.
        if (Args.conferenceId != null) {
            setPreference(CONFERENCE_ID, Args.conferenceId);
        }

        if (Args.echoServerIP != null) {
            setPreference(ECHO_SERVER_IP, Args.echoServerIP);
        } else {
            Args.echoServerIP = getPreference(ECHO_SERVER_IP);
        }

        if (Args.echoServerPort != 0) {
            setPreference(ECHO_SERVER_PORT, String.valueOf(Args.echoServerPort));
        } else {
            Args.echoServerPort = getIntPreference(ECHO_SERVER_PORT, DEFAULT_ECHO_SERVER_PORT);
        }

        if (Args.guestId != null) {
            setPreference(GUEST_ID, Args.guestId);
        } else {
            Args.guestId = getPreference(GUEST_ID);
        }

        if (Args.guestPhoneNumber != null) {
            setPreference(GUEST_PHONE_NUMBER, Args.guestPhoneNumber);
        } else {
            Args.guestPhoneNumber = getPreference(GUEST_PHONE_NUMBER);
        }

        if (Args.jitsiSpecified) {
            setPreference(JITSI, String.valueOf(Args.jitsi));
        } else {
            Args.jitsi = getBooleanPreference(JITSI);
        }

        if (Args.listenOnlySpecified) {
            setPreference(LISTEN_ONLY, String.valueOf(Args.listenOnly));
        } else {
            Args.listenOnly = getBooleanPreference(LISTEN_ONLY);
        }

        if (Args.mainId != null) {
            setPreference(MAIN_ID, Args.mainId);
        } else {
            Args.mainId = getPreference(MAIN_ID);
        }
                
        // Device names follow the same rule; whether a stored name matches a present device is
        // settled later, in fillDeviceComboBoxes.
        if (Args.microphone != null) {
            log("Setting microphone preference to Args.microphone: " + Args.microphone);

            setPreference(MICROPHONE, Args.microphone);
        } else {
            Args.microphone = getPreference(MICROPHONE);
            log("Settings Args.microphone to preference:  " + Args.microphone);
        }

        if (Args.speaker != null) {
            log("Setting speaker preference to Args.speaker: " + Args.speaker);

            setPreference(SPEAKER, Args.speaker);
        } else {
            Args.speaker = getPreference(SPEAKER);
            log("Settings Args.speaker to preference:  " + Args.speaker);
        }

        if (Args.showMixMicrophone != null) {
            log("Setting show mix microphone preference to Args.showMixMicrophone: " + Args.showMixMicrophone);
            setPreference(SHOWMIX_MICROPHONE, Args.showMixMicrophone);
        } else {
            Args.showMixMicrophone = getPreference(SHOWMIX_MICROPHONE);
            log("Settings Args.showMixMicrophone to preference:  " + Args.showMixMicrophone);
        }

        if (Args.showMixSpeaker != null) {
            log("Setting show mix speaker preference to Args.showMixSpeaker: " + Args.showMixSpeaker);

            setPreference(SHOWMIX_SPEAKER, Args.showMixSpeaker);
        } else {
            Args.showMixSpeaker = getPreference(SHOWMIX_SPEAKER);
            log("Settings Args.showMixSpeaker to preference:  " + Args.showMixSpeaker);
        }

        if (Args.noScreenerSpecified) {
            setPreference(NO_SCREENER, String.valueOf(Args.noScreener));
        } else {
            Args.noScreener = getBooleanPreference(NO_SCREENER);
        }

        // Sign-on goes through setAutoLogin and getAutoLogin, which use the unscoped key, so this
        // one value is shared by all roles and conferences.
        if (Args.noSignOnSpecified) {
            setAutoLogin(Args.noSignOn);
        } else {
            Args.noSignOn = getAutoLogin();
        }

        // Zero or a negative count means not given; the fallback is 6 lines.
        if (Args.numberOfLines > 0) {
            setPreference(NUMBER_OF_LINES, String.valueOf(Args.numberOfLines));
        } else {
            Args.numberOfLines = getIntPreference(NUMBER_OF_LINES, "6");
        }

        if (Args.phoneNumber != null) {
            setPreference(PHONE_NUMBER, Args.phoneNumber);
        } else {
            Args.phoneNumber = getPreference(PHONE_NUMBER);
        }

        if (Args.remoteShutdownDelay >= 0) {
            setPreference(REMOTE_SHUTDOWN_DELAY, String.valueOf(Args.remoteShutdownDelay));
        } else {
            Args.remoteShutdownDelay = getIntPreference(REMOTE_SHUTDOWN_DELAY, DEFAULT_REMOTE_SHUTDOWN_DELAY);
        }

        if (Args.reserveLastLineSpecified) {
            setPreference(RESERVE_LAST_LINE, String.valueOf(Args.reserveLastLine));
        } else {
            Args.reserveLastLine = getBooleanPreference(RESERVE_LAST_LINE);
        }

        if (Args.screenerRing != null) {
            setPreference(SCREENER_RING, Args.screenerRing);
        } else {
            Args.screenerRing = getPreference(SCREENER_RING);
        }

        // The name is kept under a role-specific key on top of the role scope that setPreference
        // already adds, so DJ and screener names are stored apart.
        if (! Args.isScreener) {
            if (Args.name != null) {
                setPreference(DJ_NAME, Args.name);
            } else {
                Args.name = getPreference(DJ_NAME);
            }
        } else {
            if (Args.name != null) {
                setPreference(SCREENER_NAME, Args.name);
            } else {
                Args.name = getPreference(SCREENER_NAME);
            }
        }

        if (Args.showPhoneBookSpecified) {
            setPreference(SHOW_PHONE_BOOK, String.valueOf(Args.showPhoneBook));
        } else {
            Args.showPhoneBook = getBooleanPreference(SHOW_PHONE_BOOK);
        }

        if (Args.showSoftphoneSpecified) {
            setPreference(SHOW_SOFTPHONE, String.valueOf(Args.showSoftphone));
        } else {
            Args.showSoftphone = getBooleanPreference(SHOW_SOFTPHONE);
        }

        if (Args.showTalkListenButtonsSpecified) {
            setPreference(SHOW_TALK_LISTEN_BUTTONS, String.valueOf(Args.showTalkListenButtons));
        } else {
            Args.showTalkListenButtons = getBooleanPreference(SHOW_TALK_LISTEN_BUTTONS);
        }

        if (Args.standAloneSpecified) {
            setPreference(STAND_ALONE, String.valueOf(Args.standAlone));
        } else {
            Args.standAlone = getBooleanPreference(STAND_ALONE);
        }

        if (Args.testNetworkPackets >= 0) {
            setPreference(TEST_NETWORK_PACKETS, String.valueOf(Args.testNetworkPackets));
        } else {
            Args.testNetworkPackets = getIntPreference(TEST_NETWORK_PACKETS, DEFAULT_TEST_NETWORK_PACKETS);
        }

        if (Args.testNetworkPeriod >= 0) {
            setPreference(TEST_NETWORK_PERIOD, String.valueOf(Args.testNetworkPeriod));
        } else {
            Args.testNetworkPeriod = getIntPreference(TEST_NETWORK_PERIOD, DEFAULT_TEST_NETWORK_PERIOD);
        }

        if (Args.title != null) {
            setPreference(TITLE, Args.title);
        } else {
            Args.title = getPreference(TITLE);
        }
    }

    /**
     * Builds the dialog through the two-argument constructor, then applies the close mode, shows
     * the dialog and only after setVisible returns starts the device poller.
     */
    public ConfigurationDialog(java.awt.Frame parent, boolean modal, boolean exitOnClose) {
        this(parent, modal);
        this.exitOnClose = exitOnClose;
        
        // With exitOnClose the window close box ends the process, matching OK and Cancel;
        // otherwise closing disposes the dialog.
        if (exitOnClose) {
            setDefaultCloseOperation(JDialog.EXIT_ON_CLOSE);
        } else {
            cancelButton.setText("Cancel");
            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        }

        setVisible(true);
        
        deviceUpdater = new DeviceUpdater();
    }
    
    /**
     * Creates the widgets, adapts labels and visible controls to the role, fills the device combos
     * from Args, and copies current Args values into the fields; it neither shows the dialog nor
     * starts polling.
     */
    public ConfigurationDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        
        initComponents();
       
        // The Info tab with connection details is shown only in debug mode.
        if (! Args.debug) {
            infoPanel.setVisible(false);
        }

        // Screeners get the show-mix device rows; for talent those rows are hidden and disabled,
        // and Monitor Show Mix is cleared, disabled and hidden.
        if (Args.isScreener) {
            microphonesLabel.setText("Screener Microphones:");
            speakersLabel.setText("Screener Speakers:");
        } else {
            microphonesLabel.setText("Talent Microphones:");
            speakersLabel.setText("Talent Speakers:");
            
            showMixMicrophonesLabel.setVisible(false);
            showMixSpeakersLabel.setVisible(false);
            showMixMicrophonesComboBox.setEnabled(false);
            showMixMicrophonesComboBox.setVisible(false);
            showMixSpeakersComboBox.setEnabled(false);
            showMixSpeakersComboBox.setVisible(false);
            monitorShowMixCheckBox.setSelected(false);
            monitorShowMixCheckBox.setEnabled(false);
            monitorShowMixCheckBox.setVisible(false);
        }

        // Filling the combos also rewrites Args.microphone and Args.speaker to the item actually
        // selected, which may be the first listed device when the saved one is absent.
        fillDeviceComboBoxes();
        
        setTitle("Build date: " + Version.getBuildDate() + " Version " + Version.getVersion());
        
        // Info-tab fields show the values initializeArgs settled; initComponents disabled them, so
        // they only display.
        serverIPAddressTextField.setText(Args.echoServerIP);
        serverPortTextField.setText(String.valueOf(Args.echoServerPort));
        voicebridgeIPAddressTextField.setText(Args.bridgeIP);
        voicebridgeSIPPortTextField.setText(String.valueOf(Args.bridgeSIPPort));
        voicebridgeControlPortTextField.setText(String.valueOf(Args.bridgeControlPort));
        conferenceIDTextField.setText(Args.conferenceId);
        numberOfLinesTextField.setText(String.valueOf(Args.numberOfLines));
        
        // Main and guest ids are usable only when a guest phone number is known; with a number but
        // an empty guest id both fields are blanked, and without a number both are disabled.
        String guestPhoneNumber = Args.guestPhoneNumber;
        
        if (guestPhoneNumber != null && guestPhoneNumber.length() > 0) {
            String guestId = Args.guestId;
            
            if (guestId.length() > 0) {
                mainIdTextField.setText(Args.mainId);
                guestIdTextField.setText(guestId);
            } else {
                mainIdTextField.setText("");
                guestIdTextField.setText("");
            }
        } else {
            mainIdTextField.setEnabled(false);
            guestIdTextField.setEnabled(false);
        }
        
        autoAirCheckBox.setSelected(Args.autoAir);
        autoHoldCheckBox.setSelected(Args.autoHold);
        allowTalkbackToDJCheckBox.setSelected(Args.allowTalkbackToDJ);
        allowTalkbackToLQCheckBox.setSelected(Args.allowTalkbackToLQ);
        allowTalkbackToHQCheckBox.setSelected(Args.allowTalkbackToHQ);

        // Talkback boxes are shown only to screeners, and HQ and LQ are hidden for every role just
        // below, leaving IFB to Talent as the only one that can appear.
        if (! Args.isScreener) {
            allowTalkbackToDJCheckBox.setVisible(false);
            allowTalkbackToHQCheckBox.setVisible(false);
            allowTalkbackToLQCheckBox.setVisible(false);
        }

        allowTalkbackToHQCheckBox.setVisible(false);
        allowTalkbackToLQCheckBox.setVisible(false);

        // The box follows the stored scoped value rather than Args.monitorShowMix; a missing or
        // empty value counts as false.
        String preference = getPreference(MONITOR_SHOWMIX);

        if (preference == null || preference.length() == 0) {
            preference = "false";
        }

        monitorShowMixCheckBox.setSelected(preference.equals("true"));
        
        showMixMicrophonesComboBox.setEnabled(monitorShowMixCheckBox.isSelected());
        showMixSpeakersComboBox.setEnabled(monitorShowMixCheckBox.isSelected());
        autoLoginCheckBox.setSelected(Args.noSignOn);
        
        fillDeviceComboBoxes();
        
        // The three-argument constructor starts the device updater once the dialog is shown.
    }
    
    /**
     * Refills the device combos only when Args.inputs or Args.outputs differ from what the combos
     * show, compared item by item after trimming, so a steady device set keeps the user's unsaved
     * selection. e.g. combo [A, B] with inputs [" A", "B"] matches; inputs [A, B, C] differ in
     * count and trigger a refill.
     */
    public void setInputAndOutputDevices() {
        boolean needToFill = false;
        
        String[] inputs = Args.inputs;
        
        // A null or empty list is skipped rather than treated as a change; the show-mix lists are
        // not compared at all.
        if (inputs != null && inputs.length > 0) {
            if (micComboBox.getItemCount() == inputs.length) {
                for (int i = 0; i < inputs.length; i++) {
                    String input = inputs[i];
                    input = input.trim();
                    if (! micComboBox.getItemAt(i).equals(input)) {
                        needToFill = true;
                        break;
                    }
                }
            } else {
                needToFill = true;
            }
        }

        String[] outputs = Args.outputs;
        
        if (outputs != null && outputs.length > 0) {
            if (speakersComboBox.getItemCount() == outputs.length) {
                for (int i = 0; i < outputs.length; i++) {
                    String output = outputs[i];
                    output = output.trim();
                    if (! speakersComboBox.getItemAt(i).equals(output)) {
                        needToFill = true;
                        break;
                    }
                }
            } else {
                needToFill = true;
            }
        }
    
        if (needToFill) {
            fillDeviceComboBoxes();
        }
    }
    
    /**
     * Rebuilds all four device combos from the Args lists and writes the effective selection back
     * into Args, so Args names a device that is actually listed; show-mix combos are filled only
     * for screeners.
     */
    private void fillDeviceComboBoxes() {
        // Set before any item changes and cleared at the end, so the show-mix handlers ignore the
        // events this rebuild fires.
        fillingDeviceComboBoxes = true;
        
        micComboBox.removeAllItems();
        speakersComboBox.removeAllItems();
        showMixMicrophonesComboBox.removeAllItems();
        showMixSpeakersComboBox.removeAllItems();

        String[] inputs = Args.inputs;
        
        // With no inputs the combo is left empty and disabled, and Args.microphone is not changed.
        if (inputs != null && inputs.length > 0) {
            String microphone = Args.microphone;
            
            for (int i = 0; i < inputs.length; i++) {
                String input = inputs[i];
                input = input.trim();
                micComboBox.addItem(input);
                if (microphone != null && microphone.equals(input)) {
                    // A match on the trimmed name selects it; with no match the combo keeps its
                    // first added item selected, as JComboBox's default model selects the first
                    // item added to an empty list.
                    micComboBox.setSelectedIndex(i);
                }
            }

            // Args.microphone now names what is selected, e.g. a saved device no longer present is
            // replaced by the first listed input.
            Args.microphone = (String) micComboBox.getSelectedItem();
            
            micComboBox.setEnabled(true);
        } else {
            micComboBox.setEnabled(false);
        }

        String[] outputs = Args.outputs;
        
        if (outputs != null && outputs.length > 0) {
            String speaker = Args.speaker;
            
            for (int i = 0; i < outputs.length; i++) {
                String output = outputs[i];
                output = output.trim();
                speakersComboBox.addItem(output);
                if (speaker != null && speaker.equals(output)) {
                    speakersComboBox.setSelectedIndex(i);
                    Args.speaker = speaker;
                }
            }
            
            // As with the microphone, the matched or first item becomes Args.speaker.
            Args.speaker = (String) speakersComboBox.getSelectedItem();

            speakersComboBox.setEnabled(true);
        } else {
            speakersComboBox.setEnabled(false);
        }
    
        // Show-mix selections consult both Args and the stored scoped value.
        if (Args.isScreener) {
            String[] showMixInputs = Args.showMixInputs;
            String showMixMicrophonePreference = getPreference(SHOWMIX_MICROPHONE, "");
            int showMixMicrophoneIx = -1;

            // In the loop both a match on Args.showMixMicrophone and a match on the stored value
            // select the item, so when they name different devices the one later in the list wins;
            // e.g. Args matching index 2 and the stored value matching index 0 ends on index 2.
            if (showMixInputs != null && showMixInputs.length > 0) {
                log("SHOW MIX INPUTS LENGTH: " + showMixInputs.length);
                String showMixMicrophone = Args.showMixMicrophone;

                for (int i = 0; i < showMixInputs.length; i++) {
                    String showMixInput = showMixInputs[i];
                    showMixInput = showMixInput.trim();
                    log("Input:  " + showMixInput + " microphone " + showMixMicrophone);
                    showMixMicrophonesComboBox.addItem(showMixInput);
                    if (showMixMicrophone != null && showMixMicrophone.equals(showMixInput)) {
                        showMixMicrophonesComboBox.setSelectedIndex(i);
                        showMixMicrophoneIx = i;
                        Args.showMixMicrophone = showMixMicrophone;
                        log("Setting Args.showMixMicrophone to " + showMixMicrophone);
                    }
                    
                    if (showMixInput.equals(showMixMicrophonePreference)) {
                        showMixMicrophonesComboBox.setSelectedIndex(i);
                        showMixMicrophoneIx = i;
                        Args.showMixMicrophone = showMixInput;
                        log("Setting Args.showMixMicrophone to " + showMixInput);
                    }
                }
                
                log("mic " + showMixMicrophone + " ix " + showMixMicrophoneIx);
                
                // With no match from either source the first input is selected and stored in Args.
                if (showMixMicrophoneIx == -1 && showMixInputs.length > 0) {
                    showMixMicrophonesComboBox.setSelectedIndex(0);
                    
                    Args.showMixMicrophone = (String) showMixMicrophonesComboBox.getSelectedItem();
                    log("Setting Args.showMixMicrophone to " + showMixMicrophonesComboBox.getSelectedItem());
                }
                
                // Once inputs exist the Monitor Show Mix box becomes usable; it is ticked if
                // Args.monitorShowMix is set but never unticked here, and both show-mix combos are
                // enabled only while it is ticked.
                monitorShowMixCheckBox.setEnabled(true);
                
                if (Args.monitorShowMix) {
                    monitorShowMixCheckBox.setSelected(true);
                }
                
                showMixMicrophonesComboBox.setEnabled(monitorShowMixCheckBox.isSelected());
                showMixSpeakersComboBox.setEnabled(monitorShowMixCheckBox.isSelected());
            } else {
                showMixMicrophonesComboBox.setEnabled(false);
                showMixSpeakersComboBox.setEnabled(false);

                monitorShowMixCheckBox.setSelected(false);
                monitorShowMixCheckBox.setEnabled(false);
            }

            // The speaker list repeats the microphone logic and runs last, so its outcome decides
            // the box and combo state; e.g. inputs present but no outputs still ends with both
            // combos and the box disabled and unticked.
            String[] showMixOutputs = Args.showMixOutputs;
            String showMixSpeakerPreference = getPreference(SHOWMIX_SPEAKER, "");
            int showMixSpeakerIx = -1;
            
            if (showMixOutputs != null && showMixOutputs.length > 0) {
                log("SHOW MIX OUTPUTS LENGTH: " + showMixOutputs.length);
                String showMixSpeaker = Args.showMixSpeaker;
                
                for (int i = 0; i < showMixOutputs.length; i++) {
                    String showMixOutput = showMixOutputs[i];
                    showMixOutput = showMixOutput.trim();
                    log("Output:  " + showMixOutput);
                    showMixSpeakersComboBox.addItem(showMixOutput);
                    
                    if (showMixSpeaker != null && showMixSpeaker.equals(showMixOutput)) {
                        showMixSpeakersComboBox.setSelectedIndex(i);
                        showMixSpeakerIx = i;
                        Args.showMixSpeaker = showMixSpeaker;
                    }
                    
                    if (showMixOutput.equals(showMixSpeakerPreference)) {
                        showMixSpeakersComboBox.setSelectedIndex(i);
                        showMixSpeakerIx = i;
                        Args.showMixSpeaker = showMixOutput;
                    }
                }
                
                if (showMixSpeakerIx == -1 && showMixOutputs.length > 0) {
                    showMixSpeakersComboBox.setSelectedIndex(0);
                    
                    Args.showMixSpeaker = (String) showMixSpeakersComboBox.getSelectedItem();
                }

                monitorShowMixCheckBox.setEnabled(true);
                
                if (Args.monitorShowMix) {
                    monitorShowMixCheckBox.setSelected(true);
                }
                
                showMixMicrophonesComboBox.setEnabled(monitorShowMixCheckBox.isSelected());
                showMixSpeakersComboBox.setEnabled(monitorShowMixCheckBox.isSelected());
            } else {
                showMixMicrophonesComboBox.setEnabled(false);
                showMixSpeakersComboBox.setEnabled(false);

                monitorShowMixCheckBox.setSelected(false);
                monitorShowMixCheckBox.setEnabled(false);
            }
        }
        
        
        // From here on, show-mix combo events count as user choices again.
        fillingDeviceComboBoxes = false;
    }
    
    /**
     * Returns the saved customer ids. When lists are stored under the DJ_ and SCREENER_ keys they
     * are removed, merged without duplicates into the shared list, saved and returned; otherwise
     * the shared list is split and returned, or null when it is empty. All these keys are read
     * directly, without conference scope.
     */
    public static String[] getCustomerIdList() {
        String dJCustomerIdList = Preferences.userNodeForPackage(ConfigurationDialog.class).get("DJ_" + CUSTOMER_ID_LIST, "");
        String[] dJList = null;
        String screenerCustomerIdList;
        String[] screenerList = null;
        
        if (dJCustomerIdList != null && dJCustomerIdList.length() > 0) {
            log("DJ Customer Id list: " + dJCustomerIdList);
            
            dJList = dJCustomerIdList.split(",");
 
            Preferences.userNodeForPackage(ConfigurationDialog.class).remove("DJ_" + CUSTOMER_ID_LIST);
        }
        
        screenerCustomerIdList = Preferences.userNodeForPackage(ConfigurationDialog.class).get("SCREENER_" + CUSTOMER_ID_LIST, "");
        
        if (screenerCustomerIdList != null && screenerCustomerIdList.length() > 0) {
            log("Screener Customer Id list: " + screenerCustomerIdList);
            
            screenerList = screenerCustomerIdList.split(",");
 
            Preferences.userNodeForPackage(ConfigurationDialog.class).remove("SCREENER_" + CUSTOMER_ID_LIST);
        }
         
        // Merge order: first DJ id, first screener id, remaining DJ ids, remaining screener ids,
        // skipping repeats; e.g. DJ "a,b" and screener "c,a" give [a, c, b].
        if (dJList != null || screenerList != null) {
            ArrayList<String> mergedCustomerIdList = new ArrayList<>();
            
            if (dJList != null) {
                mergedCustomerIdList.add(dJList[0]);
            }
            
            if (screenerList != null && ! mergedCustomerIdList.contains(screenerList[0])) {
                mergedCustomerIdList.add(screenerList[0]);
            }
            
            if (dJList != null) {
                for (int i = 1; i < dJList.length; i++) {
                    if (! mergedCustomerIdList.contains(dJList[i])) {
                        mergedCustomerIdList.add(dJList[i]);
                    }
                }
            }

            if (screenerList != null) {
                for (int i = 1; i < screenerList.length; i++) {
                    if (! mergedCustomerIdList.contains(screenerList[i])) {
                        mergedCustomerIdList.add(screenerList[i]);
                    }
                }
            }
            
            // Joins with commas and no trailing separator; putPreference's flush also writes out
            // the two removals made above.
            String customerIdList = "";
            
            for (String item : mergedCustomerIdList) {
                if (customerIdList.length() != 0) {
                    customerIdList +=  ",";
                }
                
                customerIdList += item;
            }

            log("Merged Cusotmer Id List: " + customerIdList);
            
            putPreference(CUSTOMER_ID_LIST, customerIdList);
            
            return mergedCustomerIdList.toArray(new String[0]);
        } else {
            // split drops trailing empty strings, so "a,b," gives two ids; an absent or empty list
            // returns null, not an empty array.
            String customerIdList = Preferences.userNodeForPackage(ConfigurationDialog.class).get(CUSTOMER_ID_LIST, "");
            if (customerIdList != null && customerIdList.length() != 0) {
                return customerIdList.split(",");
            } else {
                return null;
            }
        }
    }
    
    /**
     * Forgets the saved customer ids, the old per-role lists too, so the next sign-on has none to
     * offer and can't log in by itself.
     */
    public static void clearCustomerInfo() {
        Preferences preferences = Preferences.userNodeForPackage(ConfigurationDialog.class);
        preferences.remove(CUSTOMER_ID_LIST);
        preferences.remove("DJ_" + CUSTOMER_ID_LIST);
        preferences.remove("SCREENER_" + CUSTOMER_ID_LIST);
        // Only flush runs here; a failure is logged rather than thrown, and the removals stay in
        // the in-memory node.
        try {
            preferences.flush();
        } catch (Exception e) {
            log("Unable to clear customer info: " + e.getMessage());
        }
    }

    /**
     * Stores the comma-separated list as given, unscoped; getCustomerIdList returns it only when
     * no DJ_ or SCREENER_ lists are stored.
     */
    public static void setCustomerIdList(String customerIdList) {
        putPreference(CUSTOMER_ID_LIST, customerIdList);
    }

    /**
     * Unscoped and empty by default; the list format is left to the caller.
     */
    public static String getServerConfigURLList() {
        return Preferences.userNodeForPackage(ConfigurationDialog.class).get(SERVER_CONFIG_URL_LIST, "");
    }
    
    public static void setServerConfigURLList(String serverConfigURLList) {
        putPreference(SERVER_CONFIG_URL_LIST, serverConfigURLList);
    }

    /**
     * Unscoped, so shared by all roles and conferences; only a stored "true" enables it, and a
     * missing value means false.
     */
    public static boolean getAutoLogin() {
        String preference = Preferences.userNodeForPackage(ConfigurationDialog.class).get(NO_SIGN_ON, "");
        
        if (preference != null && preference.length() != 0) {
            return preference.equals("true");
        }
            
        return false;
    }
    
    public static void setAutoLogin(boolean autoLogin) {
        putPreference(NO_SIGN_ON, autoLogin ? "true" : "false");
    }

    /**
     * Each version gets its own key, e.g. version 2.1 uses the key followed by _2.1, so declining
     * one version does not silence a later one.
     */
    public static boolean dontRemindNewVersion(String version) {
        String preference = Preferences.userNodeForPackage(ConfigurationDialog.class).get(DONT_REMIND_NEW_VERSION + "_" + version, "");
        return preference != null && preference.equals("true");
    }
    
    public static void setDontRemindNewVersion(String version, boolean dontRemindNewVersion) {
        putPreference(DONT_REMIND_NEW_VERSION + "_" + version, dontRemindNewVersion ? "true" : "false");
    }
    
    /**
     * Stores the announced version unscoped; getNewVersionAvailable returns an empty string when
     * none was recorded.
     */
    public static void setNewVersionAvailable(String version) {
        putPreference(NEW_VERSION_AVAILABLE, version);
    }

    public static String getNewVersionAvailable() {
        return Preferences.userNodeForPackage(ConfigurationDialog.class).get(NEW_VERSION_AVAILABLE, "");
    }

    /**
     * Saves under the scoped key and updates Args in the same call, so showSoftphone and Args
     * agree afterwards.
     */
    public static void setShowSoftphonePreference(boolean showSoftphone) {
        setPreference(SHOW_SOFTPHONE, showSoftphone ? "true" : "false");
        Args.showSoftphone = showSoftphone;
    }
        
    /**
     * Reads the stored value rather than Args; false when nothing was saved.
     */
    public static boolean showSoftphone() {
        return getPreference(SHOW_SOFTPHONE, "false").equals("true");
    }

    /**
     * Creates every widget, wires each control to its handler and lays out the Settings and Info
     * tabs in a single grid cell; the constructor then overrides labels, visibility and values.
     */
    private void initComponents() {
        jTabbedPane1 = new JTabbedPane();
        configurationPanel = new JPanel();
        cancelButton = new JButton();
        okButton = new JButton();
        numberOfLineLabel = new JLabel();
        numberOfLinesTextField = new JTextField();
        microphonesLabel = new JLabel();
        micComboBox = new JComboBox();
        speakersLabel = new JLabel();
        speakersComboBox = new JComboBox();
        showMixMicrophonesLabel = new JLabel();
        showMixMicrophonesComboBox = new JComboBox();
        showMixSpeakersLabel = new JLabel();
        showMixSpeakersComboBox = new JComboBox();
        monitorShowMixCheckBox = new JCheckBox();
        autoHoldCheckBox = new JCheckBox();
        autoAirCheckBox = new JCheckBox();
        autoLoginCheckBox = new JCheckBox();
        allowTalkbackToDJCheckBox = new JCheckBox();
        allowTalkbackToHQCheckBox = new JCheckBox();
        allowTalkbackToLQCheckBox = new JCheckBox();
        infoPanel = new JPanel();
        guestIdLabel = new JLabel();
        guestIdTextField = new JTextField();
        jLabel7 = new JLabel();
        serverIPAddressTextField = new JTextField();
        jLabel8 = new JLabel();
        serverPortTextField = new JTextField();
        jLabel9 = new JLabel();
        conferenceIDTextField = new JTextField();
        jLabel10 = new JLabel();
        voicebridgeIPAddressTextField = new JTextField();
        jLabel11 = new JLabel();
        voicebridgeSIPPortTextField = new JTextField();
        jLabel12 = new JLabel();
        voicebridgeControlPortTextField = new JTextField();
        mainIDLabel = new JLabel();
        mainIdTextField = new JTextField();

        // Dispose is the default; the three-argument constructor replaces it according to
        // exitOnClose.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // Resizes are only printed to standard output by formComponentResized.
        addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent evt) {
                formComponentResized(evt);
            }
        });
        getContentPane().setLayout(new GridBagLayout());

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        okButton.setText("OK");
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });

        numberOfLineLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        numberOfLineLabel.setText("Number of lines:");

        numberOfLinesTextField.setToolTipText("<html><strong>Number of Line</strong> allows you to configure the number of<br>\nincoming lines for your phone system.<br></html>");

        microphonesLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        microphonesLabel.setText("Microphones:");

        micComboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                micComboBoxActionPerformed(evt);
            }
        });

        speakersLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        speakersLabel.setText("Speakers:");

        speakersComboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                speakersComboBoxActionPerformed(evt);
            }
        });

        showMixMicrophonesLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        showMixMicrophonesLabel.setText("Show Mix Microphones:");

        showMixMicrophonesComboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                showMixMicrophonesComboBoxActionPerformed(evt);
            }
        });

        showMixSpeakersLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        showMixSpeakersLabel.setText("Show Mix Speakers:");

        showMixSpeakersComboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                showMixSpeakersComboBoxActionPerformed(evt);
            }
        });

        monitorShowMixCheckBox.setText("Monitor Show Mix");
        monitorShowMixCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                monitorShowMixCheckBoxActionPerformed(evt);
            }
        });

        autoHoldCheckBox.setText("AutoHold");
        autoHoldCheckBox.setToolTipText("<html><strong>AutoHold</strong> answers an incoming call after a few rings and puts the call on Hold.<html>");
        autoHoldCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                autoHoldCheckBoxActionPerformed(evt);
            }
        });

        autoAirCheckBox.setText("AutoAir");
        autoAirCheckBox.setToolTipText("<html><strong>AutoAir</strong> answers an incoming call after a few rings and puts the call OnAir.<html>");
        autoAirCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                autoAirCheckBoxActionPerformed(evt);
            }
        });

        autoLoginCheckBox.setText("Auto Login");
        autoLoginCheckBox.setToolTipText("<html><strong>Auto Login</strong> saves your current configuration for when you restart. <br></html>");

        // These initial selections are replaced from Args by the constructor.
        allowTalkbackToDJCheckBox.setSelected(true);
        allowTalkbackToDJCheckBox.setText("Allow IFB to Talent");
        allowTalkbackToDJCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                allowTalkbackToDJCheckBoxActionPerformed(evt);
            }
        });

        allowTalkbackToHQCheckBox.setSelected(true);
        allowTalkbackToHQCheckBox.setText("Talkback to HQ");
        allowTalkbackToHQCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                allowTalkbackToHQCheckBoxActionPerformed(evt);
            }
        });

        allowTalkbackToLQCheckBox.setText("Talkback to LQ");
        allowTalkbackToLQCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                allowTalkbackToLQCheckBoxActionPerformed(evt);
            }
        });

        // GroupLayout here comes from the org.jdesktop.layout library, which uses add and its own
        // LEADING/TRAILING/BASELINE constants instead of the javax.swing method names.
        GroupLayout configurationPanelLayout = new GroupLayout(configurationPanel);
        configurationPanel.setLayout(configurationPanelLayout);
        // Horizontally: a right-aligned label column, an 18-pixel gap, then the control column, in
        // which the combos stretch to the width of the button row.
        configurationPanelLayout.setHorizontalGroup(
            configurationPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(configurationPanelLayout.createSequentialGroup()
                .add(configurationPanelLayout.createParallelGroup(GroupLayout.TRAILING)
                    .add(numberOfLineLabel, GroupLayout.PREFERRED_SIZE, 149, GroupLayout.PREFERRED_SIZE)
                    .add(microphonesLabel, GroupLayout.PREFERRED_SIZE, 149, GroupLayout.PREFERRED_SIZE)
                    .add(speakersLabel, GroupLayout.PREFERRED_SIZE, 149, GroupLayout.PREFERRED_SIZE)
                    .add(showMixMicrophonesLabel)
                    .add(showMixSpeakersLabel, GroupLayout.PREFERRED_SIZE, 164, GroupLayout.PREFERRED_SIZE)
                    .add(configurationPanelLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(allowTalkbackToLQCheckBox)
                        .add(allowTalkbackToHQCheckBox)))
                .add(18, 18, 18)
                .add(configurationPanelLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(configurationPanelLayout.createSequentialGroup()
                        .add(allowTalkbackToDJCheckBox)
                        .add(18, 18, 18)
                        .add(monitorShowMixCheckBox))
                    .add(configurationPanelLayout.createParallelGroup(GroupLayout.TRAILING, false)
                        .add(configurationPanelLayout.createSequentialGroup()
                            .add(cancelButton, GroupLayout.PREFERRED_SIZE, 82, GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(LayoutStyle.RELATED)
                            .add(okButton, GroupLayout.PREFERRED_SIZE, 84, GroupLayout.PREFERRED_SIZE))
                        .add(GroupLayout.LEADING, showMixSpeakersComboBox, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .add(GroupLayout.LEADING, showMixMicrophonesComboBox, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .add(GroupLayout.LEADING, speakersComboBox, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .add(GroupLayout.LEADING, micComboBox, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .add(GroupLayout.LEADING, configurationPanelLayout.createSequentialGroup()
                            .add(numberOfLinesTextField, GroupLayout.PREFERRED_SIZE, 39, GroupLayout.PREFERRED_SIZE)
                            .add(18, 18, 18)
                            .add(autoLoginCheckBox)
                            .add(18, 18, 18)
                            .add(autoAirCheckBox)
                            .add(18, 18, 18)
                            .add(autoHoldCheckBox, GroupLayout.PREFERRED_SIZE, 107, GroupLayout.PREFERRED_SIZE))))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        // Vertically the rows stack with 18-pixel gaps in the same order as the labels, with the
        // buttons on the last row.
        configurationPanelLayout.setVerticalGroup(
            configurationPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(configurationPanelLayout.createSequentialGroup()
                .add(17, 17, 17)
                .add(configurationPanelLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(numberOfLineLabel)
                    .add(numberOfLinesTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(autoLoginCheckBox, GroupLayout.PREFERRED_SIZE, 18, GroupLayout.PREFERRED_SIZE)
                    .add(autoAirCheckBox)
                    .add(autoHoldCheckBox))
                .add(18, 18, 18)
                .add(configurationPanelLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(micComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(microphonesLabel))
                .add(18, 18, 18)
                .add(configurationPanelLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(speakersComboBox, GroupLayout.PREFERRED_SIZE, 27, GroupLayout.PREFERRED_SIZE)
                    .add(speakersLabel))
                .add(18, 18, 18)
                .add(configurationPanelLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(showMixMicrophonesComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(showMixMicrophonesLabel))
                .add(18, 18, 18)
                .add(configurationPanelLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(showMixSpeakersComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(showMixSpeakersLabel))
                .add(18, 18, 18)
                .add(configurationPanelLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(allowTalkbackToHQCheckBox)
                    .add(allowTalkbackToDJCheckBox)
                    .add(monitorShowMixCheckBox))
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(configurationPanelLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(allowTalkbackToLQCheckBox)
                    .add(configurationPanelLayout.createParallelGroup(GroupLayout.BASELINE)
                        .add(cancelButton)
                        .add(okButton)))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Settings is added first, so it is the tab shown when the dialog opens.
        jTabbedPane1.addTab("Settings", configurationPanel);

        guestIdLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        guestIdLabel.setText("Guest Id:");

        jLabel7.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel7.setText("Echo IP Address:");

        // Connection fields on the Info tab are disabled and only display values; main and guest
        // id stay editable.
        serverIPAddressTextField.setEnabled(false);

        jLabel8.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel8.setText("Echo Server Port:");

        serverPortTextField.setEnabled(false);

        jLabel9.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel9.setText("Conference ID:");

        conferenceIDTextField.setEnabled(false);

        jLabel10.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel10.setText("PBX IP Address:");

        voicebridgeIPAddressTextField.setEnabled(false);

        jLabel11.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel11.setText("PBX SIP Port:");

        voicebridgeSIPPortTextField.setEnabled(false);

        jLabel12.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel12.setText("PBX Control Port:");

        voicebridgeControlPortTextField.setEnabled(false);

        mainIDLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        mainIDLabel.setText("Main Id:");

        // Enter in the main id field only logs; the value is taken when OK is pressed.
        mainIdTextField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                mainIdTextFieldActionPerformed(evt);
            }
        });

        // Info tab: one right-aligned label column and one field column, one row per connection
        // value.
        GroupLayout infoPanelLayout = new GroupLayout(infoPanel);
        infoPanel.setLayout(infoPanelLayout);
        infoPanelLayout.setHorizontalGroup(
            infoPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(infoPanelLayout.createSequentialGroup()
                .add(13, 13, 13)
                .add(infoPanelLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(GroupLayout.TRAILING, jLabel10)
                    .add(GroupLayout.TRAILING, jLabel11)
                    .add(GroupLayout.TRAILING, jLabel12)
                    .add(GroupLayout.TRAILING, jLabel7)
                    .add(GroupLayout.TRAILING, jLabel8)
                    .add(GroupLayout.TRAILING, jLabel9)
                    .add(GroupLayout.TRAILING, mainIDLabel)
                    .add(GroupLayout.TRAILING, guestIdLabel))
                .add(18, 18, 18)
                .add(infoPanelLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(GroupLayout.TRAILING, voicebridgeIPAddressTextField, GroupLayout.DEFAULT_SIZE, 262, Short.MAX_VALUE)
                    .add(GroupLayout.TRAILING, voicebridgeSIPPortTextField)
                    .add(GroupLayout.TRAILING, voicebridgeControlPortTextField)
                    .add(GroupLayout.TRAILING, serverIPAddressTextField, GroupLayout.DEFAULT_SIZE, 262, Short.MAX_VALUE)
                    .add(GroupLayout.TRAILING, serverPortTextField)
                    .add(GroupLayout.TRAILING, conferenceIDTextField, GroupLayout.DEFAULT_SIZE, 262, Short.MAX_VALUE)
                    .add(GroupLayout.TRAILING, mainIdTextField)
                    .add(GroupLayout.TRAILING, guestIdTextField))
                .addContainerGap(170, Short.MAX_VALUE))
        );
        infoPanelLayout.setVerticalGroup(
            infoPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(infoPanelLayout.createSequentialGroup()
                .add(15, 15, 15)
                .add(infoPanelLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(voicebridgeIPAddressTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(jLabel10))
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(infoPanelLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(voicebridgeSIPPortTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(jLabel11))
                .add(18, 18, 18)
                .add(infoPanelLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabel12)
                    .add(voicebridgeControlPortTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .add(18, 18, 18)
                .add(infoPanelLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabel7)
                    .add(serverIPAddressTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .add(18, 18, 18)
                .add(infoPanelLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabel8)
                    .add(serverPortTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .add(18, 18, 18)
                .add(infoPanelLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabel9)
                    .add(conferenceIDTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(infoPanelLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(mainIDLabel)
                    .add(mainIdTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .add(18, 18, 18)
                .add(infoPanelLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(guestIdLabel)
                    .add(guestIdTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jTabbedPane1.addTab("Info", infoPanel);

        // The tab pane sits alone in the top-left grid cell; ipadx and ipady add to its minimum
        // width and height.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.ipadx = 113;
        gridBagConstraints.ipady = 6;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        getContentPane().add(jTabbedPane1, gridBagConstraints);

        // pack sizes the dialog to the laid-out tab pane.
        pack();
    }
    
    /**
     * Applies ids and talkback permissions to Args and saves them in the scoped store. Ids and the
     * IFB to Talent flag are set for every role; allowTalkback, HQ and LQ are applied only when
     * this instance is not a screener.
     */
    public static void setConfigurationInfo(String mainId, String guestId, boolean allowTalkback, boolean allowTalkbackToDJ, boolean allowTalkbackToHQ, boolean allowTalkbackToLQ, boolean autoConference) {
        Args.mainId = mainId;
        Args.guestId = guestId;
        Args.allowTalkbackToDJ = allowTalkbackToDJ;
        log("setConfigurationInfo allowDJ " + allowTalkbackToDJ);

        if (! Args.isScreener) {
            Args.allowTalkback = allowTalkback;
            Args.allowTalkbackToHQ = allowTalkbackToHQ;
            Args.allowTalkbackToLQ = allowTalkbackToLQ;
            setPreference(ALLOW_TALKBACK_TO_HQ, allowTalkbackToHQ ? "true" : "false");
            setPreference(ALLOW_TALKBACK_TO_LQ, allowTalkbackToLQ ? "true" : "false");
        }
        
        // Preferences.put throws NullPointerException for a null value, so mainId and guestId must
        // not be null.
        setPreference(MAIN_ID, mainId);
        setPreference(GUEST_ID, guestId);
        setPreference(ALLOW_TALKBACK_TO_DJ, (allowTalkbackToDJ ? "true" : "false"));

        log("mainId " + mainId + " guestId " + guestId + " allowTalkbackToDJ " + Args.allowTalkbackToDJ + " allowTalkbackToHQ " + Args.allowTalkbackToHQ + " allowTalkbackToLQ " + Args.allowTalkbackToLQ);
    }
    
    /**
     * Refreshes the ids, auto modes and IFB box from Args, e.g. after setConfigurationInfo changed
     * them; device combos, line count and the HQ/LQ boxes are left as they are.
     */
    public void update() {
        mainIdTextField.setText(Args.mainId);
        guestIdTextField.setText(Args.guestId);
        autoAirCheckBox.setSelected(Args.autoAir);
        autoHoldCheckBox.setSelected(Args.autoHold);
        log("update allowDJ " + Args.allowTalkbackToDJ);
        allowTalkbackToDJCheckBox.setSelected(Args.allowTalkbackToDJ);
    }
    
    private void formComponentResized(ComponentEvent evt) {
        System.out.println("width " + getWidth() + " height " + getHeight());
    }

    private void allowTalkbackToLQCheckBoxActionPerformed(ActionEvent evt) {
        log("Action: ConfigurationDialog allowTalkbackToDJLQ " + allowTalkbackToLQCheckBox.isSelected());
    }

    private void allowTalkbackToHQCheckBoxActionPerformed(ActionEvent evt) {
        log("Action: ConfigurationDialog allowTalkbackToDJHQ " + allowTalkbackToHQCheckBox.isSelected());
    }

    /**
     * Tells the main frame at once, before OK; Args.allowTalkbackToDJ still holds the old value
     * here, since only OK copies the box into Args.
     */
    private void allowTalkbackToDJCheckBoxActionPerformed(ActionEvent evt) {
        log("Action: ConfigurationDialog allowTalkbackToDJ " + allowTalkbackToDJCheckBox.isSelected());
        DJJFrame.getInstance().setTalkButton();
    }

    /**
     * AutoAir and AutoHold exclude each other: ticking one clears the other, while both may be
     * off; nothing is sent until OK.
     */
    private void autoAirCheckBoxActionPerformed(ActionEvent evt) {
        log("Action: ConfigurationDialog auto air checkBox " + autoAirCheckBox.isSelected());
        
        if (autoAirCheckBox.isSelected()) {
            autoHoldCheckBox.setSelected(false);
        }
    }

    /**
     * Mirror of the AutoAir handler.
     */
    private void autoHoldCheckBoxActionPerformed(ActionEvent evt) {
        log("Action: ConfigurationDialog auto hold " + autoHoldCheckBox.isSelected());
        
        if (autoHoldCheckBox.isSelected()) {
            autoAirCheckBox.setSelected(false);
        }
    }

    /**
     * Show-mix combos are usable only while Monitor Show Mix is ticked; the flag itself is saved
     * on OK.
     */
    private void monitorShowMixCheckBoxActionPerformed(ActionEvent evt) {
        log("Action: ConfigurationDialog monitor show mix checkBox " + monitorShowMixCheckBox.isSelected());
        showMixMicrophonesComboBox.setEnabled(monitorShowMixCheckBox.isSelected());
        showMixSpeakersComboBox.setEnabled(monitorShowMixCheckBox.isSelected());
    }

    /**
     * Unlike the main device combos, a show-mix choice is saved to the scoped store and Args at
     * once, without waiting for OK, and Cancel does not restore it.
     */
    private void showMixSpeakersComboBoxActionPerformed(ActionEvent evt) {
        log("Action: ConfigurationDialog showMix speakers " + showMixSpeakersComboBox.getSelectedItem());
        
        // Events fired by fillDeviceComboBoxes are only logged, so rebuilding the list does not
        // overwrite the saved choice.
        if (fillingDeviceComboBoxes) {
            return;
        }
    
        String name = (String) showMixSpeakersComboBox.getSelectedItem();
        
        setPreference(SHOWMIX_SPEAKER, name);
        Args.showMixSpeaker = name;
    }

    private void showMixMicrophonesComboBoxActionPerformed(ActionEvent evt) {
        log("Action: ConfigurationDialog showMix Mic " + showMixMicrophonesComboBox.getSelectedItem());
        
        if (fillingDeviceComboBoxes) {
            return;
        }
    
        String name = (String) showMixMicrophonesComboBox.getSelectedItem();
        
        setPreference(SHOWMIX_MICROPHONE, name);
        Args.showMixMicrophone = name;
    }

    /**
     * Main device selections are only logged here; OK compares them with Args and saves changes.
     */
    private void speakersComboBoxActionPerformed(ActionEvent evt) {
        log("Action: ConfigurationDialog speakersComboxBox " + speakersComboBox.getSelectedItem());
    }

    private void micComboBoxActionPerformed(ActionEvent evt) {
        log("Action: ConfigurationDialog micComboBox " + micComboBox.getSelectedItem());
    }

    /**
     * Commits the Settings tab in order: line count, auto modes, ids and talkback, devices and
     * show mix, sign-on, then one flush, notices to the main frame, and exit or hide. Since the
     * line count is parsed first, a bad count stops the handler before anything else runs and
     * leaves the dialog open.
     */
    private void okButtonActionPerformed(ActionEvent evt) {
        log("Action: ConfigurationDialog ok button ");
        
        Preferences preferences = Preferences.userNodeForPackage(ConfigurationDialog.class);
        
        // The text is parsed trimmed and only then stored. Integer.parseInt throws
        // NumberFormatException if it is not an integer, including when it is empty, and then
        // nothing is stored.
        Args.numberOfLines = Integer.parseInt(numberOfLinesTextField.getText().trim());
        setPreference(NUMBER_OF_LINES, String.valueOf(Args.numberOfLines));
        
        // Auto modes are sent to the main frame only when they changed, so OK with no change sends
        // nothing.
        if (Args.autoAir != autoAirCheckBox.isSelected()) {
            Args.autoAir = autoAirCheckBox.isSelected();
            DJJFrame.getInstance().sendAutoAir();
        }
        
        if (Args.autoHold != autoHoldCheckBox.isSelected()) {
            Args.autoHold = autoHoldCheckBox.isSelected();
            DJJFrame.getInstance().sendAutoHold();
        }
        
        // Ids come straight from the text fields, so an empty field saves an empty id.
        setPreference(MAIN_ID, mainIdTextField.getText());
        Args.mainId = mainIdTextField.getText();
        setPreference(GUEST_ID, guestIdTextField.getText());
        Args.guestId = guestIdTextField.getText();
        setPreference(ALLOW_TALKBACK_TO_DJ, allowTalkbackToDJCheckBox.isSelected() ? "true" : "false");
        Args.allowTalkbackToDJ = allowTalkbackToDJCheckBox.isSelected();
        // The one IFB box is also the permission sent as allowTalkback, which the Talent applies
        Args.allowTalkback = Args.allowTalkbackToDJ;
        // The HQ and LQ boxes are hidden, so they hold what the constructor or Cancel copied from
        // Args and normally save those values back.
        setPreference(ALLOW_TALKBACK_TO_HQ, allowTalkbackToHQCheckBox.isSelected() ? "true" : "false");
        Args.allowTalkbackToHQ = allowTalkbackToHQCheckBox.isSelected();
        setPreference(ALLOW_TALKBACK_TO_LQ, allowTalkbackToLQCheckBox.isSelected() ? "true" : "false");
        Args.allowTalkbackToLQ = allowTalkbackToLQCheckBox.isSelected();

        log("LQ is " + Args.allowTalkbackToLQ + " pref " + getPreference(ALLOW_TALKBACK_TO_LQ, ""));
        
        // Collects whether any audio device changed; one reset after all four checks covers any
        // combination of changes.
        boolean needToReset = false;
        String microphone = (String) micComboBox.getSelectedItem();
        log("Microphone " + microphone + " Args.microphone " + Args.microphone);
        
        // A device counts as changed only when both the selection and Args hold a name and the
        // names differ; e.g. a null Args.microphone never triggers a reset.
        if (microphone != null && Args.microphone != null && ! microphone.equals(Args.microphone)) {
            Args.microphone = microphone;
            setPreference(MICROPHONE, microphone);
            needToReset = true;
        }
        
        String speaker = (String) speakersComboBox.getSelectedItem();
        log("Speaker " + speaker + " Args.speaker " + Args.speaker);
        
        if (speaker != null && Args.speaker != null && ! speaker.equals(Args.speaker)) {
            Args.speaker = speaker;
            setPreference(SPEAKER, speaker);
            needToReset = true;
        }
        
        // The monitor flag is saved every time, unlike the device names.
        Args.monitorShowMix = monitorShowMixCheckBox.isSelected();
        setPreference(MONITOR_SHOWMIX, (Args.monitorShowMix ? "true" : "false"));

        String showMixMicrophone = (String) showMixMicrophonesComboBox.getSelectedItem();
        log("ShowMix Microphone " + showMixMicrophone + " Args.showMixMicrophone " + Args.showMixMicrophone);
        
        if (showMixMicrophone != null && Args.showMixMicrophone != null && ! showMixMicrophone.equals(Args.showMixMicrophone)) {
            Args.showMixMicrophone = showMixMicrophone;
            setPreference(SHOWMIX_MICROPHONE, showMixMicrophone);
            needToReset = true;
        }
        
        String showMixSpeaker = (String) showMixSpeakersComboBox.getSelectedItem();
        log("ShowMix Speaker " + showMixSpeaker + " Args.showMixSpeaker " + Args.showMixSpeaker);
        
        if (showMixSpeaker != null && Args.showMixSpeaker != null && ! showMixSpeaker.equals(Args.showMixSpeaker)) {
            Args.showMixSpeaker = showMixSpeaker;
            setPreference(SHOWMIX_SPEAKER, showMixSpeaker);
            needToReset = true;
        }
        
        // The reset is queued on the event thread, so it runs after this handler returns; with
        // exitOnClose the process ends before it gets a turn.
        if (needToReset) {
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    DJJFrame.getInstance().setMicrophoneAndSpeaker();
                }
            });
        }
        
        Args.monitorShowMix = monitorShowMixCheckBox.isSelected();
        
        // The Auto Login box maps to Args.noSignOn and the unscoped sign-on key.
        Args.noSignOn = autoLoginCheckBox.isSelected();
        setAutoLogin(Args.noSignOn);
        
        // One flush and sync of the node covers the puts above; failures are ignored.
        try {
            preferences.flush();
            preferences.sync();
        } catch (Exception ex) {
        }
        
        // The main frame is told only after everything is saved, so it reads the new Args values.
        DJJFrame.getInstance().sendConfigurationInfo();

        DJJFrame.getInstance().monitorShowMix();

        if (exitOnClose) {
            System.exit(0);
        } else {
            setVisible(false);
        }
    }

    /**
     * Discards edits by copying Args back into the controls, then exits or hides like OK; nothing
     * is saved. Setting the device combos fires their handlers, which only log.
     */
    private void cancelButtonActionPerformed(ActionEvent evt) {
        log("Action: ConfigurationDialog cancel button ");
        
        mainIdTextField.setText(Args.mainId);
        guestIdTextField.setText(Args.guestId);
        allowTalkbackToDJCheckBox.setSelected(Args.allowTalkbackToDJ);
        allowTalkbackToLQCheckBox.setSelected(Args.allowTalkbackToLQ);
        allowTalkbackToHQCheckBox.setSelected(Args.allowTalkbackToHQ);
        autoAirCheckBox.setSelected(Args.autoAir);
        autoHoldCheckBox.setSelected(Args.autoHold);

        autoLoginCheckBox.setSelected(Args.noSignOn);
        
        // When Args holds no device name, the combo keeps whatever was selected.
        if (Args.microphone != null) {
            micComboBox.setSelectedItem(Args.microphone);
        }
            
        if (Args.speaker != null) {
            speakersComboBox.setSelectedItem(Args.speaker);
        }
       
        monitorShowMixCheckBox.setSelected(Args.monitorShowMix);

        if (exitOnClose) {
            System.exit(0);
        } else {
            setVisible(false);
        }
    }

    private void mainIdTextFieldActionPerformed(ActionEvent evt) {
        log("Action: ConfigurationDialog main id " + mainIdTextField.getText());
    }

    public static void main(String args[]) {
    }

    /**
     * Widgets are created in initComponents and read by the constructor, OK and Cancel; the label
     * fields only carry text.
     */
    private JCheckBox allowTalkbackToDJCheckBox;
    private JCheckBox allowTalkbackToHQCheckBox;
    private JCheckBox allowTalkbackToLQCheckBox;
    private JCheckBox autoAirCheckBox;
    private JCheckBox autoHoldCheckBox;
    private JCheckBox autoLoginCheckBox;
    private JButton cancelButton;
    private JTextField conferenceIDTextField;
    private JPanel configurationPanel;    
    private JLabel guestIdLabel;
    private JTextField guestIdTextField;
    private JPanel infoPanel;
    private JLabel jLabel10;
    private JLabel jLabel11;
    private JLabel jLabel12;
    private JLabel jLabel7;
    private JLabel jLabel8;
    private JLabel jLabel9;
    private JTabbedPane jTabbedPane1;
    private JLabel mainIDLabel;
    private JTextField mainIdTextField;
    private JComboBox micComboBox;
    private JLabel microphonesLabel;
    private JCheckBox monitorShowMixCheckBox;
    private JLabel numberOfLineLabel;
    private JTextField numberOfLinesTextField;
    private JButton okButton;
    private JTextField serverIPAddressTextField;
    private JTextField serverPortTextField;
    private JComboBox showMixMicrophonesComboBox;
    private JLabel showMixMicrophonesLabel;
    private JComboBox showMixSpeakersComboBox;
    private JLabel showMixSpeakersLabel;
    private JComboBox speakersComboBox;
    private JLabel speakersLabel;
    private JTextField voicebridgeControlPortTextField;
    private JTextField voicebridgeIPAddressTextField;
    private JTextField voicebridgeSIPPortTextField;
}
