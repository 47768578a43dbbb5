package dj.softphone;

/**
 * Microphone levels reported by the softphone.
 */
public interface MicrophoneInfoListener {
    public void microphoneData(String data);
    public void microphoneVolume(String volume);
}
