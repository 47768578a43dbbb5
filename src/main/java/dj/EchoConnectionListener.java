/*
 * Declares the callbacks through which a connection to the echo server reports to its user: line
 * states, caller details, special calls, audio levels and thresholds, chat, configuration,
 * connection events, and phone book and call log changes. Each method returns void.
 */
package dj;

import java.util.ArrayList;

/**
 * Callbacks an EchoConnection user implements. The int callerPanelId arguments identify the caller
 * panel (call line) a change applies to.
 */
public interface EchoConnectionListener {
    public void setName( String name );
    public void setLocalState( String state, int callerPanelId );
    public void sendCallerInfo( int callerPanelId );
    /**
     * sendCallerInfo names only a caller panel, while setCallerInfo also passes the CallerInfo for
     * it.
     */
    public void setCallerInfo( int callerPanelId, CallerInfo callerInfo );
    public void handleSpecialCall( SpecialCall specialCall, boolean callStarted, boolean sendToEchoServer );
    public void updateSpecialCallList( ArrayList<SpecialCall> specialCalls );
    public void setAttenuation( int attenuation );
    public void setOffThresh( int offThresh);
    public void chatLine(String name, String line);
    /**
     * Carries the main and guest ids, auto air and auto hold, and who may talk back to whom in
     * one call.
     */
    public void setConfigurationInfo( String mainId, String guestId, 
             boolean autoAir, boolean autoHold,
             boolean allowTalkback, boolean allowTalkbackToDJ, boolean allowTalkbackToHQ,
             boolean allowTalkbackToLQ, boolean autoConference );
    public void dial( String callId, int callerPanelId );
    public void talk( boolean isTalking );
    public void listen( boolean isListening );
    /**
     * micVolume takes a screener flag, callerVolume names a caller panel, and monitorVolume takes
     * neither.
     */
    public void micVolume( int micVolume, boolean isScreener );
    public void callerVolume( int callerPanelId, int volume );
    public void monitorVolume( int monitorVolume );
    public void busyAll( boolean busyAll );
    public void autoAir( boolean autoAir );
    public void autoHold( boolean autoHold );
    public void record( boolean record );
    /**
     * connected bundles the busy-all, record and air monitor settings with the call id and phone
     * info in one notification.
     */
    public void connected( boolean isScreener, String callId, boolean busyAll, boolean record, int airMonitorVolume, String phoneInfo );
    public void disconnected(boolean isScreener, String callId, String reason );
    public void established( String callId );
    public void duplicate( );
    public void shutdownRequest();
    public void dump( boolean dump );
    /**
     * Phone book and call log changes all carry a PhoneBookEntry; CallLogDialog's public
     * addCallLogEntry and removeCallLogEntry take the same argument.
     */
    public void addPhoneBookEntry( PhoneBookEntry entry );
    public void removePhoneBookEntry( PhoneBookEntry entry );
    public void addCallLogEntry( PhoneBookEntry entry );
    public void removeCallLogEntry( PhoneBookEntry entry );

}
