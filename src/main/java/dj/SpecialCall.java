package dj;

/**
 * A call that is not on a caller line: the screener's show-mix monitor or a
 * talkback call. The type travels on the wire as its name.
 */
public class SpecialCall {

    public enum Type { SHOWMIX, TALKBACK }

    public String callId;
    public Type type;

    public SpecialCall(String callId, Type type) {
	this.callId = callId;
	this.type = type;
    }
}
