/*
 * Stand-in for the voice bridge's client library (not served by any registry): one status line
 * of the bridge, "STATUS <code>" followed by tab-separated key=value fields.
 */
package com.sun.voip.client.connector;

import java.util.LinkedHashMap;
import java.util.Map;

public class CallStatus {
    private final int code;
    private final Map<String, String> fields = new LinkedHashMap<String, String>();

    /** Parses a line "STATUS <code>\tkey=value\t...". */
    public CallStatus(String line) {
	String[] parts = line.split("\t");
	code = Integer.parseInt(parts[0].substring("STATUS ".length()).trim());
	for (int i = 1; i < parts.length; i++) {
	    int ix = parts[i].indexOf('=');
	    if (ix > 0) {
		fields.put(parts[i].substring(0, ix), parts[i].substring(ix + 1));
	    }
	}
    }

    public int getCode() {
	return code;
    }

    public String getCallId() {
	return fields.get("callId");
    }

    public String getCallInfo() {
	return fields.get("callInfo");
    }

    public String getConferenceId() {
	return fields.get("conferenceId");
    }

    public String getDtmfKey() {
	return fields.get("dtmfKey");
    }

    public Object getOption(String name) {
	return fields.get(name);
    }

    public String toString() {
	return code + " " + fields;
    }
}
