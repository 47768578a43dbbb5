/*
 * Swing panel for one phone line that follows a caller's call through a state machine, shows the
 * caller's details, a timer and controls, and keeps a peer instance on the other side of an echo
 * connection in step. Most button handlers and incoming messages lead into setState. setState
 * updates the labels from tables indexed by enum ordinal, mutes or unmutes the call and sets its
 * recording flag through the mix manager, and, when asked, sends the state and full caller info to
 * the peer. Peer updates arrive through setCallerInfo and are applied with sending turned off, so
 * they are not echoed back. A background thread started by the constructor refreshes the
 * elapsed-time label every second and, while ringing, flashes the state field and rings the
 * screener. The echo connection, ring process and screener-ringing flag are static, so every panel
 * shares them.
 */
package dj;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.ChangeEvent;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

/**
 * Behaviour depends on role. When Args.isScreener is set, the air and talkback buttons are shown
 * and answering opens a screening window. Otherwise answering takes a ringing call to the studio,
 * or puts it on air.
 */
public class CallerPanel extends javax.swing.JPanel {

    static private final Logger logger = Logger.getLogger(CallerPanel.class.getName());
    /**
     * Shared counter that gives each new panel its id in creation order: 0 for the first, 1 for
     * the next. The id keys saved volume settings and every message sent to the peer.
     */
    static private int nextCallerPanelId = 0;
    private int callerPanelId;

    private DJJFrame dJJFrame;
    private MixManager mixManager;
    /**
     * Shared by all panels and set through setEchoConnection. It must be set before any state,
     * caller info, dial or volume message is sent.
     */
    static private EchoConnection echoConnection;

    private String callId;
    private String lineId;
    private String name;
    private String phoneNumber;
    private String location;
    private String topic;
    private boolean blackListed;

    /**
     * Wall-clock milliseconds the timer counts from. It is reset when a call leaves an idle state,
     * and overwritten from the peer's caller info so both sides show the same elapsed time.
     */
    private long startTime;
    /**
     * Busy flag from the line, kept apart from state. It turns any later move to IDLE into BUSY.
     */
    private boolean isBusy;

    /**
     * Shared across panels so a ring tone started by one panel blocks further tones. It is set
     * when the tone starts and cleared when a ringing call is answered.
     */
    static private boolean screenerRinging = false;

    /**
     * Text and colour pair used for the action button and the state field.
     */
    class Label {

        public String text;
        public Color color;

        public Label(String text, Color color) {

            this.text = text;
            this.color = color;
        }
    }

    /**
     * Display entry for one state: the state text and colour, plus which action the action button
     * offers and whether that button is enabled.
     */
    class StateLabel extends Label {

        public Action action;
        public boolean enabled;

        public StateLabel(String text, Color color, Action action,
                boolean enabled) {

            super(text, color);
            this.action = action;
            this.enabled = enabled;
        }
    }

    /**
     * Current call state. It is assigned only inside setState, so every change passes through
     * there.
     */
    private State state = State.IDLE;

    /**
     * Order matters: stateLabels is looked up by ordinal, so adding or reordering constants needs
     * the same change in that array.
     */
    public enum State {

        IDLE, BUSY, RING, SCREEN, SCREENER_DIAL, STUDIO_DIAL, AIR, CONF, ON_HOLD, STUDIO
    };
    /**
     * One entry per State constant, in enum order. For example, RING at ordinal 2 gives a blue
     * RING field and an enabled Answer button. Both dial states show a disabled Dial button.
     */
    private StateLabel[] stateLabels = {
        new StateLabel("IDLE", Color.WHITE, Action.DIAL, true),
        new StateLabel("BUSY", Color.RED, Action.DIAL, true),
        new StateLabel("RING", Color.BLUE, Action.ANSWER, true),
        new StateLabel("SCREEN", Color.ORANGE, Action.HOLD, true),
        new StateLabel("DIAL", Color.ORANGE, Action.DIAL, false),
        new StateLabel("DIAL", Color.ORANGE, Action.DIAL, false),
        new StateLabel("ON AIR", Color.GREEN, Action.HOLD, true),
        new StateLabel("IN CONF", Color.GREEN, Action.HOLD, true),
        new StateLabel("ON HOLD", Color.ORANGE, Action.ANSWER, true),
        new StateLabel("STUDIO", Color.ORANGE, Action.AIR, true),
    };

    /**
     * Order must match actionLabels, which is indexed by this enum's ordinal.
     */
    private enum Action {

        DIAL, ANSWER, HOLD, AIR
    };

    /**
     * Text and colour per Action, in enum order. The action button handler branches on this text,
     * so renaming a label changes which branch runs.
     */
    private Label[] actionLabels = {
        new Label("Dial", Color.GREEN),
        new Label("Answer", Color.GREEN),
        new Label("Hold", Color.ORANGE),
        new Label("AIR", Color.GREEN),};
    private boolean lowQuality;
    /**
     * Raw payload string, kept so it can be forwarded to the peer in caller info.
     */
    private String payload;

    private void log(String message) {

        log(Level.INFO, message);
    }

    /**
     * Prefixes the message with the call id, panel id and role, writes it to the local logger and
     * forwards it through the mix manager. mixManager must therefore be set before anything logs.
     */
    private void log(Level level, String message) {

        message = callId + ": callerPanel # " + callerPanelId + " " + message
                + " " + ((Args.isScreener) ? " Screener " : " DJ");
        logger.log(level, message);
        mixManager.sendComment(message);
    }

