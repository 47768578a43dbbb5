/*
 * Checks whether this machine can reach four services on the bridge host named in Args: a watchdog
 * TCP port, a control TCP port that takes a password line and answers with a line, a SIP port
 * queried as a STUN server over UDP, and an echo TCP port that takes a password line and an ECHO
 * request. initialize resolves the host and starts one thread per port. Each thread retries about
 * once a second until the shared volatile done flag is set, writing OK or BAD into its status
 * label. In error-only mode the dialog stays hidden until the first BAD result, and each thread
 * stops after its first success.
 */
package dj;

import com.sun.stun.NetworkAddressManager;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * The Frame and modal constructor only builds the layout; the other two constructors also start
 * the four test threads.
 */
public class NetworkTester extends javax.swing.JDialog {
    
    private static final Logger logger = Logger.getLogger(NetworkTester.class.getName());

    /**
     * Set only by the no-argument constructor, before initialize runs, because initialize and
     * every test thread read it to choose between hidden, stop-on-success testing and visible,
     * continuous testing.
     */
    private boolean onlyVisibleWhenErrors;
    
    /**
     * Resolved in initialize before any thread starts; each thread reads it once to build its
     * target socket address.
     */
    private InetAddress bridgeIa;
    
    /**
     * Guards makeVisible so that setVisible(true) is called at most once from there.
     */
    private boolean alreadyVisible;
    
    /**
     * Written by stopTest, on the thread that closes the window, and polled by each test thread at
     * the top of its loop; volatile so those threads see the change.
     */
    private volatile boolean done;
    
    /**
     * Status labels must match this exact text for allGood to count a port as passing.
     */
    private static final String OK = "OK";
    
    /**
     * Latched by the first call to bad() so that only the first failure triggers makeVisible; it
     * is never reset.
     */
    private boolean bad;

    public NetworkTester(java.awt.Frame parent, boolean modal)
    {
            // Runs no tests and fills in no port numbers, so the port and status labels stay
            // empty.
            super(parent, modal);
            initComponents();
    }

    /*
     * Runs the tests and only shows the dialog once an error is found.
     */
    public NetworkTester()
    {
        // Must be set before initialize, which skips the initial setVisible and passes this mode
        // on to the threads.
        onlyVisibleWhenErrors = true;
        initialize(null);
    }

    /*
     * Shows the dialog at the given location right away and keeps testing.
     */
    public NetworkTester(java.awt.Point location)
    {
        initialize(location);
    }
    
