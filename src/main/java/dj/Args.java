/*
 * Turns a command-line style array of flags into public static fields that the rest of the program
 * reads as global settings, using defaults from ConfigurationDialog for the ports. The constructor
 * resets a few integer fields to -1, logs the arguments with passwords masked, and runs parseArgs.
 * It then runs validate and ConfigurationDialog.initializeArgs only when the configuration is not
 * to come from a server. parseArgs walks the tokens once, with a later flag overwriting an earlier
 * one, and checks the expiration date only after the whole list is read. Because every field is
 * static, a second parse overwrites the first, apart from fields whose flag is absent, which keep
 * their earlier values.
 */
package dj;

import java.text.ParseException;
import java.util.Calendar;

import javax.swing.JFrame;

/**
 * Holds no per-instance state: every setting lives in a static field, so every instance and every
 * static method sees the same values.
 */
public class Args {
    /**
     * Set from -askForConfigURL; when true, the constructor returns before validate, the same as
     * when a server URL is given.
     */
    public static boolean askForConfigURL;
    public static String allowableIncomingUserNames;
    /**
     * Each ...Specified field is set true whenever its flag appears, even with an explicit false
     * value, so later code can tell "given as false" apart from "left at the default false".
     */
    public static boolean allowRemoteShutdown, allowRemoteShutdownSpecified;
    public static boolean allowTalkback;
    public static boolean allowTalkbackToDJ, allowTalkbackToLQ, allowTalkbackToHQ;
    public static String alternateScreenerId;
    public static int attenuationWhenSpeaking;
    public static String audioProvider;
    public static String audioQuality;
    public static boolean autoAir, autoAirSpecified;
    public static boolean autoHold, autoHoldSpecified;
    public static int autoShutdownTimeout;
    public static String bridgePassword;
    /**
     * Parsed once from ConfigurationDialog's default string when the class loads;
     * -bridgeControlPort or -firstServerPort replace it.
     */
    public static int bridgeControlPort = Integer.parseInt(ConfigurationDialog.DEFAULT_BRIDGE_CONTROL_PORT);
    public static String bridgeIP;
    public static int bridgeSIPPort = Integer.parseInt(ConfigurationDialog.DEFAULT_BRIDGE_SIP_PORT);
    /**
     * The usage text gives this default as 120 seconds (two minutes).
     */
    public static int callTimeout = 120;
    /**
     * Default treatment string, replaced as a whole by -callAnswerTreatment.
     */
    public static String callAnswerTreatment = ",,,new_welcome.au";
    public static String clientVersionDirectory;
    public static String conferenceAudioQuality;
    public static String conferenceId;
    public static boolean confirmCallDrop;
    public static boolean debug;
    public static boolean disableClient;
    public static String echoServerIP;
    /**
     * Parsed once from ConfigurationDialog's default string when the class loads; -echoServerPort
     * or -firstServerPort replace it.
     */
    public static int echoServerPort = Integer.parseInt(ConfigurationDialog.DEFAULT_ECHO_SERVER_PORT);
    public static String echoServerPassword;
    public static boolean enableMultiSession;
    public static String expirationDate;
    public static String expirationMessage;
    public static int expirationWarningDays;
    public static String expirationWarningDaysMessage;
    /**
     * Defaults to true, and parseArgs can only set it to true, so the constructor's early return
     * depends on this value as it stands when the constructor runs.
     */
    public static boolean getConfigFromServer = true;
    public static String guestAnswerTreatment;
    public static String guestId;
    public static String guestPhoneNumber;
    public static boolean ignoreInvalidArguments;
    public static boolean incomingG711Only;
    /**
     * Filled by splitting the -inputs value on commas, so "mic1,mic2" gives two entries.
     */
    public static String[] inputs;
    public static boolean isTalent, isTalentSpecified;
    public static boolean isScreener, isScreenerSpecified;
    public static boolean jitsi, jitsiSpecified;
    public static boolean listenOnly, listenOnlySpecified;
    public static String mainAnswerTreatment;
    public static String mainId;
    public static String microphone;
    public static boolean monitorShowMix;
    public static String name;
    public static boolean newInstance;
    public static boolean noScreener, noScreenerSpecified;
    public static boolean noSignOn, noSignOnSpecified;
    /**
     * Zero is rejected by parseArgs; while -numberOfLines is absent the field keeps its previous
     * value, which starts at 0.
     */
    public static int numberOfLines;
    public static int offThresh;
    public static boolean oldSoftphone;
    public static String[] outputs;
    public static String phoneNumber;
    /**
     * In seconds per the usage text; parsed as a double, so fractional values such as 2.5 are
     * accepted.
     */
    public static double pingTimeout = 5;
    /**
     * Set only by -queueWaitingCalls, together with queueWaitingCallsSpecified.
     */
    public static int queueWaitingCalls;
    public static boolean queueWaitingCallsSpecified;
    public static boolean recordFromCall, recordFromCallSpecified;
    public static boolean recordFromMe, recordFromMeSpecified;
    public static boolean recordToCall, recordToCallSpecified;
    public static boolean recordToMe, recordToMeSpecified;
    public static int remoteShutdownDelay;
    public static boolean reserveLastLine, reserveLastLineSpecified;
    public static boolean screenerOnly;
    public static String screenerRing;
    public static String serverConfigURL;
    public static String serverConfigURLList;
    public static String [] showMixInputs;
    public static String showMixMicrophone;
    public static String [] showMixOutputs;
    public static String showMixSpeaker;
    public static boolean showPhoneBook, showPhoneBookSpecified;
    public static boolean showSoftphone, showSoftphoneSpecified;
    public static boolean showTalkListenButtons, showTalkListenButtonsSpecified;
    /**
     * The constructor resets this to -1 before parsing, so the 3 only holds while no Args has been
     * constructed.
     */
    public static int softphoneLogLevel = 3;
    public static String speaker;
    public static boolean standAlone, standAloneSpecified;
    public static String stunServer;
    /**
     * Kept as the text after the colon in the -stunServer value; it is not parsed as a number
     * here.
     */
    public static String stunServerPort;
    public static boolean talentOnly;
    public static String talkbackPhoneNumber;
    public static String testCallName;
    public static boolean testNetworkAtStartup;
    public static int testNetworkPackets;
    public static int testNetworkPeriod;
    public static boolean testAudio;
    public static String title;
    public static int voiceBridgeLogLevel = 3;
    /**
     * Replaced by -watchdogServerPort.
     */
    public static int watchdogServerPort = 5555;