    /**
     * Creates new form CallerPanel
     */
    public CallerPanel(DJJFrame dJJFrame, MixManager mixManager) {

        // mixManager is assigned before any step that can log, because log forwards to it.
        this.dJJFrame = dJJFrame;
        this.mixManager = mixManager;

        // Components must exist before the role-specific visibility and the volume and time
        // updates below touch them.
        initComponents();

        // In the screener role talkback starts off and grey. In the DJ role the air and talkback
        // buttons are hidden.
        if (Args.isScreener) {
            talkbackToggleButton.setSelected(false);
            talkbackToggleButton.setBackground(Color.GRAY);
        } else {
            airButton.setVisible(false);
            talkbackToggleButton.setVisible(false);
        }

        // Assigned before the volume reset, since saved slider values are looked up by panel id.
        callerPanelId = nextCallerPanelId++;

        // Passing false applies the saved value through setVolume, so nothing is sent to the peer
        // during construction.
        resetVolumeSliderValue(false);

        setTimeLabel(0);

        startTime = System.currentTimeMillis();

        dialoutJFrame = new DialoutJFrame(dJJFrame, mixManager, this);

        // Updater's constructor calls start itself, so this line alone launches the once-a-second
        // timer and ring thread.
        new Updater();

        setVisible(true);
    }

    /**
     * Sets the volume slider from the configuration value while idle.
     * When send is true the change is also sent to the other side.
     */
    private void resetVolumeSliderValue(boolean send) {

        // Only idle panels take the saved value, so the volume of a live call is left alone.
        if (!isIdle()) {
            return;
        }

        String volumeSliderValue
                = ConfigurationDialog.volumeSliderValue(callerPanelId);
        // A missing or empty setting leaves the slider as it is. A non-numeric value is logged and
        // ignored.
        if (volumeSliderValue != null && volumeSliderValue.length() > 0) {
            try {
                int volume = Integer.parseInt(volumeSliderValue);
                // setValue runs the change listener, which sends the value to the peer. setVolume
                // suppresses that send.
                if (send) {
                    volumeSlider.setValue(volume);
                } else {
                    setVolume(volume);
                }
            } catch (NumberFormatException ex) {
                log("Invalid volumeSliderValue " + volumeSliderValue);
            }
        }
    }

    public void setCallId(String callId) {

        log("setCallId '" + callId + "'");

        // null, an empty string and the text "null" all mean no call. Clearing the id outside
        // idle, busy, ringing or dialing passes a diagnostic to DJJFrame.currentThreadStackTrace,
        // but the id is still cleared.
        if (callId == null || callId.length() == 0 || callId.equals("null")) {
            callId = null;
            if (!state.equals(State.IDLE) && !state.equals(State.BUSY)
                    && !state.equals(State.RING)
                    && !state.equals(CallerPanel.State.STUDIO_DIAL)
                    && !state.equals(CallerPanel.State.SCREENER_DIAL)) {
                DJJFrame.currentThreadStackTrace("Setting callId to null.  "
                        + "State " + state);
            }
        }

        this.callId = callId;

        /*
         * Map the call id to this panel.
         */
        if (callId != null) {
            // Registers this panel under the call id in the frame. setState removes the mapping
            // when the panel goes idle.
            dJJFrame.mapCallIdToCallerPanel(callId, this);
        }
    }

    public int getCallerPanelId() {

        return callerPanelId;
    }

    public String getCallId() {

        return callId;
    }

    public String getLineId() {

        return lineId;
    }

    public String getCallerName() {

        return name;
    }

    public String getCallerPhoneNumber() {

        return phoneNumber;
    }

    public String getCallerLocation() {

        return location;
    }

    public String getCallerTopic() {

        return topic;
    }

    public boolean getCallerBlackListed() {

        return blackListed;
    }

    public boolean isInConference() {

        return state.equals(State.CONF);
    }

    public void setPayload(String payload) {

        this.payload = payload;
        // A null, empty or "0" payload marks the call low quality. For example, "0" gives
        // lowQuality true and "9" gives false.
        if (payload == null || payload.length() == 0 || payload.equals("0")) {
            lowQuality = true;
        } else {
            lowQuality = false;
        }

        log("PAYLOAD IS " + payload + " lowQuality " + lowQuality);

    }

    public boolean isTalkEnabled() {
        return talkbackToggleButton.isEnabled();
    }

    public void setTalkButton() {

        // The button is disabled and cleared when the panel is idle. It is also disabled when the
        // call is neither on air, in conference nor on hold and talkback is not already selected.
        // A selected button stays enabled in any non-idle state, so it can still be turned off.
        if (isIdle() || (!isOnAir() && !state.equals(State.ON_HOLD)
                && !talkbackToggleButton.isSelected())) {
            talkbackToggleButton.setEnabled(false);
            talkbackToggleButton.setSelected(false);
            talkbackToggleButton.setBackground(Color.GRAY);
        } else {
            talkbackToggleButton.setEnabled(true);

            // Enabled colours: green when selected, orange when not, matching the toggle handler.
            if (talkbackToggleButton.isSelected()) {
                talkbackToggleButton.setBackground(Color.GREEN);
            } else {
                talkbackToggleButton.setBackground(Color.ORANGE);
            }
        }
    }

    public boolean allowTalkback() {

        return talkbackToggleButton.isSelected();
    }

    public void setBusy(boolean isBusy) {

        setBusy(isBusy, true);
    }

    public void setBusy(boolean isBusy, boolean send) {

        // Only moves between IDLE and BUSY. In any other state the flag is just stored, and takes
        // effect when the call later returns to IDLE.
        this.isBusy = isBusy;
        if (isBusy) {
            if (state.equals(State.IDLE)) {
                setState(State.BUSY, send);
            }
        } else if (state.equals(State.BUSY)) {
            setState(State.IDLE, send);
        }
    }

