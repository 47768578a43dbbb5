package dj;

/**
 * Told when the control connection to the voice bridge comes up or goes down.
 */
public interface BridgeConnectionListener {
    public void bridgeConnected(boolean connected);
}