    /**
     * Routes every message from this class through DJJFrame's log, so argument echoes and
     * expiration traces share one log.
     */
    private static void log(String msg) {
        DJJFrame.log(msg);
    }

    /**
     * Parses args into the static fields and throws ParseException on the first bad flag or value;
     * validation runs only on the non-server path.
     */
    public Args(String args[]) throws ParseException {
        // These six integers are reset to -1 on every construction, so -1 is what they hold when
        // their flag is absent, instead of a value left from an earlier parse.
        autoShutdownTimeout = -1;
        offThresh = -1;
        remoteShutdownDelay = -1;
        softphoneLogLevel = -1;
        testNetworkPackets = -1;
        testNetworkPeriod = -1;
        // Builds the single line logged before parsing, so the arguments are recorded even when
        // parsing then throws.
        String msg = "Arguments:  ";
        // The check looks at the token before the current one, so "-bridgePassword x -debug" is
        // logged as "-bridgePassword ******** -debug"; the flag match ignores case, as parsing
        // does.
        for (int i = 0; i < args.length; i++) {
            // keep password values out of the log
            if (i > 0 && (args[i - 1].equalsIgnoreCase("-bridgePassword")
                    || args[i - 1].equalsIgnoreCase("-echoServerPassword")))
                msg += "******** ";
            else
                msg += args[i] + " ";
        }
        log(msg);
        // Fills the static fields; a ParseException from here leaves the constructor before any
        // validation.
        parseArgs(args);
        // When the configuration will come from a server or from a prompt, the required fields may
        // not be present yet, so validation and initialization are skipped here.
        if (getConfigFromServer || serverConfigURL != null || askForConfigURL) {
            return;
        } else {
            // validate runs first because it throws on missing fields, which keeps initializeArgs
            // from running with an incomplete setup.
            validate();
            ConfigurationDialog.initializeArgs();
        }
    }

    /**
     * Prints the flag summary to standard error; the text is not used by parseArgs, so adding a
     * flag there does not change this list.
     */
    public static void usage() {
        System.err.println("-askForConfigURL" +
            " -allowableIncomingUserNames" +
            "\n-allowRemoteShutdown" +
            "\n-alternateScreenerId <id>" +
            "\n-attenuationWhenSpeaking <int 0-100>" +
            "\n-audioProvider <String>" +
            "\n-audioQuality low | g722 | opus | opus_16k | opus_stereo | opus_16k_stereo | opus_48k | opus_48k_stereo | aac | aac_stereo | high | ultra_high | low_stereo | high_stereo | ultra_high | CD" +
            "\n-autoHold <true | false>" +
            "\n-autoAir <true | false>" +
            "\n-autoShutdownTimeout <minutes>" +
            "\n-bridgeControlPort <port> default 6666" +
            "\n-bridgeIP <bridge IP Address>" +
            "\n-bridgeSIPPort <port> default 5060" +
            "\n-callTimeout default 120 (2 minutes)" +
            "\n-callAnswerTreatment <path to treatment>" +
            "\n-clientVersionDirectory <directory>" +
            "\n-conferenceAudioQuality low | g722 | opus | opus_16k | opus_stereo | opus_16k_stereo | opus_48k | opus_48k_stereo | aac | aac_stereo | high | ultra_high | low_stereo | high_stereo | ultra_high | CD" +
            "\n-conferenceId <id>" +
            "\n-confirmCallDrop" +
            "\n-debug" +
            "\n-disableClient" +
            "\n-echoServerIP <echo server IP Address>" +
            "\n-echoServerPort <echo server port> default 9999" +
            "\n-echoServerPassword <String>" +
            "\n-enableMultiSession" +
            "\n-expirationDate <month/day/year>" +
            "\n-expirationMessage <String>" +
            "\n-expirationWarningDays <int>" +
            "\n-expirationWarningMessage <String>" +
            "\n-getConfigFromServer <URL>" +
            "\n-guestAnswerTreatment <treatment String>" +
            "-guestId <id>" +
            "\n-guestPhoneNumber <phoneNumber" +
            "\n-ignoreInvalidArguments" +
            "\n-incomingG711Only" +
            "\n-inputs mic1,mic2,mic2,..." +
            "\n-screener" +
            "\n-jitsi" +
            "\n-listenOnly" +
            "\n-mainAnswerTreatment <treatment String>" +
            "-mainId <id>" +
            "\n-microphone <microphone>" +
            "\n-name <name>" +
            "\n-newInstance" +
            "\n-noScreener" +
            "\n-noSignOn" +
            "\n-numberOfLines <number of lines> default 6" +
            "\n-offThresh <number of packets>" +
            "\n-oldSoftphone" +
            "\n-outputs speaker1,speaker2,speaker3,..." +
            "\n-bridgePassword <String>" +
            "\n-phoneNumber <phone number>" +
            "\n-pingTimeout <seconds> default 5 seconds" +
            "\n-queueWaitingCalls <max waiting calls>" +
            "\n-recordFromCall" +
            "\n-recordFromMe" +
            "\n-recordToCall" +
            "\n-recordToMe" +
            "\n-remoteShutdownDelay <seconds>" +
            "\n-reserveLastLine" +
            "\n-screenerOnly" +
            "\n-screenerRing <screener ring file>" +
            "\n-serverConfigURL <URL>" +
            "\n-serverConfigURLList <URL,URL,...>" +
            "\n-showMixInputs mic1,mic2,mic2,..." +
            "\n-showMixSpeaker <speaker>" +
            "\n-showMixOutputs speaker1,speaker2,speaker3,..." +
            "\n-showMixMicrophone <microphone>" +
            "\n-showPhoneBook" +
            "\n-showSoftphone" +
            "\n-showTalkListenButtons" +
            "\n-softphoneLogLevel <1 - 16>" +
            "\n-speaker <speaker>" +
            "\n-standAlone" +
            "\n-stunServer" +
            "\n-talentOnly" +
            "\n-talkbackPhoneNumber" +
            "\n-testCallName <name>" +
            "\n-testNetworkAtStartup" +
            "\n-testNetworkPackets <number of packets>" +
            "\n-testNetworkPeriod <number of seconds between tests>" +
            "\n-title <title>" +
            "\n-voiceBridgeLogLevel <1 - 16>" +
            "-watchdogServerPort <port>" +
            "\n");
    }