    public boolean isIdle() {
        // BUSY counts as idle too, so both states clear the call id and caller details in
        // setState.
        return state.equals(State.IDLE) || state.equals(State.BUSY);
    }

    public void holdScreenedCall() {

        // Does nothing unless this panel is in SCREEN. The screening window is hidden before the
        // hold so it does not stay open for a held call.
        if (!isBeingScreened()) {
            return;
        }

        if (screenerJFrame != null) {
            screenerJFrame.setVisible(false);
        }

        setState(State.ON_HOLD);
    }

    public boolean isBeingScreened() {

        return state.equals(State.SCREEN);
    }

    public boolean isOnAir() {

        return state.equals(State.AIR) || state.equals(State.CONF);
    }

    private void setConferenceButton() {

        // Only the screener role uses the air button. It is enabled while the call is on hold or
        // being screened.
        if (Args.isScreener) {
            airButton.setEnabled(state.equals(State.ON_HOLD)
                    || state.equals(State.SCREEN));
        }
    }

    @Override
    public boolean equals(Object o) {

        if (!(o instanceof CallerPanel)) {
            return false;
        }

        // A panel without a call id is equal only to itself, so two idle panels never compare
        // equal. Otherwise panels are equal when their call ids match.
        if (callId == null) {
            return o == this;
        }

        return callId.equals(((CallerPanel) o).getCallId());

    }

    static public void setEchoConnection(EchoConnection echoConnection) {

        CallerPanel.echoConnection = echoConnection;
    }

    // Send info to the other side.
    public void sendCallerInfo() {
        try {
            // The whole snapshot goes out under this panel's id, including the current slider
            // position and busy flag. An I/O failure is logged and not retried.
            echoConnection.sendCallerInfo(callerPanelId, new CallerInfo(
                    state.toString(),
                    lineId,
                    callId,
                    name,
                    location,
                    topic,
                    blackListed,
                    phoneNumber,
                    startTime,
                    volumeSlider.getValue(),
                    isBusy,
                    payload));

        } catch (IOException ex) {
            log(Level.SEVERE, "Unable to send caller info:  " + ex.getMessage());
        }

    }

    // Handle info from the sender.
    public void setCallerInfo(CallerInfo callerInfo) {

        log("Received callerInfo " + callerInfo);

        // Busy is applied first, without sending, so that an incoming IDLE becomes BUSY when the
        // line is busy.
        setBusy(callerInfo.isBusy, false);
        // A message with no call id that is not busy is forced to IDLE, whatever state it names.
        if (callerInfo.callId == null && !callerInfo.isBusy) {
            callerInfo.stateString = "IDLE";
        }
        // Sending is off so the peer's update is not sent straight back. A move to IDLE clears the
        // call id and caller fields, which is why the calls that follow set them again.
        setState(callerInfo.stateString, false);
        hangupButton.setEnabled(!isIdle());
        setCallId(callerInfo.callId);
        setPayload(callerInfo.payload);
        setCallerInfoTextPane(callerInfo.lineId, callerInfo.name,
                callerInfo.location, callerInfo.topic, callerInfo.blackListed,
                callerInfo.phoneNumber);
        // Taking the peer's start time keeps both timers in step.
        startTime = callerInfo.startTime;
        // setVolume moves the slider without sending the value back.
        setVolume(callerInfo.volume);

        // Mixes are recomputed once, after every field has been updated.
        mixManager.setMixes();
    }

    public void setAndSendCallerInfo(String callId, String lineId,
            PhoneBookEntry pbe) {

        // The call id is set, and mapped in the frame, before the details are sent.
        setCallId(callId);
        setAndSendCallerInfo(lineId, pbe);

        // Only numeric numbers go to the dial-out combo box. For example, 5551234 is added, while
        // an entry with letters is only logged. this.phoneNumber has just been set from pbe.
        try {
            Long.parseLong(pbe.phoneNumber);
            dialoutJFrame.updatePhoneComboBox(phoneNumber, true);
        } catch (NumberFormatException ex) {
            log("phoneNumber is not a number: " + phoneNumber);
        }

    }

    public void setAndSendCallerInfo(PhoneBookEntry pbe) {

        // Keeps the current line id and replaces only the phone-book details.
        setAndSendCallerInfo(lineId, pbe);
    }

    public void setAndSendCallerInfo(String lineId, PhoneBookEntry pbe) {

        blackListed = pbe.blackListed;
        setCallerInfoTextPane(lineId, pbe.name, pbe.location, pbe.topic,
                pbe.blackListed, pbe.phoneNumber);

        // Sent after the fields are updated, so the peer gets the new details.
        sendCallerInfo();
    }

