/*
 * Hooks the application into the macOS application menu: Preferences calls configure() and Quit
 * calls shutdown(), both on the DJJFrame singleton. It first sets system properties for Quartz
 * drawing and the screen menu bar.
 */
package dj;

import com.apple.eawt.AppEvent;
import com.apple.eawt.Application;
import com.apple.eawt.PreferencesHandler;
import com.apple.eawt.QuitHandler;
import com.apple.eawt.QuitResponse;

public class MacOSXController {
    
    /** Creates a new instance of MacOSXController */
    public MacOSXController() {
        
        System.setProperty( "apple.awt.graphics.EnableQ2DX", "true" );
        System.setProperty( "apple.laf.useScreenMenuBar", "true" );
                
        Application macApplication = Application.getApplication( );
        macApplication.setPreferencesHandler( new PreferencesHandler( ){
            public void handlePreferences(AppEvent.PreferencesEvent pe) {
                DJJFrame.getInstance().configure();
            }
        });
        
        macApplication.setQuitHandler( new QuitHandler( ) {
            public void handleQuitRequestWith( AppEvent.QuitEvent q, QuitResponse r ) {
                DJJFrame.log( "QuitHandler called..." );
                DJJFrame.getInstance( ).shutdown( );
            } } );
            
    }
    
}
