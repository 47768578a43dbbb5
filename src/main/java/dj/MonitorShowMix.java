package dj;

import dj.softphone.SoftphoneControlImpl;

import java.io.IOException;

/**
 * The screener's show-mix monitor: a second softphone, on the show-mix devices, that calls the
 * show's bridge at an address holding "-SHOWMIX". The Talent's side takes that call as the
 * SHOWMIX special call and mixes the show into it.
 */
public class MonitorShowMix {

    private final MixManager mixManager;
    private final SoftphoneControlImpl softphone;
    private String callId;
    private boolean visible;

    public MonitorShowMix(MixManager mixManager) throws IOException {
	this.mixManager = mixManager;
	softphone = new SoftphoneControlImpl(Args.showMixMicrophone, Args.showMixSpeaker);
	String showMixCallId = DJJFrame.getMyCallId() + "-SHOWMIX";
	String phoneNumber = "sip:" + showMixCallId + "@" + Args.bridgeIP + ":" + Args.bridgeSIPPort
	    + " callId=" + showMixCallId;
	DJJFrame.log("Monitoring the show mix: " + phoneNumber);
	softphone.callVoiceBridge(showMixCallId, DJJFrame.getLocalAddress().getHostAddress(),
	    phoneNumber, false);
    }

    /** The bridge's id of the show-mix call, as the Talent registered it. */
    public void setCallId(String callId) {
	DJJFrame.log("Show mix call id " + callId);
	this.callId = callId;
    }

    public void stop() {
	if (callId != null) {
	    try {
		mixManager.endCall(callId);
	    } catch (IOException e) {
		DJJFrame.log("Unable to end the show mix call: " + e.getMessage());
	    }
	    callId = null;
	}
	softphone.shutdown();
    }

    public void setVisible(boolean visible) throws IOException {
	if (visible != this.visible && !softphone.isClosed()) {
	    this.visible = visible;
	    softphone.setVisible(visible);
	}
    }
}