    private void setCallerInfoTextPane(String lineId, String name,
            String location, String topic, boolean blackListed,
            String phoneNumber) {

        // Stores the details first, so the getters and sendCallerInfo see them.
        this.lineId = lineId;
        this.name = name;
        this.phoneNumber = phoneNumber;
        this.location = location;
        this.topic = topic;
        this.blackListed = blackListed;

        log("setCallerInfoTextPane: " + " state " + state + " lineId "
                + lineId
                + " name " + name + " location " + location + " topic " + topic
                + " blackListed " + blackListed + " phoneNumber "
                + phoneNumber);

        // Clear the pane before writing the caller info.
        callerInfoTextPane.setEditable(true);
        // Removes the old text so each call writes into an empty pane.
        int len = callerInfoTextPane.getDocument().getLength();
        if (len > 0) {
            try {
                callerInfoTextPane.getDocument().remove(0, len);
            } catch (BadLocationException ex) {
                log(ex.getMessage());
            }
        }
        callerInfoTextPane.setCaretPosition(0);

        // Pane layout: a bold line id, then name and number, an inverted -BLACKLIST- tag when set,
        // then location and topic on lines of their own.
        if (lineId != null) {
            appendToPane(lineId + " ", Color.WHITE, Color.BLACK, true);
        }
        appendToPane(name + " " + phoneNumber + " ", Color.WHITE, Color.BLACK);

        if (blackListed) {
            appendToPane("-BLACKLIST-", Color.BLACK, Color.WHITE);
        }

        appendToPane("\n " + location + "\n", Color.WHITE, Color.BLACK);
        appendToPane(" " + topic + "\n", Color.WHITE, Color.BLACK);

        callerInfoTextPane.setEditable(false);

        // Only entries with both a name and a number update the phone book. The blank call
        // setState makes when going idle therefore changes nothing.
        if (name.length() > 0 && phoneNumber.length() > 0) {

            dJJFrame.updatePhoneBookEntry(new PhoneBookEntry(name, location,
                    topic, blackListed, phoneNumber));
        }

        // In idle and dial states the buttons keep the setup setState gave them. Otherwise,
        // showing a caller enables the action and drop buttons.
        if (isIdle() || state.equals(State.STUDIO_DIAL)
                || state.equals(State.SCREENER_DIAL)) {
            return;
        }

        actionButton.setEnabled(true);
        hangupButton.setEnabled(true);
    }

    private void appendToPane(String s, Color background, Color foreground) {

        appendToPane(s, background, foreground, false);
    }

    private void appendToPane(String s, Color background, Color foreground,
            boolean bold) {

        // Builds one attribute set with the given colours, a fixed font family, justified
        // alignment, and bold on or off.
        StyleContext sc = StyleContext.getDefaultStyleContext();

        AttributeSet aset = sc.addAttribute(SimpleAttributeSet.EMPTY,
                StyleConstants.Foreground, foreground);

        aset = sc.addAttribute(aset, StyleConstants.Background, background);

        aset = sc.addAttribute(aset, StyleConstants.FontFamily,
                "Lucida Console");

        aset = sc.addAttribute(aset, StyleConstants.Alignment,
                StyleConstants.ALIGN_JUSTIFIED);

        if (bold) {
            aset = sc.addAttribute(aset, StyleConstants.Bold, true);
        } else {
            aset = sc.addAttribute(aset, StyleConstants.Bold, false);
        }

        callerInfoTextPane.setEditable(true);

        // With the caret at the end the selection is empty. setCharacterAttributes then sets the
        // input attributes, and replaceSelection appends the text in that style.
        int len = callerInfoTextPane.getDocument().getLength();
        callerInfoTextPane.setCaretPosition(len);
        callerInfoTextPane.setCharacterAttributes(aset, false);

        callerInfoTextPane.replaceSelection(s);
        callerInfoTextPane.setEditable(true);

    }

    /**
     * Done with processing.
     */
    public void done() {

        // Returns to BUSY rather than IDLE while the line is marked busy. Both paths send the
        // change to the peer.
        if (isBusy) {
            setState(State.BUSY);
        } else {
            setState(State.IDLE);
        }
    }

    /**
     * Send a dial message for this call over the echo connection.
     */
    public void sendDialMessage() {

        // Sends the call id and panel id over the shared connection. An I/O failure is dropped
        // without a log entry.
        try {
            echoConnection.sendDialMessage(callId, callerPanelId);
        } catch (IOException e) {
        }
    }

    private void sendState(CallerPanel.State state) {

        try {
            // Sends only the state. Callers that need the peer to have full details also call
            // sendCallerInfo.
            echoConnection.sendStateMessage(state, callerPanelId);
        } catch (IOException e) {
            log(Level.SEVERE, "Unable to send state:  " + e.getMessage());
        }
    }

    public void setState(String stateString) {

        // Defaults to sending the change to the peer.
        setState(stateString, true);
    }

    public void setState(String stateString, boolean send) {

        // Enum.valueOf needs the exact constant name, such as "ON_HOLD". Any other text throws
        // IllegalArgumentException.
        setState(CallerPanel.State.valueOf(CallerPanel.State.class,
                stateString), send);
    }

    public void setState(CallerPanel.State state) {

        // Defaults to sending the change to the peer.
        setState(state, true);
    }
    /**
     * Output device number for speech, found on first use and cached per panel. -1 means not yet
     * found.
     */
    private int speakerId = -1;

    /**
     * Shared by all panels, so a new ring speech stops the previous one wherever it started.
     */
    private static Process ringScreenerProcess;
    private ScreenerJFrame screenerJFrame;
    private DialoutJFrame dialoutJFrame;