    /**
     * Checks the fields that the non-server path needs; it gathers the two missing-field errors
     * into one message, so both are reported at once.
     */
    public static void validate() throws ParseException {
        String msg = "";
        // An empty string counts as missing, the same as null.
        if (bridgeIP == null || bridgeIP.length() == 0)
            msg += "Bridge IP address must be specified\n";
        // The echo server shares the bridge's host unless -echoServerIP was given; this is
        // assigned before the throw below, so it happens even when validation then fails.
        if (echoServerIP == null || echoServerIP.length() == 0)
            echoServerIP = bridgeIP;
        // Only null is checked for conferenceId, so an empty string passes.
        if (conferenceId == null)
            msg += "Conference ID must be specified";
        // With both missing, the message reads "Bridge IP address must be specified\nConference ID
        // must be specified".
        if (msg.length() > 0)
            throw new ParseException(msg, 0);

        // autoHold and autoAir are parsed independently, so their conflict is caught only here,
        // and only after the required fields are present.
        if (autoHold && autoAir)
            throw new ParseException("Only one of -autoHold and -autoAir can be specified", 0);
    }

    /**
     * Decides whether an optional boolean flag is followed by a value: it returns true when i is
     * the last index or the next token starts with "-".
     */
    private static boolean noNextArg(String[] args, int i) {
        if (i == args.length - 1)
            return(true);
        // So "-debug -name x" leaves "-name" unread and sets debug true, while "-debug false"
        // consumes "false".
        if (args[i + 1].startsWith("-"))
            return(true);
        return(false);
    }

