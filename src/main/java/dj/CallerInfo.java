/*
 * Holds the state of one call line in public fields that callers read and write directly. The
 * no-argument constructor and initialize() set the idle defaults: state "IDLE", volume 50 and
 * payload "0". The full constructor copies its arguments but turns a missing callId into null and
 * a missing payload into "0", so callers need only test callId for null and can rely on payload
 * being set.
 */
package dj;

import java.util.Date;

public class CallerInfo {

    public String stateString;
    public String lineId;
    public String callId;
    public String name;
    public String location;
    public String topic;
    public boolean blackListed;
    public String phoneNumber;
    public long startTime;
    public int volume;
    public boolean isBusy;
    public String payload;

    public CallerInfo() {
        initialize();
    }

    public CallerInfo( String stateString, String lineId, String callId, String name, String location,
        String topic, boolean blackListed, String phoneNumber, long startTime, int volume, boolean isBusy, String payload ) {
        this.stateString = stateString;
        this.lineId = lineId;

        // null, empty and the literal text "null" all become a real null.
        if ( callId == null || callId.length() == 0 || callId.equals( "null" ) )
            this.callId = null;
        else
            this.callId = callId;
        this.name = name;
        this.location = location;
        this.topic = topic;
        this.blackListed = blackListed;
        this.phoneNumber = phoneNumber;
        this.startTime = startTime;
        this.volume = volume;
        this.isBusy = isBusy;
        if ( payload == null || payload.length() == 0 || payload.equals( "null" ) ) {
            this.payload = "0";
        } else {
            this.payload = payload;
        }
    }
    
    /**
     * Public, so one object can be reset to idle and reused; it sets every field.
     */
    public void initialize() {
            stateString = "IDLE";
            lineId = "";
            callId = null;
            name = "";
            location = "";
            topic = "";
            blackListed = false;
            phoneNumber = "";
            startTime = 0;
            volume = 50;
            isBusy = false;
            payload = "0";
    }
    
    /**
     * Only the state and busy flag change; the caller details are kept.
     */
    public void setBusy() {
        stateString = "BUSY";
        isBusy = true;
    }

    @Override
    public String toString() {
        String s = "";
        // A startTime of 0 means not set and prints as empty rather than as the epoch date.
        if ( startTime != 0 )
            s = new Date( startTime ).toString();
        return "stateString=" + stateString +
                ", lineId=" + lineId +
                ", callId=" + callId +
                ", name=" + name +
                ", blackListed=" + blackListed +
                ", phoneNumber=" + phoneNumber +
                ", location=" + location +
                ", topic=" + topic +
                ", startTime=" + s +
                ", volume=" + volume +
                ", isBusy=" + isBusy + " payload " + payload;
    }
}
