/*
 * MixManager turns DJ and screener actions into commands for a BridgeConnector, and decides which
 * call hears which other call and at what gain. Most public methods pass straight through to the
 * connector, and some catch IOException and log it instead of throwing. The main work is setMixes.
 * It rebuilds, in order, the mixes for the DJ, the screener, each caller panel, the special calls
 * and the waiting calls, while holding the caller-panel list lock and then the special-call list
 * lock. Three float gains are shared by all the mix builders: dJVolume and screenerVolume, set by
 * micVolume, and monitorVolume, set by setMonitorAirMixes(int). All three come from
 * getFloatVolume.
 */
package dj;

import com.sun.voip.client.connector.CallStatus;
import com.sun.voip.client.connector.CallStatusListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MixManager {

    private static final Logger logger = Logger.getLogger(MixManager.class.getName());

    /**
     * Logs at INFO through the two-argument form below, so the message also goes to the bridge as
     * a comment.
     */
    private void log(String logMessage) {
        log(Level.INFO, logMessage);
    }

    /**
     * Adds the role ("Screener" or "DJ") from Args.isScreener to the end of the message. It then
     * writes the message to the local logger and also sends it through
     * bridgeConnector.sendComment, so every log call in this class also sends a message to the
     * bridge.
     */
    private void log(Level level, String logMessage) {
        logMessage += " " + (Args.isScreener ? "Screener" : "DJ");

        logger.log(level, logMessage);
        sendComment(logMessage);
    }

    private DJJFrame dJJFrame;
    private ArrayList<CallerPanel> callerPanels;
    private BridgeConnector bridgeConnector;
    /**
     * The default value is 0, so the screener hears no monitor mix of the air until
     * setMonitorAirMixes(int) is called with a nonzero value.
     */
    private float monitorVolume;

    /**
     * Builds the BridgeConnector at once, so an IOException from opening the bridge makes
     * construction fail.
     */
    public MixManager(DJJFrame dJJFrame, ArrayList<CallerPanel> callerPanels)
            throws IOException {

        this.dJJFrame = dJJFrame;
        this.callerPanels = callerPanels;
        bridgeConnector = new BridgeConnector(dJJFrame);
    }

    public BridgeConnector getBridgeConnector() {
        return bridgeConnector;
    }

    public void setMicrophoneAndSpeaker() {
        bridgeConnector.setMicrophoneAndSpeaker();
    }

    public void setSpeaker() {
        bridgeConnector.setSpeaker();
    }

    public void sendComment(String message) {
        bridgeConnector.sendComment(message);
    }

    public void addCallStatusListener(CallStatusListener listener) throws IOException {
        bridgeConnector.addCallStatusListener(listener);
    }

    public void removeCallStatusListener(CallStatusListener listener) throws IOException {
        bridgeConnector.removeCallStatusListener(listener);
    }

    public String getNextCallId() {
        return bridgeConnector.getNextCallId();
    }

    public void placeCall(String callId, String phoneNumber, String name) throws IOException {
        bridgeConnector.placeCall(callId, phoneNumber, name);
    }

    public boolean isIncomingCall(CallStatus callStatus) {
        return bridgeConnector.isIncomingCall(callStatus);
    }

    public void transferCall(String callId) throws IOException {
        bridgeConnector.transferCall(callId);
    }

    public void setMute(String callId, boolean mute) throws IOException {
        bridgeConnector.setMute(callId, mute);
    }

    public void setOffThresh(String callId, int offThresh) throws IOException {
        bridgeConnector.setOffThresh(callId, offThresh);
    }

    /**
     * A failure is logged with the exception message and is not passed to the caller.
     */
    public void whoHearsWho(String comment) {
        try {
            bridgeConnector.whoHearsWho(comment);
        } catch (IOException e) {
            log(Level.SEVERE, "Unable to display who hears who:  " + e.getMessage());
        }
    }

    public void sendConferenceInfo() {
        try {
            bridgeConnector.sendConferenceInfo();
        } catch (IOException e) {
            log(Level.SEVERE, "Unable to send command to get conference info!");
        }
    }

    /**
     * Stores the gain mapped by getFloatVolume and rebuilds the screener's monitor mixes at once.
     * For example, 25 becomes 0.5, and 0 turns monitoring off.
     */
    public void setMonitorAirMixes(int value) {
        monitorVolume = getFloatVolume(value);
        setMonitorAirMixes();
    }

    /**
     * Gives the screener a quiet copy of the air. The screener's mixes are cleared, then the
     * screener hears the DJ at dJVolume times monitorVolume, each on-air caller at its own volume
     * times monitorVolume, and each special call at monitorVolume alone. With dJVolume 1.0 and
     * monitorVolume 0.5, the DJ is heard at 0.5.
     */
    private void setMonitorAirMixes() {
        // If the screener has any caller in SCREEN or SCREENER_DIAL, the method returns before
        // clearing anything, so the screener's existing mixes stay as they are.
        if (dJJFrame.getCallers(CallerPanel.State.SCREEN).size() > 0
                || dJJFrame.getCallers(CallerPanel.State.SCREENER_DIAL).size() > 0) {

            /*
             * screen calls always override monitor setting
             */
            return;
        }

        String screenerCallId = DJJFrame.getScreenerCallId();

        try {
            // A failed clear is only logged, and the new mixes are still added on top of whatever
            // the bridge still holds.
            removeAllMixes(screenerCallId);
        } catch (IOException e) {
            log(Level.SEVERE, "Unable to remove all mixes for screener:  " + e.getMessage());
        }

        // An exact compare works here because getFloatVolume(0) gives exactly 0. The mixes have
        // already been cleared at this point, so a zero level leaves the screener with no monitor
        // mixes.
        if (monitorVolume == 0) {
            return;
        }

        try {
            float volume = dJVolume * monitorVolume;
            log("addMixFor: " + screenerCallId + " to hear "
                    + DJJFrame.getDJCallId() + " volume " + volume);
            addMixFor(screenerCallId, DJJFrame.getDJCallId(), volume);
        } catch (IOException e) {
            log(Level.SEVERE, "Unable to add mix for DJ:  " + e.getMessage());
        }

        ArrayList<CallerPanel> callersOnTheAir = dJJFrame.getOnAirCallers();

        for (CallerPanel caller : callersOnTheAir) {
            float volume = monitorVolume * caller.getVolume();

            try {
                log("addMixFor: " + screenerCallId + " to hear " + caller.getCallId()
                        + " volume " + volume);
                addMixFor(screenerCallId,  caller.getCallId(), volume);
            } catch (IOException e) {
                log(Level.SEVERE, "Unable to add mix for " + caller.getCallId());
            }           
        }

        ArrayList<SpecialCall> specialCallList = dJJFrame.getSpecialCallList();

        // Takes the same lock that setMixes holds while it walks the special-call list, so the
        // list cannot be changed during this loop.
        synchronized(specialCallList) {
            for (SpecialCall specialCall : specialCallList) {
                log("addMixFor: " + screenerCallId + " to hear "
                    + specialCall.callId + " at volume " + monitorVolume);

                try {
                    addMixFor(screenerCallId, specialCall.callId, monitorVolume);
                } catch (IOException e) {
                    log(Level.SEVERE, "Unable to add mix for Screener:  " + e.getMessage());
                }
            }
        }
    }

    /**
     * Ends only the callers that getOnAirCallers returns. Callers in other states are left
     * connected. Each failure is logged and the loop goes on to the next call.
     */
    public void endAllCalls() {
        ArrayList<CallerPanel> callersOnTheAir = dJJFrame.getOnAirCallers();

        for (CallerPanel caller : callersOnTheAir) {
            try {
                endCall(caller.getCallId());
            } catch (IOException e) {
                log(Level.SEVERE, "Unable to end call " + caller.getCallId()
                        + ": " + e.getMessage());
            }
        }
    }

    public void endCall(String callId) throws IOException {
        bridgeConnector.endCall(callId);
    }

    public void setDtmfVolume(int dtmfVolume) {
        bridgeConnector.setDtmfVolume(dtmfVolume);
    }

    public void setDtmfDuration(int dtmfDuration) {
        bridgeConnector.setDtmfDuration(dtmfDuration);
    }

    public void setDtmfPackets(int dtmfPackets) {
        bridgeConnector.setDtmfPackets(dtmfPackets);
    }

    public void sendDtmfKey(String callId, String key) throws IOException {
        bridgeConnector.sendDtmfKey(callId, key);
    }

    public void playTreatmentToCall(String callId, String treatment) throws IOException {
        bridgeConnector.playTreatmentToCall(callId, treatment);
    }

    public void stopTreatmentToCall(String callId, String treatment) throws IOException {
        bridgeConnector.stopTreatmentToCall(callId, treatment);
    }

    /**
     * Ring tone and busy signal are treatments played by file name, so starting and stopping one
     * must use the same name.
     */
    public void playRingTone(String callId) throws IOException {
        playTreatmentToCall(callId, "ring_tone.au");
    }

    public void stopRingTone(String callId) throws IOException {
        stopTreatmentToCall(callId, "ring_tone.au");
    }

    /**
     * Plays the busy treatment and then ends the call 5000 ms later on a timer thread. If the
     * treatment cannot be started, the method returns without scheduling anything, and the call
     * stays up.
     */
    public void playBusy(final String callId) {
        try {
            playTreatmentToCall(callId, "busy.au");
        } catch (IOException e) {
            log(Level.SEVERE, "Unable to play busy message to call:  " + e.getMessage());
            return;
        }

        // A new named Timer is made for each busy call. The task cancels it after running, so its
        // thread does not stay alive.
        final Timer timer = new Timer("BusyTimer");
        timer.schedule(new TimerTask() {
            public void run() {
                try {
                    log("Ending call " + callId + " after playing busy signal");
                    bridgeConnector.endCall(callId);
                } catch (IOException e) {
                    log(Level.SEVERE, "Unable to end call:  " + e.getMessage());
                }
                // The one task has run, so the timer's thread can end
                timer.cancel();
            }     
        }, 5000);
    }

    public void doNotRecord(String callId, boolean doNotRecord) throws IOException {
        bridgeConnector.doNotRecord(callId, doNotRecord);
    }

    /**
     * This method and the record and device methods after it log failures instead of throwing. The
     * recording-setting ones below log at WARNING.
     */
    public void recordConference(boolean record) {
        try {
            bridgeConnector.recordConference(record);
        } catch (IOException e) {
            log(Level.SEVERE, "Unable to record conrerence: " + e.getMessage());
        }
    }

    public void recordToCall(String callId) {
        try {
            bridgeConnector.recordToCall(callId);
        } catch (IOException e) {
            log(Level.SEVERE, "Unable to record to call " + callId + ": " + e.getMessage());
        }
    }

    public void recordFromCall(String callId) {
        try {
            bridgeConnector.recordFromCall(callId);
        } catch (IOException e) {
            log(Level.SEVERE, "Unable to record from call " + callId + ": " + e.getMessage());
        }
    }

    public void recordReceivedAudio(String recordReceivedAudio) {
        try {
            bridgeConnector.recordReceivedAudio(recordReceivedAudio);
        } catch (IOException e) {
            log(Level.WARNING, "Unable to record received audio "
                + recordReceivedAudio + ": " + e.getMessage());
        }
    }

    public void recordReceivedRtp(String recordReceivedRtp) {
        try {
            bridgeConnector.recordReceivedRtp(recordReceivedRtp);
        } catch (IOException e) {
            log(Level.WARNING, "Unable to record received rtp "
                 + recordReceivedRtp + ": " + e.getMessage());
        }
    }

    public void recordIncomingCalls(boolean recordIncomingCalls) {
        try {
            bridgeConnector.recordIncomingCalls(recordIncomingCalls);
        } catch (IOException e) {
            log(Level.WARNING, "Unable to set recordIncoming calls to "
                 + recordIncomingCalls + ": " + e.getMessage());
        }
    }

    public void recordIncomingCallTimeout(int recordIncomingCallTimeout) {
        try {
            bridgeConnector.recordIncomingCallTimeout(recordIncomingCallTimeout);
        } catch (IOException e) {
            log(Level.WARNING, "Unable to set recordIncomingCall timeout to "
                 + recordIncomingCallTimeout + ": " + e.getMessage());
        }
    }

    public void getInputAndOutputDevices() {
        try {
            bridgeConnector.getInputAndOutputDevices();
        } catch (IOException e) {
            log(Level.WARNING, "Unable to get input and output devices: " + e.getMessage());
        }
    }

    public void shutdown() {
        bridgeConnector.shutdown();
    }

    public void setVisible(boolean b) throws IOException {
        bridgeConnector.setVisible(b);
    }

    public void startSoftphone() {
        bridgeConnector.restartSoftphone();
    }

    /**
     * Only logs the loss and marks the softphone as not connected on the connector. No call or mix
     * is changed here.
     */
    public void softphoneDisconnected() {
        log("SOFTPHONE DISCONNECTED");
        bridgeConnector.softphoneConnected(false);
    }

    public void testAudio() throws IOException {
        bridgeConnector.testAudio();
    }

    /**
     * Makes the user's own call hear itself at the mapped level, for example 75 becomes 3.0.
     * Nothing here removes that mix again.
     */
    public void addMixForSelf (int volume) {
        float v = getFloatVolume(volume);
        log("My volume: " + volume + " v " + v);

        try {
            addMixFor(DJJFrame.getMyCallId(), DJJFrame.getMyCallId(), v);
        } catch (IOException e) {
            log(Level.SEVERE, "Unable to add mix for self:  " + e.getMessage());
        }
    }

    /**
     * Holds the one pending task that removes the self-mix. Each new mic change cancels the old
     * timer and replaces it.
     */
    private Timer selfMixTimer;

    /**
     * Lets the user hear their own mic for a short time after a mic level change. It does nothing
     * while the user is live, which means a panel in STUDIO or STUDIO_DIAL for the screener, or in
     * AIR for the DJ. Otherwise it adds a self-mix at the current mic gain and removes it after
     * duration seconds, for example 3 gives 3000 ms.
     */
    public void addMixForSelfForMicVolumeChange (int duration) {

        // Walks the panels under the shared panel lock, so the state check cannot race with
        // setMixes.
        synchronized (callerPanels) {
            for (CallerPanel cp : callerPanels) {
                CallerPanel.State state = cp.getState();
                if (Args.isScreener) {
                    if (state.equals(CallerPanel.State.STUDIO_DIAL) ||
                            state.equals(CallerPanel.State.STUDIO)) {
                        return;
                    }
                } else {
                    if (state.equals(CallerPanel.State.AIR)) {
                        return;
                    }
                }
            }
        }

        float volume = 0.0f;

        // The gain depends on which role this client's call id matches. Any other id is refused,
        // because there is no gain for it.
        if (DJJFrame.getMyCallId().equals(DJJFrame.getDJCallId())) {
            volume = dJVolume;
        } else if (DJJFrame.getMyCallId().equals(DJJFrame.getScreenerCallId())) {
            volume = screenerVolume;
        } else {
            log(Level.WARNING, "Can only set mix for self for DJ or screener.");
            return;
        }

        log("djVolume " + dJVolume + " volume " + volume);

        try {
            addMixFor(DJJFrame.getMyCallId(), DJJFrame.getMyCallId(), volume);
        } catch (IOException e) {
            log(Level.SEVERE, "Unable to add mix for self:  " + e.getMessage());
        }

        // Cancels the earlier removal task, so a quick run of changes keeps the self-mix until
        // duration seconds after the last change.
        if (selfMixTimer != null) {
            selfMixTimer.cancel();
        }

        selfMixTimer = new Timer();
        selfMixTimer.schedule(new TimerTask() {
            public void run() {
                try {
                    removeMixFor(DJJFrame.getMyCallId(), DJJFrame.getMyCallId());
                } catch (IOException e) {
                    log(Level.SEVERE, "Unable to remove mix for self:  " + e.getMessage());
                }
            }
        }, duration * 1000);     // no talking for duration
    }

    /**
     * Rebuilds every mix from the current panel states and gains. The panel lock is taken before
     * the special-call list lock, and removeAllMixesFor and setMonitorAirMixes take those same
     * locks. The first step that fails logs the error and returns, so the later groups keep their
     * old mixes.
     */
    public void setMixes () {

        synchronized (callerPanels) {
            ArrayList<SpecialCall> specialCallList = dJJFrame.getSpecialCallList();

            synchronized (specialCallList) {
                try {
                    setDJMixes(specialCallList);
                 } catch (IOException e) {
                    log(Level.SEVERE, "Unable to set DJ Mixes: " + e.getMessage());
                    return;
                }

                try {
                    setScreenerMixes(specialCallList);
                 } catch (IOException e) {
                    log(Level.SEVERE, "Unable to set Screener Mixes: " + e.getMessage());
                    return;
                }

                try {
                    setCallerMixes();
                } catch (IOException e) {
                    log(Level.SEVERE, "Unable to set caller Mixes: " + e.getMessage());
                    return;
                }

                try {
                    setSpecialCallMixes(specialCallList);
                } catch (IOException e) {
                    log(Level.SEVERE, "Unable to set show Mixes: " + e.getMessage());
                    return;
                }

                try {
                    setWaitingCallMixes(specialCallList);
                } catch (IOException e) {
                    log(Level.SEVERE, "Unable to set waiting call mixes: " + e.getMessage());
                    return;
                }
            }
        }
    }

    /**
     * Clears the DJ's mixes. The DJ then hears every panel that is on air, in STUDIO or in
     * STUDIO_DIAL, each at the panel's volume. When Args.allowTalkbackToDJ is set, the DJ also
     * hears each special call at the bridge's default level, and hears the screener at the
     * talkback attenuation while dJJFrame.isTalking() is true.
     */
    private void setDJMixes(ArrayList<SpecialCall> specialCallList)
            throws IOException {

        String callId = DJJFrame.getDJCallId();
        removeAllMixes(callId);

        for (CallerPanel cp : callerPanels) {
            CallerPanel.State state = cp.getState();

            if (cp.isOnAir() ||
                    state.equals(CallerPanel.State.STUDIO_DIAL) ||
                    state.equals(CallerPanel.State.STUDIO)) {
                
                log("addMixFor: " + callId + " to hear " + cp.getCallId()
                    + " volume " + cp.getVolume());
                addMixFor(callId, cp.getCallId(), cp.getVolume());
            }
        }

        if (Args.allowTalkbackToDJ) {
            for (SpecialCall s : specialCallList) {
                log("addMixFor: " + callId + " to hear " + s.callId);
                // The two-argument form passes no volume, so the bridge's own default gain is
                // used.
                addMixFor(callId, s.callId);
            }
        }

        if (Args.allowTalkbackToDJ && dJJFrame.isTalking()) {
            String screenerCallId = DJJFrame.getScreenerCallId();
            log("addmixFor: " + DJJFrame.getDJCallId() +
                    " to hear Screener " + screenerCallId);
            addMixFor(DJJFrame.getDJCallId(), screenerCallId,
                DJJFrame.getTalkbackAttenuation());
        }
    }

    /**
     * Clears the screener's mixes, then lets setMonitorAirMixes add the monitor mixes. The
     * screener then hears each caller in SCREEN or SCREENER_DIAL at that caller's volume.
     */
    private void setScreenerMixes(ArrayList<SpecialCall> specialCallList)
            throws IOException {

        String callId = DJJFrame.getScreenerCallId();
        removeAllMixes(callId);
        // setMonitorAirMixes clears the screener again before it adds monitor mixes. Calling it
        // before the loop means the screened callers added next are not wiped.
        setMonitorAirMixes();

        for (CallerPanel cp : callerPanels) {
            CallerPanel.State state = cp.getState();

            if (state.equals(CallerPanel.State.SCREEN) ||
                state.equals(CallerPanel.State.SCREENER_DIAL)) {

                log("addmixFor: " + callId  + " to hear " + cp.getCallId()
                        + " volume " + cp.getVolume());
                addMixFor(callId, cp.getCallId(), cp.getVolume());
            }
        }

        // While talking, the talkback special calls are added only when monitoring is off, because
        // with monitoring on setMonitorAirMixes has already added every special call. Panels that
        // allow talkback are added in either case.
        if (dJJFrame.isTalking()) {
            if (monitorVolume == 0) {
                for (SpecialCall s : specialCallList) {
                    if (s.type == SpecialCall.Type.TALKBACK) {
                        log("addmixFor: " + callId + " to hear " + s.callId);
                        addMixFor(callId, s.callId);
                    }
                }
            }

            for (CallerPanel cp : callerPanels) {

                if (cp.allowTalkback()) {
                    log("addMixFor:  " + callId + " to hear "
                            + "talkback call " + cp.getCallId());
                    addMixFor(callId, cp.getCallId());
                }
            }
        }

    }

    /**
     * Panels with no call id have no call on the bridge, so they are skipped. Every other panel
     * gets its mixes rebuilt.
     */
    private void setCallerMixes() throws IOException {
        for (CallerPanel cp : callerPanels) {
            String id = cp.getCallId();

            if (id == null) {
                continue;
            }

            setCallerMix(cp);
        }
    }

    /**
     * Clears this caller's mixes and rebuilds them from its state. Several cases fall through to
     * the cases below them. CONF and AIR add the two-way conference mixes and then the DJ. STUDIO
     * and STUDIO_DIAL add only the DJ at dJVolume. SCREEN and SCREENER_DIAL hear only the screener
     * at screenerVolume. States not listed get no mixes.
     */
    private void setCallerMix(CallerPanel cp) throws IOException {
        String id = cp.getCallId();
        CallerPanel.State state = cp.getState();
        float vol = cp.getVolume();

        log("setCallerMix " + id);

        removeAllMixes(id);

        switch (state) {

        // A held caller hears the air, meaning the DJ and every on-air caller. The on-air callers
        // are also made to stop hearing the held caller.
        case ON_HOLD:
            log("setCallerMix ON_HOLD " + id + " hears " +
                    DJJFrame.getDJCallId() + " volume " + dJVolume);

            addMixFor(id, DJJFrame.getDJCallId(), dJVolume);
            ArrayList<CallerPanel> callersOnTheAir = dJJFrame.getOnAirCallers();

            for (CallerPanel caller : callersOnTheAir) { 
                log("setCallerMix ON_HOLD " + id + " hears " +
                        caller.getCallId() + " volume " +
                        caller.getVolume());

                addMixFor(id, caller.getCallId(), caller.getVolume());
                // Without this removal, an on-air caller could keep hearing the held caller from
                // an earlier conference mix, because removeAllMixes(id) clears only what id hears.
                removeMixFor(caller.getCallId(), id);
            }
            break;

        case CONF:
            log("setCallerMix CONF " + id);
            // fall through
        case AIR:
            addConferenceCallMixes(id, vol);
            // fall through
        case STUDIO:
        case STUDIO_DIAL:
            log("State " + state + " addMixFor: " + id + " to hear screener DJ " +
                    DJJFrame.getDJCallId() + " volume " + screenerVolume);
            addMixFor(id, DJJFrame.getDJCallId(), dJVolume);
            break;

        case SCREEN:
            // The checks are needed because SCREEN falls through into SCREENER_DIAL, so each line
            // logs only the state that is actually current.
            if (state == CallerPanel.State.SCREEN)
                log("setCallerMix SCREEN " + id);
            // fall through
        case SCREENER_DIAL:
            if (state == CallerPanel.State.SCREENER_DIAL)
                log("setCallerMix SCREENER_DIAL " + id);

            log("State " + state + " addMixFor: " + id + " to hear screener " +
                    DJJFrame.getScreenerCallId() + " volume " + screenerVolume);
            addMixFor(id, DJJFrame.getScreenerCallId(), screenerVolume);
            break;

        default:
            break;
        }

        // Callers who are on air, in conference or on hold also hear the special calls. A caller
        // that allows talkback hears all of them, and otherwise only the SHOWMIX ones are added. A
        // talkback caller also hears the screener at the talkback attenuation while talking.
        if (state == CallerPanel.State.AIR ||
                state == CallerPanel.State.CONF ||
                state == CallerPanel.State.ON_HOLD) {
            ArrayList<SpecialCall> specialCallList = dJJFrame.getSpecialCallList();

            for (SpecialCall s : specialCallList) {
                if (s.type == SpecialCall.Type.SHOWMIX ||
                    cp.allowTalkback()) {

                    log("addMixFor " + id + " to hear " + s.callId);
                    addMixFor(id, s.callId);
                }
            }

            if (cp.allowTalkback() && dJJFrame.isTalking()) {
                log("addMixFor " + id + " to hear " +
                        DJJFrame.getScreenerCallId());
                addMixFor(id, DJJFrame.getScreenerCallId(),
                        DJJFrame.getTalkbackAttenuation());
            }
        }
    }

    /*
     * Mix everyone but me
     */

    private void addConferenceCallMixes(String id, float vol) throws IOException {
        // The mixes run both ways. The caller hears each other on-air caller at that caller's
        // volume, and each on-air caller hears this caller at vol. For example, with A on air at
        // 0.5 and B joining at 2.0, B hears A at 0.5 and A hears B at 2.0. The match on its own id
        // stops a caller from hearing itself.
        log("addConferenceCallMixes " + id);

        ArrayList<CallerPanel> callersOnTheAir = dJJFrame.getOnAirCallers();

        for (CallerPanel caller : callersOnTheAir) {
            if (id.equals(caller.getCallId())) {
                continue;
            }

            log("addMixFor: " + id + " to hear " + caller.getCallId()
                    + " volume " + caller.getVolume());

            addMixFor(id, caller.getCallId(), caller.getVolume());

            log("addMixFor: " + caller.getCallId() +
                " to hear " + id + " volume " + vol);

            addMixFor(caller.getCallId(), id, vol);
        }
    }

    /*
     * Each special call hears the DJ and the callers on the air or in
     * conference. Special calls other than showmix calls also hear the
     * other special calls.
     */

    private void setSpecialCallMixes(ArrayList<SpecialCall> specialCallList)
                throws IOException {

        // Each special call is cleared and rebuilt. It hears the DJ at dJVolume and each AIR or
        // CONF panel at that panel's volume. Non-SHOWMIX special calls also hear the other special
        // calls.
        for (SpecialCall s : specialCallList) {
            removeAllMixes(s.callId);

            log("addMixFor: " + s.callId + " to hear DJ " + DJJFrame.getDJCallId()
                    + " volume " + dJVolume);
            addMixFor(s.callId, DJJFrame.getDJCallId(), dJVolume);

            // While talking with no one on air, the same DJ pair is added again in the
            // two-argument form, with no volume given.
            if (dJJFrame.isTalking() && dJJFrame.getOnAirCallers().size() == 0) {
                log("addmixFor: " + s.callId + " to hear DJ " + DJJFrame.getDJCallId());
                addMixFor(s.callId, DJJFrame.getDJCallId());
            }

            for (CallerPanel cp : callerPanels) {
                CallerPanel.State state = cp.getState();

                if (state == CallerPanel.State.AIR ||
                        state == CallerPanel.State.CONF) {

                    log("addMixFor: " + s.callId + " to hear " + cp.getCallId()
                            + " volume " + cp.getVolume());
                    addMixFor(s.callId, cp.getCallId(), cp.getVolume());
                }
            }

            if (s.type == SpecialCall.Type.SHOWMIX) {
                continue;
            }

            for (SpecialCall t : specialCallList) {
                // This is a reference compare, so it skips only when t holds the very same String
                // object as s. That is always true when t is s itself.
                if (t.callId == s.callId) {
                    continue;
                }

                log("addMixFor:  " + s.callId + " to hear " + t.callId);
                addMixFor(s.callId, t.callId);
            }
        }
    }

    /**
     * Clears each waiting call under the waiting-list lock. The call then hears the DJ and every
     * AIR or CONF panel, all at the bridge's default gain, so a waiting caller hears the show but
     * is not heard by anyone.
     */
    private void setWaitingCallMixes(ArrayList<SpecialCall> specialCallList)
            throws IOException {

        ArrayList<WaitingCall> waitingCalls = dJJFrame.getWaitingCalls();

        synchronized (waitingCalls) {
            for (WaitingCall waitingCall : waitingCalls) {
                removeAllMixes(waitingCall.callId);

                log("addMixFor: " + waitingCall.callId + " to hear DJ " + DJJFrame.getDJCallId());
                addMixFor(waitingCall.callId, DJJFrame.getDJCallId());

                for (CallerPanel cp : callerPanels) {
                    if (cp.getState() == CallerPanel.State.AIR ||
                        cp.getState() == CallerPanel.State.CONF) {

                        log("addMixfor: " + waitingCall.callId + " to hear " + cp.getCallId());
                        addMixFor(waitingCall.callId, cp.getCallId());
                    }
                }
            }
        }

    }

    /**
     * A gain of 1.0 is what getFloatVolume returns for 50.
     */
    private float dJVolume = 1.0f;
    private float screenerVolume = 1.0f;

    /**
     * Stores the mapped gain for one role and then rebuilds every mix, since DJ and screener gains
     * are used in mixes across all the groups.
     */
    public void micVolume(int v, boolean isScreener) {
        if (isScreener) {
            screenerVolume = getFloatVolume(v);
        } else {
            dJVolume = getFloatVolume(v);
        }

        setMixes();
    }

    /**
     * Maps an integer level to a gain in two linear parts. From 0 to 50 each step adds 0.02, so 50
     * gives 1.0. Above 50 each step adds 0.08, so 60 gives 1.8 and 100 gives 5.0. A negative input
     * gives a negative gain.
     */
    public static float getFloatVolume(int v) {
        float volume;

        if (v <= 50) {
            volume = (float) (v * 0.02);
        } else {
            volume = 1.0f + (v - 50) * 0.08f;
        }

        return volume;
    }

    /**
     * Adds a mix with no volume argument, so the bridge picks the gain. The three-argument form
     * below passes an explicit float gain.
     */
    private void addMixFor(
            final String callId,
            final String otherCallId) throws IOException {

        bridgeConnector.addMixFor(callId, otherCallId);
    }

    private void addMixFor(
            final String callId,
            final String otherCallId,
            final float volume) throws IOException {

        bridgeConnector.addMixFor(callId, otherCallId, volume);
    }

    private void removeMixFor(
            final String callId,
            final String otherCallId) throws IOException {

        log("removeMixFor " + callId + " " + otherCallId);
        bridgeConnector.removeMixFor(callId, otherCallId);
    }

    /**
     * Does nothing for a null id or the literal text "null", so calls whose id is missing, or was
     * built by turning null into text, are not sent to the bridge.
     */
    private void removeAllMixes(String callId) throws IOException {
        if (callId == null || callId.equals("null")) {
            return;
        }

        log("removeAllMixes " + callId);

        bridgeConnector.removeAllMixes(callId);
    }

    /*
     * Remove the mix of the given call from every other caller.
     */

    private void removeAllMixesFor(String callId) throws IOException {
        // Under the panel lock, each panel that has a call id, other than callId itself, stops
        // hearing callId. Special and waiting calls are not touched here.
        log("removeAllMixesFor " + callId);

        synchronized (callerPanels) {
            for (CallerPanel cp : callerPanels) {
                String id = cp.getCallId();

                if (id != null && !id.equals(callId)) {
                    removeMixFor(id, callId);
                }
            }
        }
    }

    public void printSoftphonePreferences() {
        bridgeConnector.printSoftphonePreferences();
    }

    public void clearSoftphonePreferences() {
        bridgeConnector.clearSoftphonePreferences();
    }

    public void setSoftphoneLogLevel(int level) {
        bridgeConnector.setSoftphoneLogLevel(level);
    }

    public void softphoneStackTrace() {
        bridgeConnector.softphoneStackTrace();
    }

}
