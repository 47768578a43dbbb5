/*
 * Mutable holder grouping a call id, a PhoneBookEntry, a guest flag and a payload string; the
 * constructor only assigns these four fields.
 */
package dj;

public class WaitingCall {
    public String callId;
    public PhoneBookEntry entry;
    public boolean guest;
    public String payload;
    public WaitingCall(String callId, PhoneBookEntry entry, boolean guest, String payload) {
        this.callId = callId;
        this.entry = entry;
        this.guest = guest;
        this.payload = payload;
    }
}