    /**
     * Scans tokens left to right, matching flag names while ignoring case; flags that need a value
     * consume the next token by pre-incrementing i, so the loop's own increment moves past the
     * value.
     */
    public static void parseArgs(String args[]) throws ParseException {
        for (int i = 0; i < args.length; i++) {
            if (args[i].equalsIgnoreCase("-allowableIncomingUserNames")) {
                // Flags with a required value take the next token even when it starts with "-", so
                // "-name -debug" makes "-debug" the name; they throw only when no token is left.
                if (++i >= args.length)
                    throw new ParseException("Missing user names", 0);
                allowableIncomingUserNames = args[i];
            } else if (args[i].equalsIgnoreCase("-askForConfigURL")) {
                // Optional-value pattern: a bare flag means true, and a following value counts as
                // true only when it equals "true" ignoring case, so "yes" gives false.
                if (noNextArg(args, i))
                    askForConfigURL = true;
                else
                    askForConfigURL = args[++i].equalsIgnoreCase("true");
            } else if (args[i].equalsIgnoreCase("-allowRemoteShutdown")) {
                // The Specified flag is set before the value is read, so an explicit false is
                // still recorded as given.
                allowRemoteShutdownSpecified = true;
                if (noNextArg(args, i))
                    allowRemoteShutdown = true;
                else
                    allowRemoteShutdown = args[++i].equalsIgnoreCase("true");
            } else if (args[i].equalsIgnoreCase("-alternateScreenerId")) {
                if (++i >= args.length)
                    throw new ParseException("Missing alternate screen id", 0);
                alternateScreenerId = args[i];
            } else if (args[i].equalsIgnoreCase("-attenuationWhenSpeaking")) {
                if (++i >= args.length)
                    throw new ParseException("Missing attenuation", 0);
                try {
                    // Any int is accepted here; the 0-100 range in the usage text is not enforced
                    // by this parse.
                    attenuationWhenSpeaking = Integer.parseInt(args[i]);
                } catch (NumberFormatException e) {
                    throw new ParseException("Invalid attenuation when speaking " + args[i], 0);
                }
            } else if (args[i].equalsIgnoreCase("-audioProvider")) {
                if (++i >= args.length)
                    throw new ParseException("Missing audio quality", 0);
                audioProvider = args[i];
            } else if (args[i].equalsIgnoreCase("-audioQuality")) {
                if (++i >= args.length)
                    throw new ParseException("Missing audio quality", 0);
                // Names are matched ignoring case but stored exactly as typed, so "OPUS" is kept
                // as "OPUS"; both "opus48k" and "opus_48k" are accepted.
                if (args[i].equalsIgnoreCase("low")     ||
                    args[i].equalsIgnoreCase("g722")    ||
                    args[i].equalsIgnoreCase("opus")    ||
                    args[i].equalsIgnoreCase("opus_16k") ||
                    args[i].equalsIgnoreCase("opus_stereo") ||
                    args[i].equalsIgnoreCase("opus_16k_stereo") ||
                    args[i].equalsIgnoreCase("opus48k") ||
                    args[i].equalsIgnoreCase("opus_48k") ||
                    args[i].equalsIgnoreCase("opus_48k_stereo") ||
                    args[i].equalsIgnoreCase("aac")     ||
                    args[i].equalsIgnoreCase("aac_stereo") ||
                    args[i].equalsIgnoreCase("high")    ||
                    args[i].equalsIgnoreCase("ultra_high") ||
                    args[i].equalsIgnoreCase("low_stereo") ||
                    args[i].equalsIgnoreCase("high_stereo") ||
                    args[i].equalsIgnoreCase("ultra_high_stereo") ||
                    args[i].equalsIgnoreCase("CD")
                )
                    audioQuality = args[i];
                else
                    throw new ParseException("Invalid audio quality " + args[i], 0);
            } else if (args[i].equalsIgnoreCase("-autoAir")) {
                // Setting both -autoAir and -autoHold passes here; validate is where the pair is
                // rejected.
                autoAirSpecified = true;
                if (noNextArg(args, i))
                    autoAir = true;
                else
                    autoAir = args[++i].equalsIgnoreCase("true");
            } else if (args[i].equalsIgnoreCase("-autoHold")) {
                autoHoldSpecified = true;
                if (noNextArg(args, i))
                    autoHold = true;
                else
                    autoHold = args[++i].equalsIgnoreCase("true");
            } else if (args[i].equalsIgnoreCase("-autoShutdownTimeout")) {
                if (++i >= args.length)
                    throw new ParseException("Missing auto shutdown timeout", 0);
                try {
                    // Minutes per the usage text; -1 stays when the flag is absent.
                    autoShutdownTimeout = Integer.parseInt(args[i]);
                } catch (NumberFormatException e) {
                    throw new ParseException("Invalid auto shutdown timeout " + args[i], 0);
                }
            } else if (args[i].equalsIgnoreCase("-bridgeControlPort")) {
                if (++i >= args.length)
                    throw new ParseException("Missing bridge control port", 0);
                try {
                    // Any int is stored; a later -firstServerPort overwrites it.
                    bridgeControlPort = Integer.parseInt(args[i]);
                } catch (NumberFormatException e) {
                    throw new ParseException("Invalid Bridge Control Port:  " + args[i], 0);
                }
            } else if (args[i].equalsIgnoreCase("-bridgeIP")) {
                if (++i >= args.length)
                    throw new ParseException("Missing bridge IP address", 0);
                bridgeIP = args[i];
            } else if (args[i].equalsIgnoreCase("-bridgeSIPPort")) {
                if (++i >= args.length)
                    throw new ParseException("Missing bridge SIP port", 0);
                try {
                    bridgeSIPPort = Integer.parseInt(args[i]);
                } catch (NumberFormatException e) {
                    throw new ParseException("Invalid SIP Port:  " + args[i], 0);
                }
            } else if (args[i].equalsIgnoreCase("-callTimeout")) {
                if (++i >= args.length)
                    throw new ParseException("Missing timeout value", 0);
                try {
                    // Read as a whole number; non-numeric text throws.
                    callTimeout = Integer.parseInt(args[i]);
                } catch (NumberFormatException e) {
                    throw new ParseException("Invalid call Timeout:  " + args[i], 0);
                }
            } else if (args[i].equalsIgnoreCase("-callAnswerTreatment")) {
                if (++i >= args.length)
                    throw new ParseException("Missing call answer treatment", 0);
                callAnswerTreatment = args[i];
            } else if (args[i].equalsIgnoreCase("-clientVersionDirectory")) {
                if (++i >= args.length)
                    throw new ParseException("Missing disable reason", 0);
                clientVersionDirectory = args[i];
            } else if (args[i].equalsIgnoreCase("-conferenceAudioQuality")) {
                if (++i >= args.length)
                    throw new ParseException("Missing conference audio quality", 0);
                // Uses the same accepted names as -audioQuality, again stored as typed.
                if (args[i].equalsIgnoreCase("low")     ||
                    args[i].equalsIgnoreCase("g722")    ||
                    args[i].equalsIgnoreCase("opus")    ||
                    args[i].equalsIgnoreCase("opus_16k") ||
                    args[i].equalsIgnoreCase("opus_stereo") ||
                    args[i].equalsIgnoreCase("opus_16k_stereo") ||
                    args[i].equalsIgnoreCase("opus48k") ||
                    args[i].equalsIgnoreCase("opus_48k") ||
                    args[i].equalsIgnoreCase("opus_48k_stereo") ||
                    args[i].equalsIgnoreCase("aac")     ||
                    args[i].equalsIgnoreCase("aac_stereo") ||
                    args[i].equalsIgnoreCase("high")    ||
                    args[i].equalsIgnoreCase("ultra_high") ||
                    args[i].equalsIgnoreCase("low_stereo") ||
                    args[i].equalsIgnoreCase("high_stereo") ||
                    args[i].equalsIgnoreCase("ultra_high_stereo") ||
                    args[i].equalsIgnoreCase("CD")
                )
                    conferenceAudioQuality = args[i];
                else
                    throw new ParseException("Invalid conference audio quality " + args[i], 0);
            } else if (args[i].equalsIgnoreCase("-conferenceId")) {
                if (++i >= args.length)
                    throw new ParseException("Missing conference id", 0);
                conferenceId = args[i];
            } else if (args[i].equalsIgnoreCase("-confirmCallDrop")) {
                // Takes no value: a following "true" is read as the next flag and rejected as an
                // invalid argument unless invalid arguments are being ignored.
                confirmCallDrop = true;
            } else if (args[i].equalsIgnoreCase("-debug")) {
                // Uses the same optional-value pattern as the other booleans, but has no Specified
                // companion.
                if (noNextArg(args, i))
                    debug = true;
                else
                    debug = args[++i].equalsIgnoreCase("true");
            } else if (args[i].equalsIgnoreCase("-disableClient")) {
                // Builds the disable message before checking for the reason token, then shows it
                // and ends the process during parsing, so no later flag is read.
                String msg = "This client has been disabled.\n\n";
                if (++i >= args.length)
                    throw new ParseException("Missing disable reason", 0);
                // "<br>" markers become line breaks: "a<br>b" turns into "a\nb\n" after the fixed
                // header.
                String str[] = args[i].split("<br>");
                for (int k = 0; k < str.length; k++)
                    msg += str[k] + "\n";
                new MessageDialog(new JFrame(), msg);
                // The process exits with status -1 here, so the constructor never returns to its
                // caller.
                System.exit(-1);
            } else if (args[i].equalsIgnoreCase("-echoServerIP")) {
                if (++i >= args.length)
                    throw new ParseException("Missing echo server IP address", 0);
                // Set explicitly, this skips the fallback to bridgeIP in validate.
                echoServerIP = args[i];
            } else if (args[i].equalsIgnoreCase("-echoServerPort")) {
                if (++i >= args.length)
                    throw new ParseException("Missing echo server port", 0);
                try {
                    echoServerPort = Integer.parseInt(args[i]);
                } catch (NumberFormatException e) {
                    throw new ParseException("Invalid echo server port " + args[i], 0);
                }
            } else if (args[i].equalsIgnoreCase("-enableMultiSession")) {
                // Takes no value; anything after it is read as the next flag.
                enableMultiSession = true;
            } else if (args[i].equalsIgnoreCase("-firstServerPort")) {
                if (++i >= args.length)
                    throw new ParseException("Missing first server port", 0);
                // Initialized so the assignments below compile; the catch always throws, so the
                // zero is never used.
                int port = 0;
                try {
                    port = Integer.parseInt(args[i]);
                } catch (NumberFormatException e) {
                    throw new ParseException("Invalid First Server Port:  " + args[i], 0);
                }
                bridgeSIPPort = port;
                bridgeControlPort = port + 2;
                echoServerPort = port + 4;
            } else if (args[i].equalsIgnoreCase("-guestAnswerTreatment")) {
                if (++i >= args.length)
                    throw new ParseException("Missing guest answer treatment", 0);
                guestAnswerTreatment = args[i];
            } else if (args[i].equalsIgnoreCase("-guestId")) {
                if (++i >= args.length)
                    throw new ParseException("Missing guest id", 0);
                guestId = args[i];
            } else if (args[i].equalsIgnoreCase("-guestPhoneNumber")) {
                if (++i >= args.length)
                    throw new ParseException("Missing guest phone number", 0);
                guestPhoneNumber = args[i];
            } else if (args[i].equalsIgnoreCase("-ignoreArguments")) {
                if (noNextArg(args, i))
                    return;
                // Any other value is consumed, and parsing carries on with the next flag.
                if (args[++i].equalsIgnoreCase("true"))
                    return;
            } else if (args[i].equalsIgnoreCase("-ignoreInvalidArguments")) {
                // Affects only tokens that come after it, since the unknown-flag branch reads the
                // field when it reaches each token.
                if (noNextArg(args, i))
                    ignoreInvalidArguments = true;
                else
                    ignoreInvalidArguments = args[++i].equalsIgnoreCase("true");
            } else if (args[i].equalsIgnoreCase("-incomingG711Only")) {
                // Optional-value boolean without a Specified companion.
                if (noNextArg(args, i))
                    incomingG711Only = true;
                else
                    incomingG711Only = args[++i].equalsIgnoreCase("true");
            } else if (args[i].equalsIgnoreCase("-inputs")) {
                if (++i >= args.length)
                    throw new ParseException("Missing inputs", 0);
                // Splitting on commas drops trailing empty entries, so "a,b," gives two inputs.
                inputs = args[i].split(",");
            } else if (args[i].equalsIgnoreCase("-jitsi")) {
                // Optional-value boolean with a Specified companion.
                jitsiSpecified = true;
                if (noNextArg(args, i))
                    jitsi = true;
                else
                    jitsi = args[++i].equalsIgnoreCase("true");
            } else if (args[i].equalsIgnoreCase("-listenOnly")) {
                listenOnlySpecified = true;
                if (noNextArg(args, i))
                    listenOnly = true;
                else
                    listenOnly = args[++i].equalsIgnoreCase("true");
            } else if (args[i].equalsIgnoreCase("-mainAnswerTreatment")) {
                if (++i >= args.length)
                    throw new ParseException("Missing main answer treatment", 0);
                mainAnswerTreatment = args[i];
            } else if (args[i].equalsIgnoreCase("-mainId")) {
                if (++i >= args.length)
                    throw new ParseException("Missing main id", 0);
                mainId = args[i];
            } else if (args[i].equalsIgnoreCase("-microphone")) {
                if (++i >= args.length)
                    throw new ParseException("Missing microphone", 0);
                microphone = args[i];
            } else if (args[i].equalsIgnoreCase("-name")) {
                if (++i >= args.length)
                    throw new ParseException("Missing name", 0);
                name = args[i];
            } else if (args[i].equalsIgnoreCase("-newInstance")) {
                // Takes no value.
                newInstance = true;
            } else if (args[i].equalsIgnoreCase("-noScreener")) {
                noScreenerSpecified = true;
                if (noNextArg(args, i))
                    noScreener = true;
                else
                    noScreener = args[++i].equalsIgnoreCase("true");
            } else if (args[i].equalsIgnoreCase("-noSignOn")) {
                noSignOnSpecified = true;
                if (noNextArg(args, i))
                    noSignOn = true;
                else
                    noSignOn = args[++i].equalsIgnoreCase("true");
            } else if (args[i].equalsIgnoreCase("-numberOfLines")) {
                if (++i >= args.length)
                    throw new ParseException("Missing number of lines", 0);
                // A value that does not parse, or a count of zero, is rejected.
                try {
                    // Negative counts parse and are kept; only zero and non-numeric text are
                    // refused.
                    numberOfLines = Integer.parseInt(args[i]);
                } catch (NumberFormatException e) {
                    throw new ParseException("Invalid number of lines" + args[i], 0);
                }
                if (numberOfLines == 0)
                    throw new ParseException("Invalid number of lines" + args[i], 0);
            } else if (args[i].equalsIgnoreCase("-offThresh")) {
                if (++i >= args.length)
                    throw new ParseException("Missing off threshold", 0);
                try {
                    offThresh = Integer.parseInt(args[i]);
                } catch (NumberFormatException e) {
                    throw new ParseException("Invalid off threshold " + args[i], 0);
                }
            } else if (args[i].equalsIgnoreCase("-oldSoftphone")) {
                // Takes no value.
                oldSoftphone = true;
            } else if (args[i].equalsIgnoreCase("-outputs")) {
                if (++i >= args.length)
                    throw new ParseException("Missing outputs", 0);
                // Comma-split list for outputs, handled like -inputs.
                outputs = args[i].split(",");
            } else if (args[i].equalsIgnoreCase("-bridgePassword")) {
                if (++i >= args.length)
                    throw new ParseException("Missing phone number", 0);
                // Kept as plain text in this field; only the constructor's log line masks it.
                bridgePassword = args[i];
            } else if (args[i].equalsIgnoreCase("-echoServerPassword")) {
                if (++i >= args.length)
                    throw new ParseException("Missing phone number", 0);
                // Kept as plain text; masked only in the constructor's log line.
                echoServerPassword = args[i];
            } else if (args[i].equalsIgnoreCase("-expirationDate")) {
                if (++i >= args.length)
                    throw new ParseException("Missing expiration date", 0);
                // Kept as raw text and checked only after the loop, so its format errors surface
                // after every other flag has been read.
                expirationDate = args[i];
            } else if (args[i].equalsIgnoreCase("-expirationMessage")) {
                if (++i >= args.length)
                    throw new ParseException("Missing expiration message", 0);
                expirationMessage = args[i];
            } else if (args[i].equalsIgnoreCase("-expirationWarningDays")) {
                if (++i >= args.length)
                    throw new ParseException("Missing expiration warning days", 0);
                try {
                    // Used by checkExpirationDate only when greater than zero.
                    expirationWarningDays = Integer.parseInt(args[i]);
                } catch (NumberFormatException e) {
                    throw new ParseException("Invalid expiration warning days", 0);
                }
            } else if (args[i].equalsIgnoreCase("-expirationWarningDaysMessage")) {
                if (++i >= args.length)
                    throw new ParseException("Missing expiration warning days message", 0);
                // May contain "<br>" markers, which checkExpirationDate splits.
                expirationWarningDaysMessage = args[i];
            } else if (args[i].equalsIgnoreCase("-getConfigFromServer")) {
                // Takes no value; it can only raise the flag, which already defaults to true.
                getConfigFromServer = true;
            } else if (args[i].equalsIgnoreCase("-phoneNumber")) {
                if (++i >= args.length)
                    throw new ParseException("Missing phone number", 0);
                phoneNumber = args[i];
            } else if (args[i].equalsIgnoreCase("-pingTimeout")) {
                if (++i >= args.length)
                    throw new ParseException("Missing ping timeout", 0);
                try {
                    // Parsed as a double, so fractional seconds are accepted.
                    pingTimeout = Double.parseDouble(args[i]);
                } catch (NumberFormatException e) {
                    throw new ParseException("Invalid ping timeout " + args[i], 0);
                }
            } else if (args[i].equalsIgnoreCase("-queueWaitingCalls")) {
                // Marked as specified before the count is checked, so the flag is set even if the
                // parse then throws.
                queueWaitingCallsSpecified = true;
                if (++i >= args.length)
                    throw new ParseException("Missing number of max waiting calls", 0);
                try {
                    queueWaitingCalls = Integer.parseInt(args[i]);
                } catch (NumberFormatException e) {
                    throw new ParseException("Invalid max number of waiting calls", 0);
                }
            } else if (args[i].equalsIgnoreCase("-recordToCall")) {
                // The four record flags share the optional-value pattern and each has its own
                // Specified field.
                recordToCallSpecified = true;
                if (noNextArg(args, i))
                    recordToCall = true;
                else
                    recordToCall = args[++i].equalsIgnoreCase("true");
            } else if (args[i].equalsIgnoreCase("-recordToMe")) {
                recordToMeSpecified = true;
                if (noNextArg(args, i))
                    recordToMe = true;
                else
                    recordToMe = args[++i].equalsIgnoreCase("true");
            } else if (args[i].equalsIgnoreCase("-recordFromCall")) {
                recordFromCallSpecified = true;
                if (noNextArg(args, i))
                    recordFromCall = true;
                else
                    recordFromCall = args[++i].equalsIgnoreCase("true");
            } else if (args[i].equalsIgnoreCase("-recordFromMe")) {
                recordFromMeSpecified = true;
                if (noNextArg(args, i))
                    recordFromMe = true;
                else
                    recordFromMe = args[++i].equalsIgnoreCase("true");
            } else if (args[i].equalsIgnoreCase("-remoteShutdownDelay")) {
                if (++i >= args.length)
                    throw new ParseException("Missing remote shutdown delay", 0);
                try {
                    // Seconds per the usage text; -1 stays when the flag is absent.
                    remoteShutdownDelay = Integer.parseInt(args[i]);
                } catch (NumberFormatException e) {
                    throw new ParseException("Invalid remote shutdown delay " + args[i], 0);
                }
            } else if (args[i].equalsIgnoreCase("-reserveLastLine")) {
                // Optional-value boolean with a Specified companion.
                reserveLastLineSpecified = true;
                if (noNextArg(args, i))
                    reserveLastLine = true;
                else
                    reserveLastLine = args[++i].equalsIgnoreCase("true");
            } else if (args[i].equalsIgnoreCase("-screener")) {
                // The flag is spelled -screener but sets isScreener and its Specified companion.
                isScreenerSpecified = true;
                if (noNextArg(args, i))
                    isScreener = true;
                else
                    isScreener = args[++i].equalsIgnoreCase("true");
            } else if (args[i].equalsIgnoreCase("-talent")) {
                // The flag -talent sets isTalent; it does not appear in the usage text.
                isTalentSpecified = true;
                if (noNextArg(args, i))
                    isTalent = true;
                else
                    isTalent = args[++i].equalsIgnoreCase("true");
            } else if (args[i].equalsIgnoreCase("-screenerOnly")) {
                // Takes no value.
                screenerOnly = true;
            } else if (args[i].equalsIgnoreCase("-screenerRing")) {
                if (++i >= args.length)
                    throw new ParseException("Missing screener ring", 0);
                screenerRing = args[i];
            } else if (args[i].equalsIgnoreCase("-serverConfigURL")) {
                if (++i >= args.length)
                    throw new ParseException("Missing server Config URL", 0);
                // Any non-null value makes the constructor skip validation.
                serverConfigURL = args[i];
            } else if (args[i].equalsIgnoreCase("-serverConfigURLList")) {
                if (++i >= args.length)
                    throw new ParseException("Missing server Config URL", 0);
                // Handed straight to ConfigurationDialog, which may also throw ParseException on
                // the list.
                setServerConfigURLList(args[i]);
            } else if (args[i].equalsIgnoreCase("-showMixInputs")) {
                if (++i >= args.length)
                    throw new ParseException("Missing show mix inputs", 0);
                // Comma-split, like -inputs.
                showMixInputs = args[i].split(",");
            } else if (args[i].equalsIgnoreCase("-showMixMicrophone")) {
                if (++i >= args.length)
                    throw new ParseException("Missing microphone", 0);
                showMixMicrophone = args[i];
            } else if (args[i].equalsIgnoreCase("-showMixOutputs")) {
                if (++i >= args.length)
                    throw new ParseException("Missing show mix outputs", 0);
                // Comma-split, like -outputs.
                showMixOutputs = args[i].split(",");
            } else if (args[i].equalsIgnoreCase("-showMixSpeaker")) {
                if (++i >= args.length)
                    throw new ParseException("Missing speaker", 0);
                showMixSpeaker = args[i];
            } else if (args[i].equalsIgnoreCase("-showPhoneBook")) {
                // Optional-value boolean with a Specified companion.
                showPhoneBookSpecified = true;
                if (noNextArg(args, i))
                    showPhoneBook = true;
                else
                    showPhoneBook = args[++i].equalsIgnoreCase("true");
            } else if (args[i].equalsIgnoreCase("-showSoftphone")) {
                showSoftphoneSpecified = true;
                if (noNextArg(args, i))
                    showSoftphone = true;
                else
                    showSoftphone = args[++i].equalsIgnoreCase("true");
            } else if (args[i].equalsIgnoreCase("-showTalkListenButtons")) {
                showTalkListenButtonsSpecified = true;
                if (noNextArg(args, i))
                    showTalkListenButtons = true;
                else
                    showTalkListenButtons = args[++i].equalsIgnoreCase("true");
            } else if (args[i].equalsIgnoreCase("-softphoneLogLevel")) {
                if (++i >= args.length)
                    throw new ParseException("Missing log level", 0);
                try {
                    // Any int is stored; the 1-16 range in the usage text is not enforced by this
                    // parse.
                    softphoneLogLevel = Integer.parseInt(args[i]);
                } catch (NumberFormatException e) {
                    throw new ParseException("Invalid log level" + args[i], 0);
                }
            } else if (args[i].equalsIgnoreCase("-speaker")) {
                if (++i >= args.length)
                    throw new ParseException("Missing speaker", 0);
                speaker = args[i];
            } else if (args[i].equalsIgnoreCase("-standAlone")) {
                // Optional-value boolean with a Specified companion.
                standAloneSpecified = true;
                if (noNextArg(args, i))
                    standAlone = true;
                else
                    standAlone = args[++i].equalsIgnoreCase("true");
            } else if (args[i].equalsIgnoreCase("-stunServer")) {
                if (++i >= args.length)
                    throw new ParseException("Missing stun server", 0);
                // Expects host:port: "host:3478" gives stunServer "host" and stunServerPort
                // "3478"; with more colons, pieces past the second are dropped.
                String str[] = args[i].split(":");
                // A value with no colon yields one piece and is rejected.
                if (str.length == 1)
                    throw new ParseException("Invalid stun server", 0);
                stunServer = str[0];
                stunServerPort = str[1];
            } else if (args[i].equalsIgnoreCase("-talentOnly")) {
                // Takes no value.
                talentOnly = true;
            } else if (args[i].equalsIgnoreCase("-talkbackPhoneNumber")) {
                if (++i >= args.length)
                    throw new ParseException("Missing talkback phone number", 0);
                talkbackPhoneNumber = args[i];
            } else if (args[i].equalsIgnoreCase("-testCallName")) {
                if (++i >= args.length)
                    throw new ParseException("Missing test call name", 0);
                testCallName = args[i];
            } else if (args[i].equalsIgnoreCase("-testNetworkAtStartup")) {
                // Optional-value boolean without a Specified companion.
                if (noNextArg(args, i))
                    testNetworkAtStartup = true;
                else
                    testNetworkAtStartup = args[++i].equalsIgnoreCase("true");
            } else if (args[i].equalsIgnoreCase("-testNetworkPackets")) {
                if (++i >= args.length)
                    throw new ParseException("Missing test network packets number", 0);
                try {
                    // -1 stays when the flag is absent, because the constructor reset it.
                    testNetworkPackets = Integer.parseInt(args[i]);
                } catch (NumberFormatException e) {
                    throw new ParseException("Invalid test network packets number " + args[i], 0);
                }
            } else if (args[i].equalsIgnoreCase("-testNetworkPeriod")) {
                if (++i >= args.length)
                    throw new ParseException("Missing test network period", 0);
                try {
                    // Seconds between tests per the usage text; -1 when absent.
                    testNetworkPeriod = Integer.parseInt(args[i]);
                } catch (NumberFormatException e) {
                    throw new ParseException("Invalid test network period " + args[i], 0);
                }
            } else if (args[i].equalsIgnoreCase("-title")) {
                if (++i >= args.length)
                    throw new ParseException("Missing title", 0);
                title = args[i];
            } else if (args[i].equalsIgnoreCase("-voiceBridgeLogLevel")) {
                if (++i >= args.length)
                    throw new ParseException("Missing log level", 0);
                try {
                    // Any int is stored; the 1-16 range in the usage text is not enforced by this
                    // parse.
                    voiceBridgeLogLevel = Integer.parseInt(args[i]);
                } catch (NumberFormatException e) {
                    throw new ParseException("Invalid log level" + args[i], 0);
                }
            } else if (args[i].equalsIgnoreCase("-watchdogServerPort")) {
                if (++i >= args.length)
                    throw new ParseException("Missing watchdog server port", 0);
                try {
                    // Replaces the 5555 default.
                    watchdogServerPort = Integer.parseInt(args[i]);
                } catch (NumberFormatException e) {
                    throw new ParseException("Invalid watchdog server port" + args[i], 0);
                }
            } else {
                // Reached by unknown flags and by stray values after value-less flags; "-foo
                // -ignoreInvalidArguments" still throws on "-foo" because the ignore flag comes
                // after it.
                if (ignoreInvalidArguments)
                    log("Ignoring invalid argument: " + args[i]);
                else
                    throw new ParseException("Invalid argument " + args[i], 0);
            }
        }
        // Runs after the loop so that -expirationWarningDays and the messages count even when they
        // follow -expirationDate.
        if (expirationDate != null)
            checkExpirationDate();
    }

