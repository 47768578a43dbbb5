package dj;

import java.util.ArrayList;

/**
 * Callbacks an EchoConnection user implements. The int line arguments identify the call line a
 * change applies to.
 */
public interface EchoConnectionListener {
    public void setName( String s );
    public void setLocalState( String state, int line );
    public void sendCallerInfo( int line );
    public void setCallerInfo( int line, CallerInfo ci );
    public void handleSpecialCall( SpecialCall call, boolean pSet, boolean add );
    public void updateSpecialCallList( ArrayList<SpecialCall> specialCallList );
    public void setAttenuation( int attenuation );
    public void setOffThresh( int offthresh);
    public void chatLine(String name, String payload2);
    /**
     * Carries the id, the server host and the on/off state of each mode in one call.
     */
    public void setConfigurationInfo( String id, String serverHost, 
             boolean autoAir, boolean autoHold,
             boolean record, boolean busyall, boolean dump,
             boolean debugConsole, boolean duplicate );
    public void dial( String number, int line );
    public void talk( boolean on );
    public void listen( boolean on );
    public void micVolume( int volume, boolean mute );
    public void callerVolume( int line, int volume );
    public void monitorVolume( int volume );
    public void busyAll( boolean on );
    public void autoAir( boolean on );
    public void autoHold( boolean on );
    public void record( boolean on );
    public void connected( boolean outgoingCall, String phoneNumber, boolean confCall, boolean autoAir, int line, String active_line );
    public void disconnected(boolean broadcastCall, String reason, String reason_2 );
    public void established( String s );
    public void duplicate( );
    public void shutdownRequest();
    public void dump( boolean on );
    public void addPhoneBookEntry( PhoneBookEntry entry );
    public void removePhoneBookEntry( PhoneBookEntry entry );
    /**
     * Call log entries use PhoneBookEntry. CallLogDialog has methods with these signatures that
     * change only its local lists and send nothing.
     */
    public void addCallLogEntry( PhoneBookEntry entry );
    public void removeCallLogEntry( PhoneBookEntry entry );

}