    private boolean sayRing(String screenerRing) {

        log("Say RING ");

        // Find the output device id.
        Runtime r = Runtime.getRuntime();

        // The device lookup runs only until an id is found. Later calls reuse it.
        if (speakerId == -1) {
            // Lists the audio devices, and each output line is scanned for the built-in output
            // entry.
            String cmd[] = {"/usr/bin/say", "--audio-device=?"};
            Process p = null;
            try {
                p = r.exec(cmd);
            } catch (Exception ex) {
                log(Level.SEVERE, "Exec failed:  " + ex.getMessage());
                return false;
            }
            BufferedReader br = new BufferedReader(new InputStreamReader(
                    p.getInputStream()));
            String line;
            try {
                while ((line = br.readLine()) != null) {
                    int ix = line.indexOf("Built-in Output");
                    // The trimmed text before the match is taken as the device number; a line such
                    // as "42 Built-in Output" gives 42. A match at the very start of a line is
                    // skipped, because ix must be above zero.
                    if (ix > 0) {
                        log("Internal speaker:  " + line);
                        line = line.substring(0, ix);
                        line = line.trim();
                        try {
                            speakerId = Integer.parseInt(line);
                        } catch (NumberFormatException ex) {
                            log(Level.SEVERE, "Invalid speaker id:  " + line);
                            return false;
                        }
                    }
                }
            } catch (IOException ex) {
                log(Level.SEVERE, "Unable to read input stream:  "
                        + ex.getMessage());
            }

            // No matching line means no device, and the false result makes ringScreener fall back
            // to the ring tone.
            if (speakerId == -1) {
                return false;
            }
        }

        String cmd[] = {"/usr/bin/say",
            "-a",
            String.valueOf(speakerId),
            screenerRing};

        // Stops any speech still running before starting the next.
        if (ringScreenerProcess != null) {
            ringScreenerProcess.destroy();
        }

        try {
            ringScreenerProcess = r.exec(cmd);
        } catch (Exception ex) {
            log(Level.SEVERE, "Exec failed:  " + ex.getMessage());
            return false;
        }

        // True once the speech process has started. Its exit status is not checked.
        return true;
    }

    private void ringScreener() {

        // Rings only in the screener role, only while no tone is marked as playing, only when a
        // ring text is configured, and only when the screener is not busy.
        if (!Args.isScreener) {
            return;
        }

        if (screenerRinging) {
            return;
        }

        String screenerRing = Args.screenerRing;
        if (screenerRing == null) {
            return;
        }

        if (dJJFrame.isScreenerBusy()) {
            return;
        }

        boolean playRingTone = true;

        // Speech is tried when os.name starts with Mac. A failure there, or any other OS, falls
        // back to a ring tone through the mix manager.
        if (System.getProperty("os.name").indexOf("Mac") == 0) {

            if (sayRing(screenerRing)) {
                playRingTone = false;
            }
        }
        // Play tone if we failed to say, or if not running MacOS
        if (playRingTone) {

            try {
                mixManager.playRingTone(
                        DJJFrame.getMyCallId());
                // Only the tone path sets this flag. After a successful speech, the next call here
                // speaks again; the updater calls here every other second while ringing.
                screenerRinging = true;
            } catch (IOException ex) {
                log(Level.SEVERE, "Unable to play ring tone to "
                        + callId + ": " + ex.getMessage());
            }
        }
    }

    public void treatmentDone() {

        // Only a ringing call moves. autoHold takes it to ON_HOLD and wins over autoAir, which
        // puts it on air. With neither flag set nothing happens.
        if (Args.autoHold) {
            if (state.equals(CallerPanel.State.RING)) {
                setState(State.ON_HOLD);
            }
        } else if (Args.autoAir) {
            if (state.equals(CallerPanel.State.RING)) {
                setState(State.AIR);
            }
        }
    }