    /**
     * Reads expirationDate as month/day/year and compares it with today, field by field: it warns
     * when close, and exits when past.
     */
    private static void checkExpirationDate() throws ParseException {
        String[] str = expirationDate.split("/");
        // Exactly three slash-separated parts are required, so "6-20-2030" or "6/20" throw.
        if (str.length != 3)
            throw new ParseException("Invalid date:  " + expirationDate, 0);
        int month = 0;
        int day = 0;
        int year = 0;
        try {
            month = Integer.parseInt(str[0]);
            day = Integer.parseInt(str[1]);
            year = Integer.parseInt(str[2]);
        } catch (NumberFormatException e) {
            throw new ParseException("Invalid date:  " + expirationDate, 0);
        }
        // The comparisons below use the parsed integers and today's fields directly.
        Calendar cal = Calendar.getInstance();
        cal.set(year, month, day);
        Calendar now = Calendar.getInstance();
        int nowYear = now.get(Calendar.YEAR);
        // Calendar months start at zero, so one is added to line up with the 1-based month in the
        // argument.
        int nowMonth = now.get(Calendar.MONTH) + 1;
        int nowDay = now.get(Calendar.DAY_OF_MONTH);
        // Both dates are logged in the same month/day/year form for tracing.
        log("exp: " + month + "/" + day + "/" + year);
        log("now: " + nowMonth + "/" + nowDay + "/" + nowYear);

        boolean expired = false;
        // Years are compared literally, so a two-digit year such as 25 is below the current
        // four-digit year and counts as expired.
        if (nowYear > year)
            expired = true;
        else if (nowYear == year) {
            // Within the same year, the month decides; the day is looked at only when the months
            // match.
            if (nowMonth > month)
                expired = true;
            else if (nowMonth == month) {
                // The expiration day itself is not expired: with nowDay equal to day, the code
                // goes on to the warning branch.
                if (nowDay > day)
                    expired = true;
                else if (expirationWarningDays > 0) {
                    // For expiration 6/20 with today 6/15 and a warning window of 7, daysLeft is
                    // 5, which is within the window, so the warning is shown.
                    int daysLeft = day - nowDay;
                    if (daysLeft <= expirationWarningDays) {
                        String msg = expirationWarningDaysMessage;
                        if (msg == null)
                            msg = "Your licence will expire in " + daysLeft + " days.";
                        else {
                            // The pieces are joined as traced: "a<br>b<br>c" becomes "ab\nc\n".
                            str = msg.split("<br>");
                            msg = str[0];
                            for (int i = 1; i < str.length; i++)
                                msg += str[i] + "\n";
                        }
                        new MessageDialog(new JFrame(), msg);
                        // Returns after the warning, so the expired branch below is not reached.
                        return;
                    }
                }
            }
        }
        // Reached with expired false when the date is ahead and no warning applied; the method
        // then returns silently.
        if (expired) {
            String msg = expirationMessage;
            if (msg == null)
                msg = "Your license has expired.";
            else {
                // Split and joined the same way as the warning text.
                str = msg.split("<br>");
                msg = str[0];
                for (int i = 1; i < str.length; i++)
                    msg += str[i] + "\n";
            }
            new MessageDialog(new JFrame(), msg);
            // Ends the process with status -1 after showing the message, during argument parsing.
            System.exit(-1);
        }
    }