    private void initialize(java.awt.Point location)
    {
            // The title text is set here and extended below, so the components must exist before
            // any label is filled in.
            initComponents();
            // Closing the window sets done through stopTest, so every test thread ends after its
            // current pass.
            addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    stopTest();
                }
            });

            titleLabel.setText(titleLabel.getText() + " " + Args.bridgeIP);
            sipPortLabel.setText(String.valueOf(Args.bridgeSIPPort));
            bridgePortLabel.setText(String.valueOf(Args.bridgeControlPort));
            echoServerPortLabel.setText(String.valueOf(Args.echoServerPort));
            watchdogPortLabel.setText(String.valueOf(Args.watchdogServerPort));

            if(null != location)
            {
                setLocation(location);
            }
            
            // In continuous mode the dialog is shown before the threads start, so the status
            // labels fill in while the user watches.
            if(!onlyVisibleWhenErrors)
            {
                setVisible(true);
            }
            
            try
            {
                bridgeIa = InetAddress.getByName(Args.bridgeIP);
            }
            catch(UnknownHostException uhe)
            {
                logger.log(Level.SEVERE, "Invalid bridge IP Address " + Args.bridgeIP);
                // Returns before starting any thread, so every status label stays blank, and in
                // error-only mode the dialog is never shown.
                return;
            }
                
            //start the watchdog
            new ClientWatchdog(Args.watchdogServerPort);
            
            //Start the control watchdog
            new ControlWatchdog(Args.bridgeControlPort);
            
            //The stun server listens on the bridge port
            new StunWatchdog(Args.bridgeSIPPort);
            
            //monitor the echo connection
            new EchoConnectionWatchdog(Args.echoServerPort);
    }
    
    /*
     * Shows this dialog once a problem has been found and brings it to front.
     */
    public void makeVisible()
    {        
        // Shows the dialog only once a failure has been recorded. In continuous mode it is already
        // showing, so this step does nothing and only the raise below runs.
        if(! alreadyVisible && bad)
        {
            alreadyVisible = true;
            setVisible(true);
        }
        
        if(isVisible())
        {
            // Raising the window is queued on the event thread, because this method is reached
            // from the test threads through bad().
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run()
                {
                    toFront();
                }
            });
        }
    }
    
    /*
     * Stops all watchdogs and hides the dialog.
     */
    public void stopTest()
    {
        // Threads check this flag only at the top of their loops, so a thread blocked in connect,
        // read or sleep finishes that pass first.
        done = true;
        setVisible(false);
    }
    
    private boolean allGood()
    {
        // True only when all four status labels read exactly OK. A blank label from an untested
        // port, or BAD, makes it false.
        return 
            watchdogPortStatusLabel.getText().equals(OK)
            &&
            bridgePortStatusLabel.getText().equals(OK)
            &&
            sipPortStatusLabel.getText().equals(OK)
            &&
            echoServerPortStatusLabel.getText().equals(OK);
    }
    
    /*
     * Marks this label as OK.
    */
    private void good(JLabel label)
    {
        label.setText(OK);
    } 
    
    /*
     * Marks this label as BAD and shows the dialog on the first failure.
     */
    private void bad(JLabel label)
    {
        label.setText("BAD");
        // Only the first failure reaches makeVisible; later failures just overwrite the label
        // text.
        if(! bad)
        {
            bad = true;
            makeVisible();
        }
    }
    
    /**
     * Passes when a plain TCP connect to the watchdog port succeeds; no data is sent or read.
     */
    class ClientWatchdog
    extends Thread
    {

        int watchdogPort;
        
        int readTimeout;

        /*
         * Start new thread on port 'watchdogPort'
         */
        public ClientWatchdog(int watchdogPort)
        {
            // Assigned before start() because run() reads it on the new thread.
            this.watchdogPort = watchdogPort;
         
            start();
        }
        
        @Override
        public void run()
        {
            InetSocketAddress isa
                = new InetSocketAddress(bridgeIa, watchdogPort);
            
            Socket s = null;
            
            //If the watchdog accepts our connection, the port is reachable.
            while(! done)
            {
                // Closes the previous pass's socket, which is still open only if connect failed;
                // closing an already closed socket has no effect.
                if(null != s)
                {
                    try
                    {
                        s.close();
                    }
                    catch(IOException ioe) 
                    {
                    }
                }
                
                // A fresh socket is needed on each pass because a closed java.net.Socket cannot be
                // connected again.
                s = new Socket();
                
                try
                {
                    // No timeout is given, so a failing attempt blocks until the operating system
                    // gives up on the connection.
                    s.connect(isa);
                    
                    s.close();
                    
                    good(watchdogPortStatusLabel);
                    
                    //Once a successful connection through this port is accomplished,
                    //no need to continue the test.
                    if(onlyVisibleWhenErrors) return;
                }
                catch(IOException ioe)
                {
                    // In error-only mode the thread keeps retrying after a failure, so the label
                    // can later change to OK.
                    bad(watchdogPortStatusLabel);
                    logger.log(
                        Level.SEVERE, 
                        "Unable to connect watchdog port:  "
                            + isa + " " + ioe.getMessage());
                }

                try
                {
                    // Spaces attempts about one second apart, plus however long the connect took.
                    sleep(1000L);
                }
                catch(InterruptedException ie)
                {
                }
            }
        }
    }

    /**
     * Passes only when it can connect, send the optional password line, and read one line back; a
     * failure at any step marks BAD and starts a new attempt.
     */
    class ControlWatchdog extends Thread
    {
        private int controlPort;
        
        public ControlWatchdog(int controlPort)
        {
            this.controlPort = controlPort;
            
            start();
        }
        
        @Override
        public void run()
        {
            InetSocketAddress isa = new InetSocketAddress(bridgeIa, controlPort);
            Socket controlConnection = null;
        
            while(! done)
            {
                try
                {
                    // Sleeps before connecting, so the first result appears about a second after
                    // the thread starts.
                    Thread.sleep(1000L);
                }
                catch(InterruptedException ie) 
                {                
                }
                
                // Closes the connection from the previous pass, including one abandoned by a
                // continue after a failed step.
                if(null != controlConnection)
                {
                    try
                    {
                        controlConnection.close();
                    }
                    catch(IOException e){}
                }

                controlConnection = new Socket();

                try
                {
                    // No connect timeout is given, so an unreachable host blocks here for the
                    // system default.
                    controlConnection.connect(isa);
                }
                catch(IOException ioe)
                {
                    bad(bridgePortStatusLabel);
                    logger.log(
                        Level.SEVERE, 
                        "Unable to connect to bridge control address: " 
                            + bridgeIa + ":" + controlPort + " " + ioe.getMessage());
                            
                    continue;
                }

                //Send password
                DataOutputStream output = null;
                try
                {
                    output = new DataOutputStream(controlConnection.getOutputStream());
                }
                catch(IOException ioe)
                {
                    bad(bridgePortStatusLabel);
                    logger.log(
                        Level.SEVERE, 
                        "Unable to get output stream: " 
                        + bridgeIa + ":" + controlPort + " " + ioe.getMessage());

                    continue;
                }

                if(Args.bridgePassword != null)
                {
                    // The password is sent as one newline-terminated line, encoded with the
                    // platform default charset because getBytes() is given no charset.
                    String s = Args.bridgePassword + "\n";

                    try
                    {
                    output.write(s.getBytes());
                    }
                    catch(IOException ioe)
                    {
                        bad(bridgePortStatusLabel);
                        logger.log(
                            Level.SEVERE, 
                            "Unable to send password to " 
                            + bridgeIa + ":" + controlPort + " " + ioe.getMessage());

                        continue;
                    }
                }

                BufferedReader reader = null;
                try
                {
                    reader 
                        = new BufferedReader(
                            new InputStreamReader(controlConnection.getInputStream()));
                }
                catch(IOException ioe)
                {
                    bad(bridgePortStatusLabel);
                    logger.log(Level.SEVERE, 
                        "Unable to create bufferered reader for " 
                        + bridgeIa + ":" + controlPort + " " + ioe.getMessage());
                     continue;
                }


                try
                {
                    // The reply text is ignored. readLine returns null without throwing if the
                    // bridge closes the connection, and that still counts as OK.
                    reader.readLine();
                }
                catch(IOException ioe)
                {
                    bad(bridgePortStatusLabel);
                    logger.log(
                        Level.SEVERE, 
                        "Unable to read from bridge control port!");
                    continue;
                }

                good(bridgePortStatusLabel);

                if(onlyVisibleWhenErrors)
                {
                    // Closed here because returning skips the close at the top of the loop; in
                    // continuous mode the connection stays open until the next pass closes it.
                    try{controlConnection.close();}catch(IOException e){}
                    return;   //Our mission is accomplished
                }
            }            
        } 
    }
    
    /**
     * Passes when NetworkAddressManager.getPublicAddressFor completes without throwing for a UDP
     * socket bound on DJJFrame.getLocalAddress() and aimed at the bridge SIP port.
     */
    class StunWatchdog
    extends Thread
    {
        private int port;
        
        public StunWatchdog(int port)
        {
            this.port = port;
            
            start();
        }
        
        /**
         * Example of the port search: a first pass binds 2000 and closes it, and the next pass
         * tries 2000 again. If 2000 is taken it moves to 2001 and keeps that as its new starting
         * point.
         */
        public void run()
        {
            InetSocketAddress bridgeIsa = new InetSocketAddress(bridgeIa, port);
            
            //Find an open port to bind to
            int localPort = 2000;

            while(! done)
            {
                try
                {
                    sleep(1000L);
                }
                catch(InterruptedException ie)
                {
                }
                
                DatagramSocket socket = null;

                // Tries ports upward from localPort, which carries over between passes. Ports up
                // to 65534 are tried; any SocketException on bind moves to the next port.
                while(localPort < 65535)
                {
                    try
                    {
                        socket = new DatagramSocket(localPort, DJJFrame.getLocalAddress());
                        break;                        
                    }
                    catch (SocketException se)
                    {
                        localPort++;
                        continue;
                    }
                }

                // If no port could be bound, the thread ends for good and the SIP status label
                // keeps whatever it last showed.
                if(null == socket)
                {
                    logger.log(Level.INFO, "No ports available for StunWatchdog");
                    return;
                }

                try
                {
                    // The returned address is not used; any exception, not only an IOException,
                    // marks the port BAD.
                    NetworkAddressManager.getPublicAddressFor(bridgeIsa, socket);
                    good(sipPortStatusLabel);
                    if(onlyVisibleWhenErrors)
                    {
                        socket.close();
                        return;
                    }
                }
                catch(Exception ioe)
                {
                    bad(sipPortStatusLabel);
                    logger.log(Level.INFO, "FOO: " + ioe.getMessage());
                }
                
                // Releases the local port each pass, so the next pass can bind the same number
                // again.
                socket.close();
            }
        }
    }
    
    /**
     * Passes when it can connect, send the optional password line and the line ECHO, and read one
     * line back; a failure at any step marks BAD and starts a new attempt.
     */
    class EchoConnectionWatchdog
    extends Thread
    {
        private int port;
        
        public EchoConnectionWatchdog(int port)
        {
            this.port = port;
            start();
        }
        
        public void run()
        {
            InetSocketAddress isa = new InetSocketAddress(bridgeIa, port);
            
            Socket echoSocket = null;
            
            while(! done)
            {
                try
                {
                    // The l suffix makes the value a long literal, the same as 1000L.
                    sleep(1000l);
                }
                catch(InterruptedException ie){}
                
                // Closes the previous pass's socket, whether that pass succeeded or ended early
                // through continue.
                if(echoSocket != null)
                    try{echoSocket.close();}catch(IOException ioe){}

                echoSocket = new Socket();

                try
                {
                    echoSocket.connect(isa);
                }
                catch(IOException ioe)
                {
                    bad(echoServerPortStatusLabel);
                    logger.log(
                        Level.SEVERE, 
                        "Unable to connect to address: " 
                        + bridgeIa + ":" + port + " " + ioe.getMessage());
                    continue;
                }

                BufferedReader reader = null;
                DataOutputStream out = null;

                try
                {
                    reader 
                        = new BufferedReader(
                            new InputStreamReader(echoSocket.getInputStream()));
                }
                catch(IOException ioe)
                {
                    bad(echoServerPortStatusLabel);
                    logger.log(
                        Level.SEVERE, 
                        "Unable to create BufferedReader for " 
                            + bridgeIa + ":" + port + " " + ioe.getMessage());
                    continue;
                }

                try
                {
                    out = new DataOutputStream(echoSocket.getOutputStream());
                }
                catch(IOException ioe)
                {
                    bad(echoServerPortStatusLabel);
                    logger.log(
                        Level.SEVERE, 
                        "Unable to create DataOutputStream for " 
                            + bridgeIa + ":" + port + " " + ioe.getMessage());
                    continue;
                }

                //Send the echo server password
                if(null != Args.echoServerPassword)
                {
                    String s = Args.echoServerPassword + "\n";

                    try
                    {
                        out.write(s.getBytes());
                    }
                    catch(IOException ioe)
                    {
                        logger.log(
                            Level.SEVERE, 
                            "Unable to send password to EchoServer " + ioe.getMessage());
                        bad(echoServerPortStatusLabel);

                        continue;
                    }
                }

                try
                {
                    // Sent in the platform default charset, like the password.
                    out.write("ECHO\n".getBytes());
                }
                catch(IOException ioe)
                {
                    bad(echoServerPortStatusLabel);
                    logger.log(
                        Level.SEVERE, 
                        "Unable to write to connection on port " + port + ":  " + ioe.getMessage());
                    continue;
                }

                try
                {
                    // The echoed content is not compared with what was sent; a reply line, or end
                    // of stream, counts as OK.
                    reader.readLine();
                }
                catch(IOException ioe)
                {
                    bad(echoServerPortStatusLabel);
                    logger.log(
                        Level.SEVERE, 
                        "Can't read from connection on port " + port + ":  " + ioe.getMessage());
                    continue;
                }

                good(echoServerPortStatusLabel);
                
                //If we are only checking for a successful connection, then we are done
                if(onlyVisibleWhenErrors)
                {
                    // break leaves the loop and run() then ends, the same as the return used by
                    // the other threads.
                    try{echoSocket.close();}catch(IOException ioe){}
                    break;
                }
            }
            
            
        }
        
    }
   
    /**
     * Creates every label that the other methods use, so it runs first in each constructor. The
     * port number and status labels start blank and are filled in later by initialize and the test
     * threads.
     */
    private void initComponents() {

        titleLabel = new JLabel();
        sipPortLabel = new JLabel();
        jLabel3 = new JLabel();
        jLabel4 = new JLabel();
        jLabel5 = new JLabel();
        echoServerPortLabel = new JLabel();
        jLabel2 = new JLabel();
        jLabel6 = new JLabel();
        jLabel7 = new JLabel();
        watchdogPortLabel = new JLabel();
        sipPortStatusLabel = new JLabel();
        echoServerPortStatusLabel = new JLabel();
        bridgePortStatusLabel = new JLabel();
        watchdogPortStatusLabel = new JLabel();
        bridgePortLabel = new JLabel();

        // On close the dialog is disposed; the windowClosing listener added in initialize also
        // runs first and sets done.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        titleLabel.setText("Test Network Connectivity to");

        jLabel3.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel3.setText("SIP Port:");

        jLabel5.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel5.setText("Echo Server Port:");

        jLabel2.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel2.setText("Bridge Port:");

        jLabel7.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel7.setText("Watchdog Port:");

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Horizontally, a right-aligned column of captions is followed by columns for port numbers
        // and status text, with the title and SIP status placed in a separate row group.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                    .addComponent(jLabel7, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jLabel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jLabel5, GroupLayout.DEFAULT_SIZE, 125, Short.MAX_VALUE)
                    .addComponent(jLabel4, GroupLayout.Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 73, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(12, 12, 12)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                            .addComponent(bridgePortLabel, GroupLayout.DEFAULT_SIZE, 60, Short.MAX_VALUE)
                            .addComponent(watchdogPortLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addGap(18, 18, 18)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(bridgePortStatusLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(watchdogPortStatusLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                    .addComponent(jLabel6, GroupLayout.PREFERRED_SIZE, 236, GroupLayout.PREFERRED_SIZE)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(8, 8, 8)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                            .addComponent(sipPortLabel, GroupLayout.DEFAULT_SIZE, 62, Short.MAX_VALUE)
                            .addComponent(echoServerPortLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addGap(18, 18, 18)
                        .addComponent(echoServerPortStatusLabel, GroupLayout.PREFERRED_SIZE, 191, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(sipPortStatusLabel, GroupLayout.PREFERRED_SIZE, 191, GroupLayout.PREFERRED_SIZE)
                    .addComponent(titleLabel, GroupLayout.PREFERRED_SIZE, 422, GroupLayout.PREFERRED_SIZE))
                .addGap(0, 57, Short.MAX_VALUE))
        );
        // Vertically, the title is followed by rows for SIP, echo, bridge and watchdog ports in
        // that order. jLabel6 is sized to zero height, so it takes up no visible space.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(titleLabel)
                .addGap(25, 25, 25)
                .addComponent(jLabel4)
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel3)
                    .addComponent(sipPortLabel, GroupLayout.PREFERRED_SIZE, 17, GroupLayout.PREFERRED_SIZE)
                    .addComponent(sipPortStatusLabel, GroupLayout.PREFERRED_SIZE, 17, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel5)
                    .addComponent(echoServerPortLabel, GroupLayout.PREFERRED_SIZE, 17, GroupLayout.PREFERRED_SIZE)
                    .addComponent(echoServerPortStatusLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addGap(18, 18, 18)
                .addComponent(jLabel6, GroupLayout.PREFERRED_SIZE, 0, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(jLabel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(bridgePortStatusLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(bridgePortLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(jLabel7)
                        .addComponent(watchdogPortStatusLabel, GroupLayout.PREFERRED_SIZE, 17, GroupLayout.PREFERRED_SIZE))
                    .addComponent(watchdogPortLabel, GroupLayout.PREFERRED_SIZE, 17, GroupLayout.PREFERRED_SIZE))
                .addGap(65, 65, 65))
        );

        // Sizes the dialog to its preferred layout before it is first shown.
        pack();
    }

    public static void main(String args[]) {
        /* Set the Nimbus look and feel */
        try {
            // Uses Nimbus if it is installed; otherwise the default look and feel remains.
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            // Any failure to set the look and feel is only logged, and the default look and feel
            // remains in use.
            Logger.getLogger(NetworkTester.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            Logger.getLogger(NetworkTester.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            Logger.getLogger(NetworkTester.class.getName()).log(Level.SEVERE, null, ex);
        } catch (UnsupportedLookAndFeelException ex) {
            Logger.getLogger(NetworkTester.class.getName()).log(Level.SEVERE, null, ex);
        }

        EventQueue.invokeLater(new Runnable() {
            public void run() {
                // Uses the constructor that runs no tests, so this entry point only shows the
                // empty form.
                NetworkTester dialog = new NetworkTester(new JFrame(), true);
                dialog.addWindowListener(new WindowAdapter() {
                    public void windowClosing(WindowEvent e) {
                        // Closing this standalone dialog exits the whole JVM.
                        System.exit(0);
                    }
                });
                // setVisible on a modal dialog does not return until the dialog is closed.
                dialog.setVisible(true);
            }
        });
    }
   
    private JLabel bridgePortLabel;
    /**
     * The four status labels hold blank, OK or BAD, and are written from the test threads and read
     * by allGood.
     */
    private JLabel bridgePortStatusLabel;
    private JLabel echoServerPortLabel;
    private JLabel echoServerPortStatusLabel;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabel6;
    private JLabel jLabel7;
    private JLabel sipPortLabel;
    private JLabel sipPortStatusLabel;
    private JLabel titleLabel;
    private JLabel watchdogPortLabel;
    private JLabel watchdogPortStatusLabel;
}