    public void setState(CallerPanel.State state, boolean send) {

        log("Set state " + state + " " + callerPanelId + " send "
                + send + " previous state " + this.state);

        // Every move out of IDLE passes a diagnostic message to DJJFrame.currentThreadStackTrace.
        // The move still goes ahead.
        if (this.state.equals(CallerPanel.State.IDLE)
                && !state.equals(CallerPanel.State.IDLE)) {

            DJJFrame.currentThreadStackTrace("callId " + callId
                    + " new state " + state + ", previous IDLE");

        }

        // Ringing runs before the same-state check, so a repeated RING can ring again.
        if (state.equals(CallerPanel.State.RING)) {

            ringScreener();
        }

        // Setting the current state again stops here: nothing is redrawn, muted or sent.
        if (this.state == state) {
            log("Set state " + state + " " + callerPanelId + " already in "
                    + "this state");
            return;
        }

        // A busy line never rests in IDLE. For example, setState(IDLE) while isBusy is true
        // becomes BUSY.
        if (state.equals(CallerPanel.State.IDLE) && isBusy) {
            state = CallerPanel.State.BUSY;
        }

        if (this.state != state) {
            // isIdle still reads the old state here. The timer therefore restarts when a call
            // leaves IDLE or BUSY, as in IDLE to RING, but not on RING to AIR.
            if (isIdle()) {
                startTime = System.currentTimeMillis();
            }

            this.state = state;
        }

        // Air button enablement follows the new state.
        setConferenceButton();

        // Going idle detaches the call. The id is unmapped and cleared, the screening window is
        // dropped, the caller details are blanked and drop is disabled.
        if (isIdle()) {
            if (callId != null) {
                dJJFrame.unmapCallIdToCallerPanel(callId);
            } else {
                log("state is idle, callId is null, can't unmap!");
            }

            callId = null;

            if (screenerJFrame != null) {
                screenerJFrame.setVisible(false);
            }

            screenerJFrame = null;
            blackListed = false;

            callerInfoTextPane.setEditable(true);
            setCallerInfoTextPane("", "", "", "", false, "");
            callerInfoTextPane.setEditable(false);

            hangupButton.setEnabled(false);

            // Runs after the state is already idle, because resetVolumeSliderValue does nothing
            // otherwise. Passing true sends the restored value to the peer.
            resetVolumeSliderValue(true);

        } else if (!state.equals(CallerPanel.State.STUDIO_DIAL)
                && !state.equals(CallerPanel.State.SCREENER_DIAL)
                && (callId == null || callId.length() == 0
                || callId.equals("null"))) {
            DJJFrame.currentThreadStackTrace("CallId is null "
                    + "while setting state to " + state);
        }

        // Both this panel's and the frame's talk buttons are refreshed, since both depend on the
        // new state.
        setTalkButton();

        dJJFrame.setTalkButton();

        // The dial-out window opens only on the side that started the dial: SCREENER_DIAL on the
        // screener, STUDIO_DIAL on the DJ.
        if ((state.equals(State.STUDIO_DIAL)
                || state.equals(State.SCREENER_DIAL))
                && ((Args.isScreener && state.equals(State.SCREENER_DIAL))
                || (!Args.isScreener && state.equals(State.STUDIO_DIAL)))) {
            dialoutJFrame.makeVisible();
        }

        // Display the state label.
        CallerPanel.StateLabel stateLabel = stateLabels[state.ordinal()];

        // Disable/enable action button.
        Label label = actionLabels[stateLabel.action.ordinal()];
        // Button text and colour come from the state's action. For example, ON_HOLD maps to
        // ANSWER, which gives a green Answer button.
        actionButton.setText(label.text);
        actionButton.setBackground(label.color);
        actionButton.setEnabled(stateLabel.enabled);

        // In listen-only mode a held call shows LISTEN, and this button cannot take it off hold.
        if (state.equals(CallerPanel.State.ON_HOLD) && Args.listenOnly) {

            stateTextField.setText("LISTEN");
            actionButton.setEnabled(false);
        } else {
            stateTextField.setText(stateLabel.text);
        }
        stateTextField.setBackground(stateLabel.color);

        try {
            // Mute and recording change only when there is a real call id. Holding mutes the
            // caller, and any state off air is marked not to record.
            if (callId != null && callId.length() != 0
                    && !callId.equals("null")) {
                // Mute the incoming call if it's on hold and unmute it if off 
                // hold.
                if (state.equals(State.ON_HOLD)) {
                    mixManager.setMute(callId, true);
                } else {
                    mixManager.setMute(callId, false);
                }

                if (isOnAir()) {
                    mixManager.doNotRecord(callId, false);
                } else if (callId != null) {
                    mixManager.doNotRecord(callId, true);
                }
            } else {
                if (!isIdle() && !state.equals(State.STUDIO_DIAL)
                        && !state.equals(State.SCREENER_DIAL)) {
                    log("CallId is null, state " + state + " send " + send);
                    DJJFrame.currentThreadStackTrace("Setting callId to null.  "
                            + "State " + state);
                }
            }
        } catch (IOException ex) {
            log("Can't mute/unmute call " + callId + " " + ex.getMessage());
        }

        // When sending, mixes are recomputed, then the peer gets the state and after that the full
        // caller info. Received updates skip all three.
        if (send) {
            mixManager.setMixes();
            sendState(state);
            sendCallerInfo();
        }

        // Passes a description of the change to mixManager.whoHearsWho whenever a call id is set.
        if (callId != null && !callId.equals("null")) {
            mixManager.whoHearsWho("Set state, state " + state
                    + " for " + callId);
        }

    }

    public State getState() {

        return state;
    }

    // Variables declaration - do not modify                     
    private javax.swing.JButton actionButton;
    private javax.swing.JButton airButton;
    private javax.swing.JTextPane callerInfoTextPane;
    private javax.swing.JButton hangupButton;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTextField stateTextField;
    private javax.swing.JToggleButton talkbackToggleButton;
    private javax.swing.JLabel timeLabel;
    private javax.swing.JSlider volumeSlider;
    private javax.swing.JPanel vuMeterPanel;