    /**
     * Thin wrapper so the parse loop can pass the list on to ConfigurationDialog, with its
     * ParseException reaching the caller.
     */
    private static void setServerConfigURLList(String str) throws ParseException {
        ConfigurationDialog.setServerConfigURLList(str);
    }

    /**
     * Every instance gives the same text, because the data is static.
     */
    public String toString() {
        return(getArguments());
    }

    /**
     * Builds newline-separated name=value pairs for a subset of the fields; the passwords are not
     * among them, and the last pair has no trailing newline.
     */
    public static String getArguments() {
        String str = "";
        str += "allowRemoteShutdown=" + allowRemoteShutdown + "\n";
        str += "alternateScreenerId=" + alternateScreenerId + "\n";
        str += "audioQuality=" + audioQuality + "\n";
        str += "autoHold=" + autoHold + "\n";
        str += "autoShutdownTimeout=" + autoShutdownTimeout + "\n";
        str += "bridgeControlPort=" + bridgeControlPort + "\n";
        str += "bridgeIP=" + bridgeIP + "\n";
        str += "bridgeSIPPort=" + bridgeSIPPort + "\n";
        str += "conferenceAudioQuality=" + conferenceAudioQuality + "\n";
        str += "confirmCallDrop=" + confirmCallDrop + "\n";
        str += "conferenceId=" + conferenceId + "\n";
        str += "echoServerIP=" + echoServerIP + "\n";
        str += "echoServerPort=" + echoServerPort + "\n";
        str += "guestId=" + guestId + "\n";
        str += "guestPhoneNumber=" + guestPhoneNumber + "\n";
        str += "isScreener=" + isScreener + "\n";
        str += "jitsi=" + jitsi + "\n";
        str += "listenOnly=" + listenOnly + "\n";
        str += "mainId=" + mainId + "\n";
        str += "microphone=" + microphone + "\n";
        str += "name=" + name + "\n";
        str += "noScreener=" + noScreener + "\n";
        str += "noSignOn=" + noSignOn + "\n";
        str += "numberOfLines=" + numberOfLines + "\n";
        str += "phoneNumber=" + phoneNumber + "\n";
        str += "pingTimeout=" + pingTimeout + "\n";
        str += "recordFromCall=" + recordFromCall + "\n";
        str += "recordFromMe=" + recordFromMe + "\n";
        str += "recordToCall=" + recordToCall + "\n";
        str += "recordToMe=" + recordToMe + "\n";
        str += "remoteShutdownDelay=" + remoteShutdownDelay + "\n";
        str += "reserveLastLine=" + reserveLastLine + "\n";
        str += "screenerRing=" + screenerRing + "\n";
        str += "showPhoneBook=" + showPhoneBook + "\n";
        str += "showSoftphone=" + showSoftphone + "\n";
        str += "showTalkListenButtons=" + showTalkListenButtons + "\n";
        str += "speaker=" + speaker + "\n";
        str += "standAlone=" + standAlone + "\n";
        str += "testNetworkPackets=" + testNetworkPackets + "\n";
        str += "testNetworkPeriod=" + testNetworkPeriod + "\n";
        str += "title=" + title;
        return(str);
    }

    /**
     * Standalone entry point: on a parse error it prints the usage text, logs the reason and exits
     * with status 1.
     */
    public static void main(String args[]) {
        try {
            new Args(args);
        } catch (ParseException e) {
            usage();
            log(e.getMessage());
            System.exit(1);
        }
        // When the constructor took its validate path, initializeArgs has already run once, so
        // here it runs a second time.
        ConfigurationDialog.initializeArgs();
    }
}
