/*
 * Stand-in for the voice bridge's client library (not served by any registry): what a call to
 * be placed on the bridge carries. toCommand() gives the tab-separated fields of placeCall.
 */
package com.sun.voip;

import java.util.LinkedHashMap;
import java.util.Map;

public class CallParticipant {
    private final Map<String, String> fields = new LinkedHashMap<String, String>();

    private void set(String key, Object value) {
	if (value == null) {
	    fields.remove(key);
	} else {
	    fields.put(key, String.valueOf(value).replaceAll("[\t\n]", " "));
	}
    }

    public void setPhoneNumber(String phoneNumber) { set("phoneNumber", phoneNumber); }
    public void setName(String name) { set("name", name); }
    public void setConferenceId(String conferenceId) { set("conferenceId", conferenceId); }
    public void setCallId(String callId) { set("callId", callId); }
    public void setVoiceDetection(boolean voiceDetection) { set("voiceDetection", voiceDetection); }
    public void setDtmfDetection(boolean dtmfDetection) { set("dtmfDetection", dtmfDetection); }
    public void setAttenuationWhenSpeaking(int attenuation) { set("attenuationWhenSpeaking", attenuation); }
    public void setCallTimeout(int callTimeout) { set("callTimeout", callTimeout); }
    public void setCallEstablishedTreatment(String treatment) { set("callEstablishedTreatment", treatment); }
    public void setInputTreatment(String treatment) { set("inputTreatment", treatment); }

    public String toCommand() {
	StringBuilder sb = new StringBuilder();
	for (Map.Entry<String, String> e : fields.entrySet()) {
	    sb.append('\t').append(e.getKey()).append('=').append(e.getValue());
	}
	return sb.toString();
    }

    public String toString() {
	return "CallParticipant" + fields;
    }
}