    /**
     * Builds the widgets, wires each listener to its handler and lays them out in one row: state
     * and timer, caller info, meter, volume, action, talkback, air and drop.
     */
    private void initComponents() {

        jPanel3 = new javax.swing.JPanel();
        stateTextField = new javax.swing.JTextField();
        actionButton = new javax.swing.JButton();
        timeLabel = new javax.swing.JLabel();
        volumeSlider = new javax.swing.JSlider();
        vuMeterPanel = new javax.swing.JPanel();
        hangupButton = new javax.swing.JButton();
        airButton = new javax.swing.JButton();
        jScrollPane1 = new javax.swing.JScrollPane();
        callerInfoTextPane = new javax.swing.JTextPane();
        talkbackToggleButton = new javax.swing.JToggleButton();

        setPreferredSize(new java.awt.Dimension(683, 100));

        stateTextField.setEditable(false);
        stateTextField.setFont(new java.awt.Font("Lucida Grande", 1, 16)); // NOI18N
        stateTextField.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        // Starting text matches the IDLE entry of stateLabels and the Dial action label.
        stateTextField.setText("IDLE");

        actionButton.setBackground(java.awt.Color.green);
        actionButton.setFont(new java.awt.Font("Lucida Grande", 0, 18)); // NOI18N
        actionButton.setText("Dial");
        actionButton.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                actionButtonActionPerformed(evt);
            }
        });

        timeLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        // Placeholder text; the constructor replaces it through setTimeLabel(0).
        timeLabel.setText("jLabel1");

        // Vertical slider with ticks every 20. The slider's range is left at the JSlider default.
        volumeSlider.setMajorTickSpacing(20);
        volumeSlider.setOrientation(
                javax.swing.JSlider.VERTICAL);
        volumeSlider.setPaintTicks(true);
        volumeSlider.addChangeListener(new javax.swing.event.ChangeListener() {

            @Override
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                volumeSliderStateChanged(evt);
            }
        });

        vuMeterPanel.setBackground(java.awt.Color.green);

        org.jdesktop.layout.GroupLayout vuMeterPanelLayout = new org.jdesktop.layout.GroupLayout(vuMeterPanel);
        vuMeterPanel.setLayout(vuMeterPanelLayout);
        vuMeterPanelLayout.setHorizontalGroup(
                vuMeterPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(0,
                14, Short.MAX_VALUE));
        vuMeterPanelLayout.setVerticalGroup(
                vuMeterPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(0,
                0, Short.MAX_VALUE));

        hangupButton.setBackground(java.awt.Color.red);
        hangupButton.setFont(new java.awt.Font("Lucida Grande", 1, 18)); // NOI18N
        hangupButton.setText("Drop");
        // Drop starts disabled. It is enabled once a caller is shown in a non-idle state, or when
        // a peer reports a non-idle state.
        hangupButton.setEnabled(false);
        hangupButton.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                hangupButtonActionPerformed(evt);
            }
        });

        airButton.setBackground(java.awt.Color.green);
        airButton.setFont(new java.awt.Font("Lucida Grande", 0, 18)); // NOI18N
        airButton.setText("Air");
        // Air starts disabled; setConferenceButton enables it for held or screened calls.
        airButton.setEnabled(false);
        airButton.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                airButtonActionPerformed(evt);
            }
        });

        callerInfoTextPane.setEditable(false);
        jScrollPane1.setViewportView(callerInfoTextPane);

        // HTML line breaks stack the letters vertically to fit the narrow button.
        talkbackToggleButton.setText("<html>I<br>F<br>B");
        talkbackToggleButton.setToolTipText(
                "<html>Engaging this button allows this Line to hear private"
                + "<br>\n"
                + "one-way IFB (Talkback) communications from Screener.</html>");
        talkbackToggleButton.setEnabled(false);
        talkbackToggleButton.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                talkbackToggleButtonActionPerformed(evt);
            }
        });

        org.jdesktop.layout.GroupLayout jPanel3Layout = new org.jdesktop.layout.GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
                jPanel3Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(jPanel3Layout.createSequentialGroup().addContainerGap().add(jPanel3Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING).add(stateTextField, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 142, Short.MAX_VALUE).add(timeLabel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 142, Short.MAX_VALUE)).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED).add(jScrollPane1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 290, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE).addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED).add(vuMeterPanel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED).add(volumeSlider, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE).addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED).add(actionButton, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 95, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE).addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED).add(talkbackToggleButton, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 31, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE).addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED).add(airButton, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE).add(18, 18, 18).add(hangupButton, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 119, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE).add(24, 24, 24)));
        jPanel3Layout.setVerticalGroup(
                jPanel3Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(jPanel3Layout.createSequentialGroup().add(jPanel3Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(actionButton, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).add(hangupButton, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).add(jPanel3Layout.createSequentialGroup().addContainerGap().add(jPanel3Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(org.jdesktop.layout.GroupLayout.TRAILING, vuMeterPanel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).add(volumeSlider, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE))).add(jPanel3Layout.createSequentialGroup().add(stateTextField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 43, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).add(timeLabel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 31, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)).add(jScrollPane1).add(talkbackToggleButton).add(org.jdesktop.layout.GroupLayout.TRAILING, airButton, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)).addContainerGap()));

        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(layout.createSequentialGroup().add(jPanel3, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE).addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
        layout.setVerticalGroup(
                layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(jPanel3, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE));
    }

    private void actionButtonActionPerformed(java.awt.event.ActionEvent evt) {

        dJJFrame.stopTalking();

        log("Action: CallerPanel Action " + actionButton.getText()
                + " line id " + lineId + " call id '" + callId + "'");

        // The branch is chosen from the button text set by setState, compared without case, so
        // Answer and AIR share this path.
        if (actionButton.getText().equalsIgnoreCase("ANSWER")
                || actionButton.getText().equalsIgnoreCase("AIR")) {
            if (state.equals(State.RING)) { // Stop treatments to the call.
                // Treatments are stopped for the caller, the screener and the DJ in turn. The
                // shared ringing flag is then cleared so a later ring can play.
                try {
                    log("Stop treatment to call " + callId);
                    mixManager.stopTreatmentToCall(callId, null);
                    log("Stop treatment to Screener "
                            + DJJFrame.getScreenerCallId());
                    mixManager.stopTreatmentToCall(DJJFrame.getScreenerCallId(),
                            null);
                    log("Stop treatment to DJ "
                            + DJJFrame.getDJCallId());
                    mixManager.stopTreatmentToCall(DJJFrame.getDJCallId(), null);

                    screenerRinging = false;
                } catch (IOException ex) {
                    log(Level.SEVERE, "Unable to stop message to call: "
                            + ex.getMessage());
                }
            }

            // When the click finds no call id, the panel is reset to IDLE instead of acting on the
            // missing call.
            if (callId == null) {
                // It happens!
                setState(CallerPanel.State.IDLE);
                log("timing problem! " + callId);

                log(Level.SEVERE, actionButton.getText()
                        + ": Timing problem, callId null, set state to IDLE");
                return;
            }

            // The screener first asks the frame to hold the call being screened, then moves this
            // call to SCREEN and shows its window. The window is created once and reused.
            if (Args.isScreener) {
                if (screenerJFrame == null) {
                    screenerJFrame = new ScreenerJFrame(dJJFrame, this,
                            Args.isScreener);
                }
                dJJFrame.holdCallBeingScreened();
                setState(State.SCREEN);
                screenerJFrame.setVisible(true);
            } else {
                // On the DJ side a ringing call goes to STUDIO first. From STUDIO or hold, the
                // button puts it on air.
                if (state.equals(State.RING)) {
                    setState(State.STUDIO);
                } else {
                    setState(State.AIR);
                }
            }
        } else if (actionButton.getText().equalsIgnoreCase("HOLD")) {
            if (Args.isScreener && screenerJFrame != null) {
                screenerJFrame.setVisible(false);
            }
            setState(State.ON_HOLD);

        } else if (actionButton.getText().equalsIgnoreCase("DIAL")) {
            // The window is shown before the state change. setState would also show it for the
            // matching role.
            dialoutJFrame.makeVisible();

            if (Args.isScreener) {
                setState(CallerPanel.State.SCREENER_DIAL);
            } else {
                setState(CallerPanel.State.STUDIO_DIAL);
            }

        }
    }

    private void hangupButtonActionPerformed(java.awt.event.ActionEvent evt) {

        log("Action: CallerPanel Drop button  line id " + lineId
                + " call id " + callId);

        // With no call id there is nothing to end, so the click is only logged.
        if (callId == null) {
            log(Level.SEVERE, "CallId is null...");
            return;
        }

        log(": DROP " + callId);

        // The frame is told to end the call even when the mix manager call fails.
        try {
            mixManager.endCall(callId);
        } catch (IOException ex) {
            log(Level.SEVERE, "Unable to end call " + callId + ": "
                    + ex.getMessage());
        }
        dJJFrame.endCall(callId);
    }
    /**
     * Float gain derived from the slider, starting at 1 until the slider first changes.
     */
    private float volume = 1;
    /**
     * Cleared by setVolume so that slider moves made on the peer's behalf are not sent back.
     */
    private boolean sendVolume = true;

    private void volumeSliderStateChanged(ChangeEvent evt) {

        // MixManager.getFloatVolume converts the slider's int value, and the result is cached for
        // getVolume.
        volume = MixManager.getFloatVolume(volumeSlider.getValue());
        log("Action: CallerPanel volume slider " + volume
                + " line id " + lineId + " call id " + callId);

        if (sendVolume) {
            try {
                echoConnection.sendCallerVolumeMessage(callerPanelId,
                        volumeSlider.getValue());
            } catch (IOException e) {
            }
        }
        log(": VOLUME CHANGE " + callId);
        // Only positions set while idle are saved as the panel's default, so changes during a call
        // leave it alone.
        if (isIdle()) {
            ConfigurationDialog.setVolumeSliderValue(callerPanelId,
                    volumeSlider.getValue());
        }
        // Mixes are recomputed on every change, whether or not it was sent.
        mixManager.setMixes();
    }

    private void airButtonActionPerformed(java.awt.event.ActionEvent evt) {

        log("Action: CallerPanel Air button  line id " + lineId
                + " call id " + callId);
        setState(CallerPanel.State.AIR);
    }

    private void talkbackToggleButtonActionPerformed(java.awt.event.ActionEvent evt) {

        log("Action: CallerPanel talkback Toggle button "
                + talkbackToggleButton.isSelected()
                + " line id " + lineId + " call id " + callId);

        log("isTalkbackSelected " + talkbackToggleButton.isSelected());
        // The colour mirrors setTalkButton: green when selected, orange when not.
        if (talkbackToggleButton.isSelected()) {
            talkbackToggleButton.setBackground(Color.GREEN);
        } else {
            talkbackToggleButton.setBackground(Color.ORANGE);
        }
    }

    public void setVolume(int volume) {

        // Sending is off for the length of setValue, which runs the change listener synchronously.
        sendVolume = false;
        volumeSlider.setValue(volume);
        sendVolume = true;
    }

    public float getVolume() {

        return volume;
    }

    private void setTimeLabel(int t) {

        // Splits whole seconds into hours, minutes and seconds as two-digit fields; hours appear
        // only from 3600 seconds. For example, 65 gives "01 : 05" and 3725 gives "01 : 02 : 05".
        int m = t / 60;
        int s = t % 60;
        int h = 0;
        String hs = "";

        if (m >= 60) {

            h = m / 60;
            m = m % 60;
        }

        if (h > 0) {

            hs = String.valueOf(h);

            if (h < 10) {

                hs = "0" + hs;
            }

            hs += " : ";
        }

        String ms = String.valueOf(m);
        if (m < 10) {
            ms = "0" + ms;
        }

        String secs = String.valueOf(s);
        if (s < 10) {
            secs = "0" + secs;
        }

        timeLabel.setText(hs + ms + " : " + secs);
    }

    /**
     * Loops without end, waking about once a second, and starts itself when constructed.
     */
    class Updater extends Thread {

        public Updater() {

            start();
        }

        @Override
        public void run() {

            // Toggled each tick so the screener is rung on alternate seconds.
            boolean ringScreener = true;

            for (;;) {
                // Idle panels show zero. Other panels show whole seconds elapsed since startTime.
                if (isIdle()) {
                    setTimeLabel(0);
                } else {
                    long t1 = System.currentTimeMillis();
                    long delta = t1 - startTime;

                    setTimeLabel((int) (delta / 1000));
                }

                if (state.equals(CallerPanel.State.RING)) {

                    // Flashes the state field between the RING colour and white on each tick.
                    CallerPanel.StateLabel stateLabel = stateLabels[state.
                            ordinal()];
                    if (stateTextField.getBackground().equals(stateLabel.color)) {
                        stateTextField.setBackground(java.awt.Color.WHITE);
                    } else {
                        stateTextField.setBackground(stateLabel.color);
                    }

                    // Ring the screener every other second.
                    if (ringScreener) {
                        ringScreener();
                        ringScreener = false;
                    } else {
                        ringScreener = true;
                    }
                }

                // An interrupt only cuts the wait short; the loop carries on.
                try {
                    sleep(1000);
                } catch (InterruptedException ex) {
                }
            }
        }
    }
}
