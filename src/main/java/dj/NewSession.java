/*
 * Starts a second copy of the application as a child JVM, launched with the current Java path and
 * classpath and the dj.BackboneTalk entry class. The command line adds -newInstance, the screener
 * flag and then the current command-line arguments. Two reader threads copy the child's standard
 * output and error into the log. Each log message is tagged with the current role and also sent
 * through the mix manager as a comment.
 */
package dj;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NewSession
{
    /**
     * Logs under DJJFrame's logger name, so these messages appear alongside that class's output.
     */
    private static final Logger logger = Logger.getLogger(DJJFrame.class.getName());
    
    /**
     * Read once from the DJJFrame singleton when this object is created. If it is null, the
     * constructor launches nothing.
     */
    private MixManager mixManager = DJJFrame.getInstance().getMixManager();
    
    public void log(String msg)
    {
        log(Level.INFO, msg);
    }
    
    public void log(Level level, String msg)
    {
        // Example: in a screener session, "readLine returned null!" is logged as "readLine
        // returned null! Screener".
        msg = msg + " " + (Args.isScreener ? "Screener" : "DJ");
        logger.log(level, msg);
      
        if(null != mixManager) mixManager.sendComment(msg);
    }
    
    public NewSession()
    throws IOException
    {
        if(null == mixManager)
        {
            log("Can't start new session until existing instance is initialized");
            return;
        }
        
        String[] commandLineArguments = DJJFrame.getInstance().getCommandLineArguments();
        
        //set up the exec args
        String cmd[] = new String[commandLineArguments.length + 7];
        
        //Find the java executable to start the new instance with.
        cmd[0] = Launcher.getJavaPath();
        
        // Without a Java executable nothing is launched; the constructor returns normally rather
        // than throwing.
        if(null == cmd[0])
        {
            log("Unable to find path to java!");
            return;
        }

        cmd[1] = "-cp";
        
        cmd[2] = System.getProperty("java.class.path");
        
        cmd[3] = "dj.BackboneTalk";
        
        cmd[4] = "-newInstance";
        
        cmd[5] = "-screener";
        
        cmd[6] = Args.isScreener ? "true" : "false";
        
        // The current arguments follow the seven fixed entries, which is why the array holds
        // length + 7 elements.
        for(int i = 0; i < commandLineArguments.length; i++)
        {
            cmd[i + 7] = commandLineArguments[i];
        }
        
        //for logging purposes, let us create a space delimited string of these
        //command line arguments.
        String argsStr = "";
        
        for(int i = 0; i < cmd.length; i++)
        {
            argsStr += cmd[i] + " ";
        }
        
        log(argsStr);

        Process p = null;
        try
        {
            // The array form passes each element as one argument without a shell, so spaces inside
            // an element do not split it.
            p = Runtime.getRuntime().exec(cmd);
        }
        catch(IOException ioe)
        {
            argsStr = "Unable to exec new instance:  " + ioe.getMessage();
            log(argsStr);
            
            // Logged first, then rethrown so the caller learns the launch failed.
            throw new IOException(argsStr);
        }
            
        if(p != null)
        {
            // One thread per stream drains both output and error, so neither is left unread.
            new ProcOutputListener(p.getInputStream());
            new ProcOutputListener(p.getErrorStream());
        }        
    }
    
    class ProcOutputListener
    extends Thread
    {
        BufferedReader reader;
        
        public ProcOutputListener(InputStream in)
        {
            reader = new BufferedReader(new InputStreamReader(in));
            
            start();
        }
        
        /**
         * Reads until end of stream or a read error, logging each line under the New Instance
         * prefix.
         */
        public void run()
        {
            while(true)
            {
                String s = null;
                
                try
                {
                    s = reader.readLine();
                }
                catch(IOException ioe)
                {
                    log("Can't read from new Instance! " + ioe.getMessage());
                    break;
                }
                
                if(s == null)
                {
                    log(Level.WARNING, "readLine returned null!");
                    break;
                }

                log("New Instance: " + s);
            }

            try
            {
                reader.close();
            }
            catch(IOException ioe)
            {
            }

            // Each listener calls this when its stream ends, so it runs twice per launch.
            DJJFrame.getInstance().newSessionDone();   
        }
    }
}
