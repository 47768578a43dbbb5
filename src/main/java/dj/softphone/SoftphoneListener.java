package dj.softphone;

/**
 * What the softphone tells its controller's users.
 */
public interface SoftphoneListener {
    public void softphoneVisible(boolean visible);
    public void softphoneMuted(boolean muted);
    public void softphoneConnected(boolean connected);
    public void softphoneExited();
    public void microphoneGainTooHigh();
}
