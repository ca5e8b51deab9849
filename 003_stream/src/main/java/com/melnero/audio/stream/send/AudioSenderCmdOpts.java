/*
 * Builds the audio sender's command-line options, parses arguments with Apache Commons CLI, and
 * turns them into settings that the rest of the sender reads through getters. The constructor
 * registers the options. Session, file, output, destination, port, test, rate and real-time
 * options are added only when not running as a daemon. Either parse (a fresh start) or parseMerge
 * (an overlay on earlier options) stores the result in cmd and then runs processCmdOpts. That step
 * validates the log level and configures log4j. When a JSON file is given, it also loads the
 * webservice host, auth, websocket and status URLs, payloads, websocket name and sample rate. The
 * parse methods and option queries synchronize on the instance because cmd can be replaced after
 * startup.
 */
package com.melnero.audio.stream.send;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class AudioSenderCmdOpts {

    /**
     * Substituted into the status URL format when the ASR payload names no websocket, giving a
     * path ending in /v1/websocket/__DEFAULT__/status.
     */
    public static final String DEFAULT_WS = "__DEFAULT__";

    // replace placeholder values with environment value, if available
    private static final String JWT_TOKEN_ACCOUNT_PLACEHOLDER = "${jwtToken.account}";
    /**
     * Each placeholder is replaced only when its source value exists: the host one from the
     * WEB_API_HOST environment variable, the account one from the properties file named by
     * JWT_TOKEN_PROPERTIES; otherwise the text stays as written.
     */
    private static final String WEB_API_HOST_PLACEHOLDER = "${WEB_API_HOST}";

    private static Logger Log = Logger.getLogger(AudioSenderCmdOpts.class);

    /**
     * Quoted as the default in the silence option's help text, on the 16-bit amplitude scale 0 to
     * 32768.
     */
    public final static short DEFAULT_SILENCE_AMPLITUDE_THRESHOLD = 10;

    // standard options
    public final static String    OPT_HELP_L =        "help"       ;
    /**
     * Each option pairs a one-character short name, used by hasOption, getOptionValue and merging,
     * with a long name shown in help and used as the label in getOptionsJson.
     */
    public final static char      OPT_HELP =          'h'          ;
    public final static String    OPT_RATE_L =        "rate"       ;
    public final static char      OPT_RATE =          'r'          ;
    public final static String    OPT_REAL_L =        "real"       ;
    public final static char      OPT_REAL =          'R'          ;
    public final static String    OPT_AVC_L =         "avc"        ;
    public final static char      OPT_AVC =           'a'          ;
    public final static String    OPT_TEST_L =        "test"       ;
    public final static char      OPT_TEST =          't'          ;
    public final static String    OPT_PORT_L =        "port"       ;
    public final static char      OPT_PORT =          'p'          ;
    public final static String    OPT_DEST_L =        "dest"       ;
    public final static char      OPT_DEST =          'd'          ;
    public final static String    OPT_FILE_L =        "file"       ;
    public final static char      OPT_FILE =          'f'          ;
    public final static String    OPT_OUT_L =         "out"        ;
    public final static char      OPT_OUT =           'o'          ;
    public final static String    OPT_SOURCE_L =      "source"     ;
    public final static char      OPT_SOURCE =        's'          ;
    public final static String    OPT_SPY_L =         "spy"        ;
    public final static char      OPT_SPY =           'Y'          ;
    public final static String    OPT_SID_L =         "sid"        ;
    public final static char      OPT_SID =           'S'          ;
    public final static String    OPT_INFO_L =        "info"       ;
    public final static char      OPT_INFO =          'i'          ;
    public final static String    OPT_JSON_L =        "json"       ;
    public final static char      OPT_JSON =          'j'          ;
    public final static String    OPT_LOG_L =         "log"        ;
    public final static char      OPT_LOG =           'l'          ;
    public final static String    OPT_SILENCE_L =     "silence"    ;
    public final static char      OPT_SILENCE =       'L'          ;
    
    private String appName;
    private String banner;
    private String exampleCmdLine;

    /**
     * When true, the one-off run options are not registered, and logging changes the root level
     * instead of adding a log file.
     */
    private boolean daemon;

    private Options cliOpts;
    /**
     * Holds the lower-cased, trimmed -l value; it starts as info and is used by configureLog4J as
     * the root level or the file threshold.
     */
    private String logLevel;
    /**
     * Current parsed command line; null until parse runs, then replaced as a whole by parse or
     * parseMerge, so the query methods assume parse has been called first.
     */
    private CommandLine cmd;
    private HelpFormatter formatter;

    // webservice details obtained via json parameters
    private String webserviceHost;
    private String websocketUrl;
    private String statusUrl;
    private String webserviceAuth;
    /**
     * payloadWS and payloadASR hold the JSON subtrees of the same names, serialized back to
     * compact text.
     */
    private String payloadWS;
    private String payloadASR;

    // ASR variables
    private int desiredAudioRate;
    /**
     * Empty string when the first session has no websocket name, null when no JSON file was
     * processed.
     */
    private String websocketName;

    /**
     * Initialize class with the provided parameters.
     *
     * @param appName           - application name (as in appName <options>)
     * @param banner            - text logged once logging is configured
     * @param exampleCmdLine    - example command line
     * @param daemon            - is daemon
     */
    public AudioSenderCmdOpts(String appName, String banner, String exampleCmdLine, boolean daemon) {
        this.appName = appName;
        this.banner = banner;
        this.exampleCmdLine = exampleCmdLine;
        this.daemon = daemon;
        this.formatter = new HelpFormatter();
        this.cliOpts = new Options();
        // Registered in both modes; in daemon mode the later options are absent, so passing them
        // makes the parser fail and parse return 1.
        addOption(OPT_INFO, OPT_INFO_L, false, "list available audio inputs and exit");
        addOption(OPT_JSON, OPT_JSON_L, true, "file with data for ascalon webservices");
        addOption(OPT_SOURCE, OPT_SOURCE_L, true, "audio input source");
        addOption(OPT_SPY, OPT_SPY_L, true, "audio output destination");
        addOption(OPT_AVC, OPT_AVC_L, true, "turn adaptive volume control on/off (default off)");
        addOption(OPT_SILENCE, OPT_SILENCE_L, true, "silence threshold (default " + DEFAULT_SILENCE_AMPLITUDE_THRESHOLD + " on a range 0 to 32768)");
        addOption(OPT_LOG, OPT_LOG_L, true, "set the log level to one of: debug, info, warn, error (default error)");
        addOption(OPT_HELP, OPT_HELP_L, false, "show available options");
        if (!daemon) {
            // options only available when not running as daemon
            addOption(OPT_SID, OPT_SID_L, true, "session id");
            addOption(OPT_FILE, OPT_FILE_L, true, "audio file to send");
            addOption(OPT_OUT, OPT_OUT_L, true, "output file");
            addOption(OPT_DEST, OPT_DEST_L, true, "destination host");
            addOption(OPT_PORT, OPT_PORT_L, true, "receiver port (default is " + AudioSenderApp.DEFAULT_PORT);
            addOption(OPT_TEST, OPT_TEST_L, false, "test input");
            addOption(OPT_RATE, OPT_RATE_L, true, "sample rate in Hz (default 16000)");
            addOption(OPT_REAL, OPT_REAL_L, false, "send data approx. real-time (default false)");
        }
        // set default log level
        this.logLevel = "info";
    }

    /**
     * Overlays newly given arguments on the command line from an earlier parse, then reprocesses
     * the result. Options are matched by short name: an earlier option absent from args is kept,
     * one present is replaced by its new occurrences, and options not seen before are appended
     * after the kept ones. For example, earlier -s mic -l info merged with -l debug gives -s mic
     * -l debug. Codes 1 to 3 are only logged and leave cmd unchanged; later codes come from
     * processCmdOpts. Requires a previous parse, since it reads cmd.
     */
    public synchronized int parseMerge(String[] args, PrintWriter out, PrintWriter err) {
        final CommandLineParser parser = new DefaultParser();
        CommandLine newCmd = null;
        try {
            newCmd = parser.parse(cliOpts, args);
        } catch (ParseException e) {
            Log.warn("Problem parsing command line", e);
            return 1;
        }
        if (newCmd.getOptions().length == 0) {
            Log.info("no options parsed");
            return 2;
        }
        // Help is refused here: the option is logged, 3 is returned without printing anything, and
        // cmd keeps its earlier value.
        if (newCmd.hasOption(OPT_HELP)) {
            Log.warn("ignoring " + OPT_HELP_L + " option");
            return 3;
        }
        // Set new values for every service option
        org.apache.commons.cli.Option[] newOpts = newCmd.getOptions();
        org.apache.commons.cli.Option[] oldOpts = cmd.getOptions();
        org.apache.commons.cli.CommandLine.Builder builder = new org.apache.commons.cli.CommandLine.Builder();
        for (org.apache.commons.cli.Option oldOpt:oldOpts) {
            if (!newCmd.hasOption(oldOpt.getOpt())) {
                builder.addOption(oldOpt);
            } else {
                // Adds every new occurrence with the same short name, so an option repeated in
                // args keeps all its new values.
                for (org.apache.commons.cli.Option newOpt: newOpts) {
                    if (newOpt.getOpt().equals(oldOpt.getOpt())) {
                        builder.addOption(newOpt);
                    }
                }
            }
        }
        // Second pass appends options that appear only in the new arguments, after the kept and
        // replaced ones.
        for (org.apache.commons.cli.Option newOpt: newOpts) {
            if (!cmd.hasOption(newOpt.getOpt())) {
                builder.addOption(newOpt);
            }
        }
        cmd = builder.build();
        return processCmdOpts(out, err);
    }

    /**
     *
     * @param args  command arguments
     * @param out   output writer
     * @param err   error output writer
     * @return - 0    OK
     *         - 1    problem parsing command line
     *         - 2    no options parsed
     *         - 3    help option,
     *         - 4    if log level option invalid
     *         - 201  ascalon json file does not exist
     *         - 202  cannot read json data from ascalon json file
     *         - 203  cannot read asr payload
     */
    public synchronized int parse(String[] args, PrintWriter out, PrintWriter err) {
        final CommandLineParser parser = new DefaultParser();
        // Cleared first, so a failed parse leaves cmd null rather than holding the previous
        // command line.
        cmd = null;
        try {
            cmd = parser.parse(cliOpts, args);
        } catch (ParseException e) {
            err.println("Problem parsing command line arguments: " + e.getMessage());
            printUsage(err);
            return 1;
        }
        return processCmdOpts(out, err);
    }

    /**
     * Applies cmd in a fixed order: empty check, help, log level validation, logging setup, then
     * the optional JSON file. Each early exit returns its code before any later step runs, so an
     * invalid level never reaches log4j.
     */
    private int processCmdOpts(PrintWriter out, PrintWriter err) {
        if (cmd.getOptions().length == 0) {
            printUsage(err);
            return 2;
        }
        if (cmd.hasOption(OPT_HELP)) {
            printHelp(out, exampleCmdLine);
            return 3;
        }
        if (cmd.hasOption(OPT_LOG)) {
            // Matching ignores case and surrounding spaces, so " DEBUG " becomes debug.
            this.logLevel = cmd.getOptionValue(OPT_LOG).toLowerCase().trim();
            if (!"debug".equals(this.logLevel) && !"info".equals(this.logLevel)
                    && !"warn".equals(this.logLevel) && !"error".equals(this.logLevel)) {
                out.println("Not a valid log level value: " + this.logLevel);
                return 4;
            }
        }
        // Runs only after validation, so Level.toLevel sees one of the four accepted names; it
        // also logs the banner.
        configureLog4J(out);

        if (cmd.hasOption(OPT_JSON)) {
            String envWebApiHost = System.getenv("WEB_API_HOST");
            String envjwtTokenProps = System.getenv("JWT_TOKEN_PROPERTIES");
            String jwtTokenAccount = null;
            // An unset or blank variable skips the properties file; a read failure is only logged,
            // leaving the account null so the auth placeholder stays unreplaced.
            if (envjwtTokenProps != null && envjwtTokenProps.trim().length() > 0) {
                Properties jtwTokenProps = new Properties();
                try (FileInputStream in = new FileInputStream(envjwtTokenProps)) {
                    jtwTokenProps.load(in);
                    jwtTokenAccount = jtwTokenProps.getProperty("jwtToken.account");
                } catch (Exception e) {
                    Log.error("Problem readin properties from: " + envjwtTokenProps, e);
                }
            }
            String jsonFname = cmd.getOptionValue(OPT_JSON);
            out.println("File with webservice data: " + jsonFname);
            File jsonFile = new File(jsonFname);
            // A missing file stops processing with 201, while an unreadable one is only reported
            // and the read below decides the outcome.
            if (!jsonFile.exists()) {
                err.println("File does not exist: " + jsonFname);
                return 201;
            }
            if (!jsonFile.canRead()) {
                err.println("Cannot read: " + jsonFile.getAbsolutePath());
            }
            ObjectMapper mapper = new ObjectMapper();
            JsonNode root = null;
            try {
                root = mapper.readTree(jsonFile);
            } catch (Exception e) {
                err.println("Problem reading json data from " + jsonFile.getAbsolutePath());
                err.println(e);
                return 202;
            }
            // A missing host, jwt or ws key leaves its field null; present values are stored as
            // trimmed text.
            webserviceHost = getElemString(root, "host", null);
            out.println("  Webservice Host: " + webserviceHost);
            if (webserviceHost != null && webserviceHost.contains(WEB_API_HOST_PLACEHOLDER) && envWebApiHost != null) {
                webserviceHost = webserviceHost.replace(WEB_API_HOST_PLACEHOLDER, envWebApiHost);
                out.println("  Webservice Host: " + webserviceHost);
            }
            webserviceAuth = getElemString(root, "jwt", null);
            // Only the first 32 characters of the token are printed, followed by "...".
            out.println("  Webservice Auth: " + (webserviceAuth == null ? null : webserviceAuth.substring(0, Math.min(32, webserviceAuth.length())) + "..."));
            if (webserviceAuth != null && webserviceAuth.contains(JWT_TOKEN_ACCOUNT_PLACEHOLDER) && jwtTokenAccount != null) {
                webserviceAuth = webserviceAuth.replace(JWT_TOKEN_ACCOUNT_PLACEHOLDER,jwtTokenAccount);
                out.println("  Webservice Auth: " + webserviceAuth.substring(0, Math.min(32, webserviceAuth.length())) + "...");
            }
            websocketUrl = getElemString(root, "ws", null);
            out.println("    Websocket URL: " + websocketUrl);
            if (websocketUrl != null && websocketUrl.contains(WEB_API_HOST_PLACEHOLDER) && envWebApiHost != null) {
                websocketUrl = websocketUrl.replace(WEB_API_HOST_PLACEHOLDER, envWebApiHost);
                out.println("    Websocket URL: " + websocketUrl);
            }
            // The status format defaults to /v1/websocket/%s/status and is prefixed with the host,
            // so host h gives h/v1/websocket/%s/status; %s is filled with the websocket name
            // below.
            String statusUrlFormat = getElemString(root, "status", "/v1/websocket/%s/status");
            out.println("       Status URL: " + statusUrlFormat);
            statusUrlFormat = "" + webserviceHost + statusUrlFormat;
            out.println("       Status URL: " + statusUrlFormat);
            // toString serializes the subtree back to JSON text; the payloadWS and payloadASR keys
            // must be present for these lines to succeed.
            payloadWS = root.get("payloadWS").toString();
            out.println("Websocket payload: " + payloadWS);
            payloadASR = root.get("payloadASR").toString();
            out.println("      ASR payload: " + payloadASR);
            // parse asr payload for websocket name and audio sample rate
            try {
                // The ASR payload text is parsed again into root to reach its sessions and audio
                // parts.
                root = mapper.readTree(payloadASR);
            } catch (Exception e) {
                err.println("Problem reading audio component from asr payload: " + payloadASR);
                err.println(e);
                out.flush();
                return 203;
            }
            websocketName = "";
            JsonNode sessions = root.get("sessions");
            JsonNode session = null;
            // Only the first element of the sessions array is consulted; a non-array leaves
            // session null and the name empty.
            if (sessions.isArray()) {
                session = sessions.get(0);
            }
            if (session != null) {
                JsonNode websocket = session.get("websocket");
                if (websocket != null) {
                    if (websocket.has("name")) {
                        websocketName = websocket.get("name").textValue();
                        out.println("session.websocket.name=" + websocketName);
                    } else {
                        out.println("no session.websocket.name specified -> will use defaults");
                    }
                }
            }
            // A websocket named asr1 gives h/v1/websocket/asr1/status; with no name, __DEFAULT__
            // takes its place.
            if ("".equals(websocketName)) {
                statusUrl = String.format(statusUrlFormat, DEFAULT_WS);
            } else {
                statusUrl = String.format(statusUrlFormat, websocketName);
            }
            out.println("       Status URL: " + statusUrl);

            // extract audio component
            JsonNode audio = root.get("audio");
            out.println(audio.toString());
            out.flush();
            // get audio format
            int rate = audio.get("rate").asInt();
            out.println("Sample rate for the to be streamed audio: " + rate + "kHz");
            desiredAudioRate = rate;
            out.println("        desired audio rate: " + desiredAudioRate);
            out.flush();
        }
        return 0;
    }
    /**
     * Retrieve a string value with the given name.
     * Return the default value, if the given name does not have a value
     *
     * @param root - json root object
     * @param name - name of node element to get
     * @param defaultValue - to return if node does not have a value
     * @return - string value or default value, if not value
     */
    private String getElemString(JsonNode root, String name, String defaultValue) {
        JsonNode node = root.get(name);
        if (node == null) {
            return defaultValue;
        }
        // asText converts any node type and the result is trimmed, so a numeric value yields its
        // digits as text.
        return node.asText().trim();
    }
    /**
     * Configure log4j logging.
     *
     * @param out PrintWriter
     */
    private void configureLog4J(PrintWriter out) {
        // Daemon mode changes only the root logger level and prints the level before and after; no
        // appender is added.
        if (daemon) {
            out.println("   Default log level: " + Logger.getRootLogger().getLevel());
            out.println("Setting log level to: " + Level.toLevel(this.logLevel));
                    Logger.getRootLogger().setLevel(Level.toLevel(this.logLevel));

            out.println("   Default log level: " + Logger.getRootLogger().getLevel());
            out.println("Setting log level to: " + Level.toLevel(this.logLevel));

            LogManager.getRootLogger().setLevel(Level.toLevel(this.logLevel));
        } else {
            // Non-daemon mode adds a file appender whose name embeds the date and time down to the
            // second in a fixed zone, so each run normally gets its own file. The chosen level
            // becomes the appender threshold, and the root level is left as is.
            final TimeZone tz = TimeZone.getTimeZone("America/Chicago");
            final DateFormat df = new SimpleDateFormat("yyyy-MM-dd__HH-mm-ss");
            df.setTimeZone(tz);
            final String nowAsISO = df.format(new Date());
            final String logFname = "ascalon_" + nowAsISO + ".log";
            out.println("Writing detailed logs to file: " + logFname);
            out.flush();
            FileAppender fa = new FileAppender();
            fa.setName("FileLogger");
            fa.setFile(logFname);
            fa.setLayout(new PatternLayout("%d{MM/dd/yy HH:mm:ss.SSS} %-5p |%t| [%c] %x - %m%n"));
            fa.setThreshold(Level.toLevel(this.logLevel));
            fa.setAppend(true);
            // Opens the file with the settings above, so it must follow them and precede attaching
            // the appender.
            fa.activateOptions();
            Logger.getRootLogger().addAppender(fa);
        }
        // Logged at info only after logging is configured, so it reaches the new file or level;
        // with warn or error it is filtered out.
        Log.info(banner);
    }

    /**
     * Print Usage to the given printwriter.
     *
     * @param pw - PrintWriter to write output to
     */
    public void printUsage(PrintWriter pw) {
        // Usage is wrapped at 80 columns, then the hint to use --help is added.
        formatter.printUsage(pw, 80, appName, cliOpts);
        pw.println("\t" + "try --help for details of available options");
    }

    public void printHelp(PrintWriter pw, String example) {
        // This formatter overload prints to standard output, while the example lines go to pw.
        formatter.printHelp(appName, cliOpts);
        pw.println("For example: ");
        pw.println("\t " + example);
    }

    private void addOption(char shortOpt, String longOpt, boolean hasArg, String description) {
        // The short name is registered as a one-character string, which hasOption(char) and
        // getOptionValue(char) match.
        cliOpts.addOption(Character.toString(shortOpt), longOpt, hasArg, description);
    }

    /**
     * Test if option is set.
     *
     * @param opt
     *            - option character
     * @return true if set, otherwise false
     */
    public synchronized boolean hasOption(char opt) {
        return cmd.hasOption(opt);
    }

    /**
     * Get option value
     *
     * @param opt
     *            - Option
     * @return option value
     */
    public synchronized String getOptionValue(char opt) {
        return cmd.getOptionValue(opt);
    }

   /**
     * Get command line options as json.
     *
     * @return json object with a heading and one row per set option
     */
    public synchronized JsonNode getOptionsJson() {
        ObjectNode root = JsonNodeFactory.instance.objectNode();
        root.put("heading", "Command Line Options");
        ArrayNode rows = root.putArray("rows");

        Option[] opts = cmd.getOptions();
        for (Option opt:opts) {
            // put option in tabular form
            if (cmd.hasOption(opt.getOpt())) {
                if (opt.hasLongOpt()) {
                    rows.add(JsonNodeFactory.instance.objectNode()
                            .put("label", opt.getLongOpt())
                            .put("value", opt.hasArg() ? cmd.getOptionValue(opt.getOpt()) : "true"));
                } else {
                    rows.add(JsonNodeFactory.instance.objectNode()
                            .put("label", opt.getOpt())
                            .put("value", opt.hasArg() ? cmd.getOptionValue(opt.getOpt()) : "true")
                    );
                }
            }
        }
        return root;
    }

    public String getWebserviceHost() {
        return webserviceHost;
    }

    public String getWebserviceAuth() {
        return webserviceAuth;
    }

    public String getPayloadWS() {
        return payloadWS;
    }

    public String getPayloadASR() {
        return payloadASR;
    }

    public int getDesiredAudioRate() {
        return desiredAudioRate;
    }

    public String getWebsocketName() {
        return websocketName;
    }

    public String getWebsocketUrl() {
        return websocketUrl;
    }

    /**
     * Filled only when a JSON file was processed; otherwise null.
     */
    public String getStatusUrl() {
        return statusUrl;
    }

    @Override
    public String toString() {
        return "AudioSenderCmdOpts [cmd=" + cmd + "]";
    }
}
