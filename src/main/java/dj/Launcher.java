/*
 * Locates a java executable for starting the softphone and copies a classpath resource into a
 * temporary file, logging each step and the disk space through DJJFrame.log. getJavaPath looks in
 * java.home and, on Windows, then in each PATH folder; if nothing is found it shows a message
 * dialog and ends the process. createFile streams the resource into a temp file deleted at JVM
 * exit and returns the file's absolute path. main runs both for softphone.jar and prints any
 * IOException message.
 */
package dj;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.logging.Level;

import javax.swing.JFrame;

public class Launcher {
    private static Launcher launcher;
    
    private static Launcher getInstance() {
        if ( launcher == null ) {
            launcher = new Launcher();
        }
        return( launcher );
    }
    
    private Launcher() { }
    
    public static String getJavaPath( ) throws IOException {
        DJJFrame.log( "Java version: " + System.getProperty( "java.version" ));
        
        String javaHome = System.getProperty( "java.home" );    
        DJJFrame.log( "Java home: " + javaHome );
        
        String javaPath = null;
        File f = null;
        boolean windows = false;
        // Outside Windows no search is done; the path under java.home is the only candidate.
        if ( ! System.getProperty( "os.name" ).startsWith( "Windows" )) {
            javaPath = javaHome + File.separator + "bin" + File.separator + "java";
            f = new File( javaPath );
        } else {
            windows = true;
            String s = javaHome + File.separator + "bin" + File.separator + "java.exe";
            DJJFrame.log( "Looking for " + s );
            f = new File( s );
            if ( f.exists( )) {
                javaPath = s;
                DJJFrame.log( "Found " + s );
            } else {
                // The variable is read as "PATH", then as "Path"; its entries are split on ';',
                // the Windows separator.
                String path = System.getenv( "PATH" );
                if ( path == null ) path = System.getenv( "Path" );
                DJJFrame.log( "Search for java in " + path );
                if ( path != null ) {
                    String[] tokens = path.split( ";" );
                    for ( int i = 0; i < tokens.length; i++ ) {
                        s = tokens[i] + File.separator + "java.exe";
                        DJJFrame.log( "Trying " + s );
                        f = new File( s );
                        if ( f.exists( )) {
                            javaPath = s; 
                            break;
                        }
                    }
                    
                }
            }
        }
        // f is the last file tried, so after a failed PATH search javaPath is still null; on other
        // systems the existence check alone decides.
        if ( javaPath == null || ! f.exists()) {
            if ( windows ) {
                new MessageDialog( new JFrame(), "c:\\Program Files\\Sample Phone\\runtime\\bin\\java.exe does not exist." );
            } else {
                new MessageDialog( new JFrame(), "Can't find java to start softphone." + javaPath );
            }
            System.exit( -1 );
        }
        DJJFrame.log( "Java located at " + javaPath );
        return javaPath;
    }
    
    public static String createFile( String fileName ) throws IOException {
        try {
            // First tries the name at the classpath root. On Windows only, a failure is retried
            // under "resources/", so "softphone.jar" becomes "resources/softphone.jar"; elsewhere,
            // and on the second attempt, the exception reaches the caller.
            return( createFile( fileName, ""));
        } catch ( IOException ioe ) {
            if( System.getProperty( "os.name" ).startsWith( "Windows" )) {
                return( createFile( fileName, "resources/" ));
            }
            throw ioe;
        }     
    }
    
    private static String createFile( String fileName, String prefix ) throws IOException { 
        InputStream is;
        ClassLoader cl = Launcher.class.getClassLoader( );
        fileName = prefix + fileName;
        DJJFrame.log( Level.INFO, "Trying to read " + fileName );
        is = cl.getResourceAsStream( fileName );
        if ( is == null ) {
            URL url;
            url = cl.getResource( fileName );
            if ( url == null ) {
                throw new IOException( "No " + fileName + " resource!" );
            }
            try {
                is = url.openStream();
            } catch ( IOException ioe ) {
                throw new IOException( "Unable to openStream:  " + ioe.getMessage( ));
            }
            if ( is == null ) {
                throw new IOException( "No " + fileName + " input stream!" );
            }
        }
        // Logs disk space before writing, so a failed copy can be read against it.
        logDiskSpace( );
        File outFile;
        try {
            // The empty suffix gives a name with no extension, such as "softphone.jar." plus a
            // generated part. The prefix is the file's own name, without a "resources/" folder.
            outFile = File.createTempFile( new File( fileName ).getName() + ".", "" );
        } catch ( IOException ioe ) {
            is.close( );
            throw new IOException( "Unable to create temp file: " + ioe.getMessage( )  
                    + getDiskSpace( "c:"  ) + " "
                    + getDiskSpace( "d:"  ) + " "
                    + getDiskSpace( "/" ));

        }
        // The file is removed at normal JVM exit, so the returned path is good only for this run.
        outFile.deleteOnExit();
        String path = outFile.getAbsolutePath();
        DJJFrame.log( "Path to " + fileName + ":  " + path );
        int totalSize = 0;
        try ( FileOutputStream output = new FileOutputStream( outFile) ) {
            int size = 0;
            byte[] data = new byte[ 16384 ];
            // read returns -1 at the end of the stream; each chunk of up to 16384 bytes is written
            // as soon as it is read.
            while (( size = is.read( data) ) > 0) {
                output.write( data, 0, size);
                totalSize += size;
            }
            DJJFrame.log( "PATH: " + outFile.getAbsolutePath( ) + " totalSize " + totalSize );
        } catch ( IOException ioe ) {
            // The message adds the bytes written before the failure and the space on c:, d: and /.
            throw new IOException( "Unable to find file:  " + fileName + " " + ioe.getMessage( ) 
                    + " size written " + totalSize
                    + getDiskSpace( "c:"  ) + " "
                    + getDiskSpace( "d:"  ) + " "
                    + getDiskSpace( "/" ));
        } finally {
            // Closes the resource stream on success and on failure; try-with-resources closes the
            // output.
            is.close( );
        }
        return( path );
    }
    
    public static void logDiskSpace( ) {
        DJJFrame.log( getDiskSpace( "c:" ));
        DJJFrame.log( getDiskSpace( "d:" ));
        DJJFrame.log( getDiskSpace( "e:" ));
        DJJFrame.log( getDiskSpace( "f:" ));
        DJJFrame.log( getDiskSpace( "/" ));
    }
    
    /**
     * For a path that names no partition, such as an absent drive letter, the File space methods
     * return 0.
     */
    public static String getDiskSpace( String device ) {
        File file = new File( device );
        return( device + " totalSpace " + file.getTotalSpace( ) + 
                " usable space " + file.getUsableSpace( ) + 
                " free space " + file.getFreeSpace( ));
    }
    
    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        try {
            System.out.println( "Java Path: " + getJavaPath( ));
            createFile( "softphone.jar" );
        } catch ( IOException ioe ) {
            System.out.println( ioe.getMessage( ));
        }
    }
}
