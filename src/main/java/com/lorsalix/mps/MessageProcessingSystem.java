package com.lorsalix.mps;

import com.lorsalix.util.LocalizedText;
import com.lorsalix.util.Logger;
import com.lorsalix.util.LoggerConstants;
import com.lorsalix.util.LoggerThread;
import com.lorsalix.util.PropUtils;
import com.lorsalix.util.SignalHandler;
import com.lorsalix.util.Signaler;
import com.lorsalix.util.TimeDelayExit;
import com.lorsalix.util.UserQuery;
import com.lorsalix.util.Utilities;
import com.lorsalix.util.gui.Custom;

import java.io.File;
import java.io.PrintStream;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Message Processing System: constructs the processing flows and runs them.
 */

public class MessageProcessingSystem implements Runnable, SignalHandler, MPSConstants, LoggerConstants {

    ////// XML symbol contstants

    public static final String SystemNameSymbol = "System_Name";
    public static final String SystemHealthSymbol = "Health_Monitor";
    public static final String SystemExitDelayTime = "System_ExitDelayTime";
    public static final String SystemExitInfoQuery = "System_ExitInfoQuery";

    ////// internal globals

    protected static final Hashtable SystemMap = new Hashtable();
    protected static MessageProcessingSystem LastSystem = null;

    ////// log message text

    protected static final String no_run_text = LocalizedText.Get("no_run_text", "No MPS run: not active.");
    protected static final String begin_run_text = LocalizedText.Get("begin_run_text", "Beginning MPS run.");
    protected static final String end_run_text = LocalizedText.Get("end_run_text", "Terminated MPS run.");
    protected static final String shutdown_sig_recvd_text = LocalizedText.Get("shutdown_sig_recvd_text",
            "Shutdown signal recieved.");
    protected static final String invalid_info_string_text = LocalizedText.Get("invalid_info_string_text",
            "Invalid info string") + ": \"";
    protected static final String invalid_status_string_text = LocalizedText.Get("invalid_status_string_text",
            "Invalid status string") + ": \"";
    protected static final String active_text = LocalizedText.Get("active_text", "MPS System is active");
    protected static final String inactive_text = LocalizedText.Get("inactive_text", "MPS System is not active");
    protected static final String input_modules_text = ", " + LocalizedText.Get("input_modules_text",
            "input modules") + ": ";
    protected static final String processing_modules_text = ", " + LocalizedText.Get("processing_modules_text",
            "processing modules") + ": ";
    protected static final String dump_tree_input_module_text = LocalizedText.Get("dump_tree_input_module_text",
            "Input module") + ": ";
    protected static final String dump_tree_proc_module_text = LocalizedText.Get("dump_tree_proc_module_text",
            "Processing module") + ": ";
    protected static final String dump_tree_proc_module_kid_text = "  -> " + LocalizedText.Get(
            "dump_tree_proc_module_kid_text", "processing module") + " ";
    protected static final String input_not_in_final_text = LocalizedText.Get("input_not_in_final_text",
            "Input module not in final system") + ": ";
    protected static final String proc_not_in_final_text = LocalizedText.Get("proc_not_in_final_text",
            "Processing module not in final system") + ": ";
    protected static final String good_service_text = LocalizedText.Get("good_service_text", "Good service module")
            + " \"";
    protected static final String bad_service_text = LocalizedText.Get("bad_service_text", "Bad service module")
            + " \"";
    protected static final String recurse_prevented_text = LocalizedText.Get("recurse_prevented_text",
            "Preventing infinite recursion in service module references.");
    protected static final String instantiate_failed_text = LocalizedText.Get("instantiate_failed_text",
            "Failed to instantiate input module") + ": ";
    protected static final String no_instances_text = LocalizedText.Get("no_instances_text",
            "No input modules instantiated.");
    protected static final String parsing_file_text = LocalizedText.Get("parsing_file_text",
            "Attempting to parse XML file") + ": ";
    protected static final String parse_fail_text = LocalizedText.Get("parse_fail_text", "XML Parse failed") + ": ";
    protected static final String no_runnable_text = LocalizedText.Get("no_runnable_text",
            "No runnable Message Processing System created.");

    ////// instance vars

    private boolean active = false;
    private String end_info = null;
    private String module_policy;
    private String name;
    private TreeMap proc_modules;
    private String sig_file;
    private MPSXMLPreprocessor xml_parser;

    private Vector input_modules = new Vector();
    private Vector input_modules_done = new Vector();

    ////// constructor

    /**
     * Constructs MPS with the given module tree (map of names to XML module
     * descriptor entries). Also registers this MPS as signal handler for the
     * info, shutdown and status signals.
     *
     * @param name
     *            the MPS name for subsequent identification.
     * @param modules
     *            the map of module names to XML module descriptor entries.
     * @param mod_policy
     *            processing modules disabled condition. See
     *            {@link MPSConstants#PMPList}.
     * @param xml_parser
     *            the XML parser instance that provided the module descriptions.
     * @see #get_name
     * @see #handleSignal
     * @see MPSConstants#PMPList
     */
    public MessageProcessingSystem(String name, Map modules, String mod_policy, MPSXMLPreprocessor xml_parser) {

        this.module_policy = mod_policy;
        this.name = name;
        proc_modules = new TreeMap();
        sig_file = null;
        this.xml_parser = xml_parser;

        // Regex patterns let one handler receive info and status signals that carry arguments
        // after the keyword.
        Signaler.AddRegexHandler(this, SIG_Info_template);
        Signaler.AddHandler(this, SIG_Shutdown);
        Signaler.AddRegexHandler(this, SIG_Status_template);

        // The system is published before instantiation, so a module's constructor can find it
        // through GetSystemByName. A later system with the same name replaces the earlier one and
        // becomes LastSystem.
        synchronized (SystemMap) {
            SystemMap.put(name, this);
            LastSystem = this;
        }

        instantiate(modules);

        if (xml_parser != null) {
            // The exit info query is read once here and run at the end of run, after the final
            // tree dump.
            end_info = xml_parser.getValue(SystemExitInfoQuery);
        }
    }

    ////// instance access methods

    /**
     * Gets the MPS name as given at construction. Synchronized access.
     *
     * @return this MPS name.
     */
    synchronized public String get_name() {
        return name;
    }

    /**
     * Gets the XML parser given at construction (which may be none).
     *
     * @return the XML parser that provided the module descriptions.
     */
    public MPSXMLPreprocessor get_parser() {
        return xml_parser;
    }

    /**
     * Gets the symbol value from the symbol table of the XML parser given at
     * construction (which may be none). Synchronized access.
     *
     * @param key
     *            the name of the MPS symbol whose value is desired.
     * @return the symbol value, if found; <code>null</code> otherwise.
     */
    synchronized public String get_symbol(String key) {

        String ret_val = null;

        if (xml_parser != null) {
            ret_val = xml_parser.getValue(key);
        }

        return ret_val;
    }

    /**
     * Gets the symbol value from the MPS symbol table as a long integer.
     *
     * @param key
     *            the name of the MPS symbol whose value is desired.
     * @param on_error
     *            the value to return on error (e.g., parse fail or symbol not
     *            found).
     * @return the symbol value, if found; the on_error parameter otherwise.
     * @see #get_symbol
     */
    synchronized public long get_long_symbol(String key, long on_error) {

        long ret_val = on_error;
        String value = get_symbol(key);

        // Any failure in ParseLong is logged and returns on_error, the same value returned for a
        // missing symbol.
        try {
            if (value == null) {
                ret_val = on_error;
            }
            else {
                ret_val = Utilities.ParseLong(value);
            }
        }
        catch (Throwable t) {
            Logger.LogWarning("Error decoding " + key + "=" + value);
            Logger.LogWarning(t);
            ret_val = on_error;
        }

        return ret_val;
    }

    /**
     * Returns <code>true</code> if the MPS is active, otherwise, returns
     * <code>false</code>.
     *
     * @return <code>true</code> if active, <code>false</code> otherwise.
     */
    synchronized public boolean is_active() {
        return active;
    }

    /**
     * The MPS thread run() method. If the MPS is active, dumps the process
     * tree and calls changeInputState("begin") to start all input modules.
     * Then polls every PollingInterval milliseconds, shutting down once no
     * non-daemon input modules remain (via no_more_inputs), until the MPS is
     * no longer active. Then calls changeInputState("terminate") and waits one
     * additional second. Finally dumps the process tree, runs the exit info
     * query if one is set, and removes the done inputs and the signal file.
     */
    public void run() {

        if (!is_active()) {
            Logger.LogSignificant(no_run_text);
            return;
        }

        Logger.LogSignificant(begin_run_text);

        // The first tree dump is logged at level 1, while later dumps default to level 4.
        dump_process_tree(LOG_INFORMATIVE);
        changeInputState(CIS_begin);

        // When the last non-daemon input stops, shutdown clears active, and the loop still sleeps
        // one more PollingInterval before ending. The run can therefore last up to 5000 ms beyond
        // the last input.
        while (is_active()) {
            if (no_more_inputs()) {
                shutdown();
            }
            Utilities.WaitFor(PollingInterval);
        }

        // Terminate reaches only modules still in the active list. Stopped modules were already
        // moved to the done list by no_more_inputs.
        changeInputState(CIS_terminate);
        // Input modules get one second after terminate before the final dump and disposal.
        Utilities.WaitFor(1000L);

        dump_process_tree();

        if (end_info != null) {
            query_info(end_info);
        }
        // Only the done list is disposed here. Daemon modules that were still running stay in
        // input_modules.
        remove_done_inputs();
        remove_sigfile();

        Logger.LogSignificant(end_run_text);
    }

    /**
     * Removes all complete input modules from the MPS list of done modules
     * and disposes of them; see {@link #run}. Synchronized access.
     */
    synchronized public void remove_done_inputs() {

        Iterator iter = input_modules_done.iterator();

        while (iter.hasNext()) {

            MPSInputModule im = (MPSInputModule) iter.next();

            // The module leaves the list before remove runs, so the done list never keeps a
            // disposed module, even if remove throws.
            iter.remove();
            im.remove();
        }
    }

    /**
     * Moves all complete input modules from MPS list of active modules to a
     * separate list (for later removal), and returns <code>true</code> if there
     * are no more non-daemon input modules, otherwise returns <code>false</code>
     * . Synchronized access.
     *
     * @return <code>true</code> if there are no non-daemon active input
     *         modules.
     */
    synchronized public boolean no_more_inputs() {

        // Stopped modules leave the list before the size check, so only running daemons are
        // counted. An empty list also returns true. Example: one stopped and two daemon modules
        // leave size 2 with count 2, so the result is true.
        int daemon_count = 0;

        Iterator iter = input_modules.iterator();

        while (iter.hasNext()) {

            MPSInputModule im = (MPSInputModule) iter.next();

            boolean im_dm = im.isDaemon();

            String im_state = im.getState();

            if (im_state == MPSInputModule.IMS_Stopped) {
                iter.remove();
                input_modules_done.add(im);
            }
            else if (im_dm == true) {
                ++daemon_count;
            }
        }

        return (input_modules.size() == daemon_count);
    }

    /**
     * Returns the number of non-daemon input modules currently active in the
     * MPS. Synchronized access.
     *
     * @return the number of non-daemon input modules in the MPS.
     */
    synchronized public int input_count() {

        int count = 0;

        Iterator iter = input_modules.iterator();

        while (iter.hasNext()) {

            MPSInputModule im = (MPSInputModule) iter.next();

            if (!im.isDaemon()) {
                ++count;
            }
        }

        return count;
    }

    /**
     * Signal handler interface. On the "shutdown" signal, starts a shutdown
     * thread and, if the System_ExitDelayTime symbol (default 300000 ms) is
     * positive, a delayed exit thread. On a signal matching the status
     * pattern, displays the status for each listed StatusList entry, or all
     * status if none is listed. On a signal matching the info pattern, invokes
     * query_info with the rest of the signal string.
     *
     * @see com.lorsalix.util.Signaler
     * @see #query_info
     */
    public void handleSignal(Object signal, Object source, String pattern, Signaler signaler) {

        // The shutdown itself runs on a new thread, so this unsynchronized handler returns without
        // waiting for the MPS lock.
        if (SIG_Shutdown.equals(signal)) {

            Logger.LogSignificant(shutdown_sig_recvd_text);
            Thread t = new ShutdownThread(this);
            t.start();

            // The default of 300000 ms is five minutes. A value of zero or less disables the
            // forced exit, and a malformed value falls back to the default.
            long delay = get_long_symbol(SystemExitDelayTime, 300000L);

            if (delay > 0L) {
                new ExitThread(this, delay);
            }
        }

        // The three checks are independent. The status and info branches match on the registered
        // pattern text, while shutdown matches the signal itself.
        if (SIG_Status_template.equals(pattern)) {

            // "status" alone shows all status. "status input tree" shows each listed item in turn,
            // and words not in StatusList are skipped without a message.
            String[] what_list = signal.toString().split("\\s+");

            if (what_list.length < 2) {
                status();
            }
            else {
                for (int i = 1; i < what_list.length; ++i) {
                    int list_ix = Utilities.FindInList(StatusList, what_list[i], true);
                    if (list_ix >= 0) {
                        status(StatusList[list_ix]);
                    }
                }
            }
        }

        if (SIG_Info_template.equals(pattern)) {

            String sig_str = signal.toString();
            // The limit of 2 keeps spaces inside the query. "info a b" gives the query "a b", and
            // a bare "info" is logged as invalid. Any signal starting with "info" matches the
            // pattern, so "infox q" queries "q".
            String[] info_query = sig_str.split("\\s+", 2);

            if ((info_query != null) && (info_query.length == 2)) {
                Logger.LogInformative(sig_str);
                query_info(info_query[1]);
            }
            else {
                Logger.LogError(invalid_info_string_text + sig_str + "\"");
            }
        }
    }

    /**
     * Substitutes symbol values for symbols marked by a preceding dollar-sign
     * ($) in the passed text string. A symbol name is a run of letters, digits
     * and underscores. A symbol may include a default value string, enclosed
     * in brackets, as shown here: $&lt;symbol name&gt;[&lt;default
     * string&gt;], where the default string itself can contain symbols. The
     * default string is only used when the symbol has no value. A backslash
     * escapes the following character or word, inhibiting interpretation.
     *
     * @param value
     *            the string for potential symbol substitution.
     * @return the string with all subsitutitions done. If an error was
     *         encountered, <code>null</code> is returned.
     */
    public String symbol_subs(String value) {

        // value must not be null: equals would throw NullPointerException here, outside the try
        // below. An empty string is returned before the symbol-table check, so it succeeds even
        // without a parser.
        if (value.equals("")) {
            return value;
        }

        if (xml_parser == null) {
            Logger.LogError("No symbol table for substitutions on \"" + value + "\"");
            return null;
        }

        String ret_val = "";

        try {

            StreamTokenizer st = new StreamTokenizer(new StringReader(value));

            // After resetSyntax every character is ordinary. Only ASCII digits, upper and lower
            // case letters and underscore form words. Spaces, quotes and punctuation each come
            // back as a one-character token and are copied unchanged. StreamTokenizer treats
            // characters above 255 as word characters.
            st.resetSyntax();
            st.wordChars(0x30, 0x39);
            st.wordChars(0x61, 0x7a);
            st.wordChars(0x41, 0x5a);
            st.wordChars('_', '_');

            int ttype = st.nextToken();

            while (ttype != StreamTokenizer.TT_EOF) {

                if (ttype == StreamTokenizer.TT_WORD) {
                    ret_val = ret_val + st.sval;
                }
                else if (ttype == '\\') {
                    ttype = st.nextToken();
                    if (ttype == StreamTokenizer.TT_WORD) {
                        ret_val = ret_val + st.sval;
                    }
                    else if (ttype != StreamTokenizer.TT_EOF) {
                        ret_val = ret_val + Character.toString((char) ttype);
                    }
                }
                else if (ttype != '$') {
                    ret_val = ret_val + Character.toString((char) ttype);
                }
                else {

                    // "$" must be followed directly by a word. Anything else fails the whole
                    // string, including the end of the string or a space.
                    ttype = st.nextToken();

                    if (ttype != StreamTokenizer.TT_WORD) {
                        Logger.LogError("Expected symbol following \"$\", found: " + Character.toString((char) ttype));
                        return null;
                    }

                    String symbol = st.sval;
                    String subs;
                    String def_subs = "";

                    // A default is recognised only when '[' follows the symbol name immediately.
                    // In "$A [x]" the space ends the symbol, and "[x]" is copied as text.
                    ttype = st.nextToken();

                    if (ttype != '[') {
                        st.pushBack();
                        // null means no default was written. "$A[]" instead leaves an empty
                        // default, so an unset A then yields "" rather than an error.
                        def_subs = null;
                    }
                    else {

                        // depth tracks nested brackets, and the loop stops only at a ']' at depth
                        // zero. "$A[x[1]]" gives the default "x[1]", and an unclosed "$A[x" fails
                        // at end of string.
                        int depth = 0;

                        ttype = st.nextToken();

                        while ((depth > 0) || (ttype != ']')) {

                            if (ttype == StreamTokenizer.TT_EOF) {
                                Logger.LogError("Unexpected end of string parsing default: " + def_subs);
                                return null;
                            }
                            else if (ttype == StreamTokenizer.TT_WORD) {
                                def_subs = def_subs + st.sval;
                            }
                            else {

                                def_subs = def_subs + Character.toString((char) ttype);

                                if (ttype == '[') {
                                    depth++;
                                }
                                else if (ttype == ']') {
                                    depth--;
                                }
                            }

                            ttype = st.nextToken();
                        }
                    }

                    // The default is always parsed, but it is substituted only when the symbol has
                    // no value. The symbol's own value is appended as is, without further
                    // substitution.
                    subs = xml_parser.getValue(symbol);

                    if (subs == null) {

                        if (def_subs == null) {
                            Logger.LogError("Symbol has no value and no default: " + symbol);
                            return null;

                        }
                        else {
                            // The default is substituted recursively, so it may hold symbols and
                            // escapes of its own. Example: with A unset and B = "x", "$A[$B-y]"
                            // becomes "x-y".
                            subs = symbol_subs(def_subs);

                            if (subs == null) {
                                Logger.LogError("Symbol default substitution failure on " + symbol);
                                return null;
                            }
                        }
                    }

                    ret_val = ret_val + subs;
                }

                ttype = st.nextToken();
            }

            Logger.LogInformative("Translated \"" + value + "\" into \"" + ret_val + "\"");

        }
        catch (Throwable t) {

            Logger.LogError("Translation failure on \"" + value + "\"");
            Logger.LogError(t);
            ret_val = null;
        }

        return ret_val;
    }

    /**
     * Creates a temporary health monitor instance with the given query string
     * as argument and displays the status it queries. Symbol substitutions are
     * made in the query string prior to instantiation of the temporary health
     * monitor instance. Logs an error if the query is invalid.
     *
     * @param query_in
     *            the query string identifying what information to be queried.
     */
    public void query_info(String query_in) {

        String query = symbol_subs(query_in);
        if (query != null) {
            // query_info returns quietly when substitution fails, because symbol_subs has already
            // logged the reason.
            MPSHealthMonitor hm_temp = new MPSHealthMonitor(query, false);
            if (!hm_temp.display_status(true)) {
                Logger.LogError(invalid_info_string_text + query + "\"");
            }
        }
    }

    /**
     * Stops the MPS from processing messages: marks it inactive, which ends
     * the polling loop of the run method, and kills all Signaler sources.
     * Synchronized access.
     */
    synchronized public void shutdown() {
        // This is idempotent. When the shutdown signal and the run loop both call it, the signal
        // sources are killed only once.
        if (active) {
            active = false;
            Signaler.KillAllSources();
        }
    }

    /**
     * Prints out information about the MPS status. Shorthand for
     * status("all"). Synchronized access.
     *
     * @see #status(String)
     */
    synchronized public void status() {
        status(Status_all);
    }

    /**
     * Prints out status information about the MPS based on what string: one of
     * {@link MPSConstants#StatusList}. Synchronized access.
     *
     * @param what
     *            the string indicating what status to display to status.*
     *            logfile(s).
     * @see MPSConstants#StatusList
     */
    synchronized public void status(String what) {

        int ix_what = Utilities.FindInList(StatusList, what, true);
        // An unknown string is logged, and then the first StatusList entry is used instead.
        if (ix_what < 0) {
            Logger.LogError(invalid_status_string_text + what + "\"");
            ix_what = 0;
        }
        what = StatusList[ix_what];

        // Both counts include daemon modules. num_inputs leaves out modules already moved to the
        // done list.
        int num_inputs = input_modules.size();
        int num_modules = proc_modules.size();

        if ((what == Status_all) || (what == Status_mps)) {

            String message;

            if (active) {
                message = active_text;
            }
            else {
                message = inactive_text;
            }

            // Zero counts are left out of the summary. For example: "MPS System is active, input
            // modules: 2".
            if (num_inputs > 0) {
                message = message + input_modules_text + num_inputs;
            }

            if (num_modules > 0) {
                message = message + processing_modules_text + num_modules;
            }

            Logger.LogSignificant(message);
        }

        if (what == Status_input) {
            for (int i = 0; i < num_inputs; ++i) {
                MPSInputModule im = (MPSInputModule) input_modules.get(i);
                Logger.LogSignificant(im.status());
            }
        }

        if ((what == Status_all) || (what == Status_tree)) {
            dump_process_tree();
        }
    }

    ////// instance private methods

    /**
     * Instantiates the module tree from the (unordered) map of module names to
     * XML descriptors. Error-free, enabled modules are sorted into input and
     * service lists; services are instantiated first, then the input modules
     * with their processing trees. Logs a warning for each input or processing
     * module that is not in the final system.
     *
     * @param modules
     *            the map of module names to XML descriptors for the MPS.
     * @see #instantiateServices
     * @see #instantiateModules
     */
    protected synchronized void instantiate(Map modules) {

        Set setIn = modules.entrySet();
        Iterator iter = setIn.iterator();
        Vector services = new Vector();
        Vector inputs = new Vector();

        while (iter.hasNext()) {

            Map.Entry entry = (Map.Entry) iter.next();
            String key = (String) entry.getKey();
            MPSXMLModule module = (MPSXMLModule) entry.getValue();

            // Every descriptor is logged before filtering, so modules that are skipped for errors
            // or because they are disabled still appear in the log.
            module.log(key);

            // Only error-free, enabled input and service descriptors are collected. Processing
            // modules are never collected here; they are built through get_node from input
            // children.
            if (module.get_errorCount() > 0) {
                continue;
            }

            if (!module.isEnabled()) {
                continue;
            }

            int modType = module.moduleType();

            if (modType == MPSXMLModule.INPUT_MODULE_TYPE) {
                inputs.add(module);
            }
            else if (modType == MPSXMLModule.SERVICE_MODULE_TYPE) {
                // instantiateServices casts refCon to ServiceRef, so every service on the list
                // must get one here.
                module.refCon = new ServiceRef(key);
                services.add(module);
            }
        }

        // Services are instantiated before any input or processing module is constructed.
        instantiateServices(services);
        instantiateModules(inputs);

        // The check walks every descriptor, including skipped ones, so disabled or erroneous
        // inputs and processing modules are also reported as missing. Services are not checked.
        iter = setIn.iterator();

        while (iter.hasNext()) {

            Map.Entry entry = (Map.Entry) iter.next();
            String key = (String) entry.getKey();
            MPSXMLModule module = (MPSXMLModule) entry.getValue();
            int modType = module.moduleType();

            if (modType == MPSXMLModule.INPUT_MODULE_TYPE) {

                if (find_input_module(key) == null) {
                    Logger.LogWarning(input_not_in_final_text + key);
                }

            }
            else if (modType == MPSXMLModule.PROCESSING_MODULE_TYPE) {

                if (find_processing_module(key) == null) {
                    Logger.LogWarning(proc_not_in_final_text + key);
                }
            }
        }
    }

    /**
     * Finds first occurrence of a input module instance matching the given name,
     * and returns it. Searches only the active (non-done) queue, as per the
     * two-argument form of this method.
     *
     * @param module_name
     *            the name of the input module to search for.
     * @return the first input module instance in the active queue whose name
     *         matches the string, <code>null</code> if there is none.
     * @see #find_input_module(String, boolean)
     */
    public MPSInputModule find_input_module(String module_name) {
        return find_input_module(module_name, false);
    }

    /**
     * Finds first occurrence of an input module instance matching the given
     * name, and returns it. Searches the active (present) queue first, followed
     * by the done queue if the also_done parameter is specified. Synchronized
     * access.
     *
     * @param module_name
     *            the name of the input module to search for.
     * @param also_done
     *            if <code>true</code>, then search both the active and done
     *            queues; otherwise, search only the active queue.
     * @return the first input module instance in search path whose name matches
     *         the string, <code>null</code> if there is none.
     * @see #find_input_module(String)
     */
    synchronized public MPSInputModule find_input_module(String module_name, boolean also_done) {

        // module_name must not be null. Active modules are searched before done ones, and for
        // duplicate names the one added first wins.
        Iterator iter = input_modules.iterator();

        while (iter.hasNext()) {
            MPSInputModule im = (MPSInputModule) iter.next();
            if (module_name.equals(im.getName())) {
                return im;
            }
        }

        if (also_done) {

            iter = input_modules_done.iterator();

            while (iter.hasNext()) {
                MPSInputModule im = (MPSInputModule) iter.next();
                if (module_name.equals(im.getName())) {
                    return im;
                }
            }
        }

        return null;
    }

    /**
     * Finds first occurrence of a processing module instance matching the given
     * name, and returns it. Synchronized access.
     *
     * @param module_name
     *            the name of the processing module to search for.
     * @return the first processing module instance whose name matches the
     *         string, <code>null</code> if there is none.
     */
    synchronized public MPSDispatchNode find_processing_module(String module_name) {
        // There is one node per name. TreeMap.get throws NullPointerException for a null name.
        return (MPSDispatchNode) proc_modules.get(module_name);
    }

    /**
     * Prints out an indented display of the processing tree to all status.*
     * logfile(s) at level 4. Synchronized access.
     */
    synchronized public void dump_process_tree() {
        dump_process_tree(LOG_SIGNIFICANT);
    }

    /**
     * Prints out an indented display of the processing tree at the specified
     * log level. Synchronized access.
     *
     * @param log_level
     *            the log level at which to send output.
     */
    synchronized public void dump_process_tree(int log_level) {

        int num = input_modules.size();
        Iterator iter2;

        for (int i = 0; i < num; ++i) {

            MPSInputModule im = (MPSInputModule) input_modules.get(i);
            Logger.LogIt(log_level, dump_tree_input_module_text + im.status());

            iter2 = im.getDispatchers();

            while (iter2.hasNext()) {

                MPSDispatcher d = (MPSDispatcher) iter2.next();

                Logger.LogIt(log_level, dump_tree_proc_module_kid_text + d);
            }
        }

        // The done list is walked backwards, so the most recently stopped module is logged first.
        for (int i = input_modules_done.size(); i > 0; --i) {

            MPSInputModule im = (MPSInputModule) input_modules_done.get(i - 1);
            Logger.LogIt(log_level, dump_tree_input_module_text + im.status());

            iter2 = im.getDispatchers();

            while (iter2.hasNext()) {

                MPSDispatcher d = (MPSDispatcher) iter2.next();

                Logger.LogIt(log_level, dump_tree_proc_module_kid_text + d);
            }
        }

        // proc_modules is a TreeMap, so processing modules are listed in name order.
        Collection nodes = proc_modules.values();
        Iterator iter = nodes.iterator();

        while (iter.hasNext()) {

            MPSDispatchNode node = (MPSDispatchNode) iter.next();

            Logger.LogIt(log_level, dump_tree_proc_module_text + node.status());

            node.log_status(log_level, "  ");

            Object[] kids = node.getChildren();

            for (int i = 0; i < kids.length; ++i) {

                MPSDispatchNode dn = (MPSDispatchNode) kids[i];

                Logger.LogIt(log_level, dump_tree_proc_module_kid_text + dn);
            }
        }
    }

    /**
     * Instantiates, as service proxies, all services on the (unordered) list
     * whose descriptors have no parents, repeating passes until all are done.
     * Stops with a warning when a pass instantiates nothing, which protects
     * against infinite recursion.
     *
     * @param services
     *            the (unordered) list of service XML descriptor objects to
     *            instantiate.
     */
    protected synchronized void instantiateServices(Vector services) {

        int numServices = services.size();

        // numServices counts services not yet processed. The services vector never shrinks, and
        // fProcess marks the entries already done.
        while (numServices > 0) {

            int oldNumServices = numServices;

            for (int i = 0; i < services.size(); ++i) {

                MPSXMLModule module = (MPSXMLModule) services.get(i);
                ServiceRef sRef = (ServiceRef) module.refCon;
                Vector parents = module.get_parents();

                // A service is taken only once its descriptor has no parents. Each pass handles
                // every service that qualifies at that moment, so the loop ends after at most one
                // pass per service plus one.
                if (sRef.fProcess && (parents.size() == 0)) {

                    MPSServiceProxy serviceMod = new MPSServiceProxy(module.get_constructor(), module.get_node(),
                            module.get_nameStr());

                    // Bad services are still marked processed and counted, and they are never
                    // retried.
                    if (serviceMod.isGood()) {
                        Logger.LogInformative(good_service_text + sRef.key + "\"");
                    }
                    else {
                        Logger.LogWarning(bad_service_text + sRef.key + "\"");
                        module.log(sRef.key, LOG_RESOURCE);
                    }

                    module.removeChildren();

                    sRef.fProcess = false;
                    numServices--;
                }
            }

            if (oldNumServices == numServices) {
                // No progress: the remaining services are left uninstantiated.
                Logger.LogWarning(recurse_prevented_text);
                break;
            }
        }
    }

    /**
     * Instantiates all input modules on the list, and each module's full
     * processing tree, as appropriate. Sets the MPS active if any non-daemon
     * input module was instantiated.
     *
     * @param inputs
     *            the (unordered) list of XML input class record objects to
     *            instantiate.
     */
    protected synchronized void instantiateModules(Vector inputs) {

        int num_inputs = inputs.size();

        for (int i = 0; i < num_inputs; ++i) {

            MPSXMLModule module = (MPSXMLModule) inputs.get(i);
            String module_name = module.get_nameStr();

            MPSInputProxy input_proxy = new MPSInputProxy(module.get_constructor(), module.get_node());
            MPSInputModule new_module = (MPSInputModule) input_proxy.getModule();

            // An input is kept only when the proxy produced a module and reports good. A failure
            // logs the descriptor at level 2 and the proxy's last exception, if there is one.
            if ((new_module != null) && (input_proxy.isGood())) {

                // The descriptor name is what find_input_module matches against.
                new_module.setName(module_name);
                input_modules.add(new_module);

                Vector children = module.get_children();
                int num_children = children.size();

                for (int ii = 0; ii < num_children; ++ii) {
                    MPSXMLModule child = (MPSXMLModule) children.get(ii);
                    // Children dropped by the policy come back as null and are left out. A child
                    // shared by several inputs is a single node with one parent per input.
                    MPSDispatchNode node = get_node(child);
                    if (node != null) {
                        node.addParent(new_module);
                        new_module.addDispatcher(node);
                    }
                }
            }
            else {
                Logger.LogWarning(instantiate_failed_text + module_name);
                module.log(module_name, LOG_RESOURCE);
                Exception pe = input_proxy.lastException();
                if (pe != null) {
                    Logger.LogWarning(pe);
                }
            }
        }

        // This is the only place active becomes true. A system whose only
        // inputs are daemons stays inactive, and run returns at once.
        if (input_count() > 0) {
            active = true;
        }
        else {
            Logger.LogError(no_instances_text);
        }
    }

    /**
     * Gets the MPSDispatchNode for the module; creates one, with its children,
     * and returns it if necessary.
     *
     * @param module
     *            the XML record describing the module for which a MPSDispatchNode
     *            instance is desired.
     * @return the existing or newly-minted MPSDispatchNode corresponding to the
     *         module; <code>null</code> if the module has errors and the policy
     *         is not "errorPassThrough", or if the module is disabled and the
     *         policy is "terminal".
     */
    protected synchronized MPSDispatchNode get_node(MPSXMLModule module) {

        MPSDispatchNode retVal = null;

        String name = module.get_nameStr();
        int errorCount = module.get_errorCount();
        boolean enable = module.isEnabled();

        // Under errorPassThrough, a module with errors is treated like a disabled one. It still
        // gets a node and children but is never instantiated.
        if (errorCount > 0) {

            if (module_policy != PMP_errorPassThrough) {
                return null;
            }

            enable = false;
        }

        if ((!enable) && (module_policy == PMP_terminal)) {
            return null;
        }

        // Nodes are looked up by name, so a module listed under several parents becomes one shared
        // node, and its subtree is built only once.
        retVal = find_processing_module(name);

        if (retVal == null) {

            retVal = new MPSDispatchNode(name);
            // The node goes into the map before its children are built. If the tree loops back to
            // this name, the recursive call finds this node and stops. Example: with A -> B -> A,
            // get_node(A) stores A, builds B, and B's child A is found in the map, so
            // B.addChild(A) runs instead of recursing again.
            proc_modules.put(name, retVal);

            // A disabled module that survives the policy check keeps a node in the tree and in
            // proc_modules, but no module instance is created for it.
            if (enable) {
                retVal.instantiate(module.get_class(), module.get_constructor(), module.get_node());
            }

            Vector children = module.get_children();
            int num_children = children.size();

            for (int ii = 0; ii < num_children; ++ii) {
                MPSXMLModule child = (MPSXMLModule) children.get(ii);
                MPSDispatchNode node = get_node(child);
                if (node != null) {
                    retVal.addChild(node);
                }
            }
        }

        return retVal;
    }

    /**
     * Applies the specified action to all input modules.
     *
     * @param action
     *            the action to apply, one of: "begin", "terminate" or
     *            "suspend".
     */
    protected synchronized void changeInputState(String action) {

        int num = input_modules.size();

        for (int i = 0; i < num; ++i) {

            MPSInputModule module = (MPSInputModule) input_modules.get(i);

            // Only modules in the active list are affected, and an unrecognised action does
            // nothing.
            if (action == CIS_begin) {
                module.begin();
            }
            else if (action == CIS_terminate) {
                module.terminate();
            }
            else if (action == CIS_suspend) {
                module.suspend();
            }
        }
    }

    /**
     * Sets the signal file name for removal when the MPS shuts down.
     *
     * @see #remove_sigfile
     */
    public void set_sigfile(String path) {
        sig_file = path;
    }

    /**
     * Removes signal file from the filesystem, if one has been set.
     *
     * @see #set_sigfile
     * @see #RemoveFile
     */
    public void remove_sigfile() {
        if (sig_file != null) {
            RemoveFile(sig_file);
        }
    }

    ////// static methods

    /**
     * Removes the file at the given path specification from the filesystem.
     * Logs any throwables caught to Logger module as informative.
     *
     * @param path
     *            the path to the file to remove.
     */
    public static void RemoveFile(String path) {
        try {

            File f = new File(path);
            // The result of delete is ignored, so a file that cannot be removed is skipped
            // silently. Only exceptions are logged.
            if (f.exists()) {
                f.delete();
            }

        }
        catch (Throwable t) {
            Logger.LogInformative(t);
        }
    }

    /**
     * Locates instance of the specifically named MPS instance; if the given name
     * is <code>null</code> then the most recently-instantiated MPS instance is
     * returned. Access is synchronized on the system map.
     *
     * @param name
     *            the name of the specific MPS instance desired, or
     *            <code>null</code> for the most recently-instantiated MPS
     *            instance.
     * @return the MPS instance as specified, <code>null</code> if there is not
     *         match (or if <code>null</code> was specified and there is no
     *         MPS instances have been created.
     */
    public static MessageProcessingSystem GetSystemByName(String name) {
        MessageProcessingSystem ret_val = null;
        synchronized (SystemMap) {
            if (name == null) {
                ret_val = LastSystem;
            }
            else {
                ret_val = (MessageProcessingSystem) SystemMap.get(name);
            }
        }
        return ret_val;
    }

    /**
     * Creates an instance of MPS by parsing the XML specification.
     *
     * @param xml_file
     *            the XML file name, used in log messages and as the default
     *            system name.
     * @param cmd_args
     *            the command line arguments (will be passed to XML parser).
     * @param xml_args
     *            the symbol definitions passed on the command line (do not
     *            qualify values).
     * @param mod_policy
     *            processing module disable handling policy. One of
     *            {@link MPSConstants#PMPList}.
     * @return the MPS run closure instance created, <code>null</code> on
     *         failure.
     */
    public static MessageProcessingSystem CreateMPSRunable(String xml_file, Properties cmd_args, Properties xml_args,
            String mod_policy) {

        MessageProcessingSystem mps = null;

        try {

            Logger.LogInformative(parsing_file_text + xml_file);

            MPSXMLPreprocessor xml_parser = new MPSXMLPreprocessor();

            if (xml_parser.parse(cmd_args, xml_args)) {

                Map modules = xml_parser.getModules();

                String name = xml_parser.getValue(SystemNameSymbol);
                // xml_file is used here only as the fallback name. The parser gets only the two
                // argument maps, and when called from Main, cmd_args holds the xml entry.
                if (name == null)
                    name = xml_file;

                // A constructed system is returned even when it is inactive. Callers then find run
                // logging no_run_text.
                if (modules != null) {
                    mps = new MessageProcessingSystem(name, modules, mod_policy, xml_parser);
                }
            }

            if (mps == null) {
                Logger.LogError(parse_fail_text + xml_file);
            }

        }
        catch (Throwable t) {

            Logger.LogError(t);
            mps = null;
        }

        return mps;
    }

    ////// option parsing helpers

    /**
     * Parses a true/false string, coming from the command line, via
     * Utilities.parseBoolean. On error, logs the error and returns the value
     * specified. A static method, so no synchronization is performed.
     *
     * @param string
     *            the string to parse. In general, a value obtained on the
     *            command line.
     * @param on_error
     *            the value to be returned in the event that the string could
     *            not be successfully parsed.
     * @return The true/false value represented by the string, otherwise, the
     *         passed <code>on_error</code> value if parse fails.
     * @see Utilities#parseBoolean
     */
    public static boolean IsTrue(String string, boolean on_error) {

        boolean ret_val = on_error;

        try {
            // Any failure in parseBoolean is logged and returns on_error.
            ret_val = Utilities.parseBoolean(string);
        }
        catch (Throwable t) {
            Logger.LogError(t);
            ret_val = on_error;
        }

        return ret_val;
    }
   
    /**
     * Finds the first occurrence in the list of the specified string and
     * returns it. Returns <code>on_error</code> string if not on list. A
     * static method, so no synchronization is performed.
     *
     * @param string
     *            the string to look for in the list.
     * @param list
     *            the array of possible matches.
     * @param on_error
     *            the value to be returned in the event that the string was not
     *            on the list.
     * @return the first occurrence in the list of the specified value.
     */
    public static String ListMatch(String string, String[] list, String on_error) {

        for (int i = 0; i < list.length; ++i) {

            // string must not be null. The match is exact and case-sensitive, and the list's own
            // element is returned.
            if (string.equals(list[i])) {
                return list[i];
            }
        }

        Logger.LogError("Unrecognized string \"" + string + "\" from list: " + Utilities.ListToString(list));
        return on_error;
    }

    /**
     * Static utility method to print out usage and the command-line options to
     * the given print stream. A static method, so no synchronization is
     * performed.
     */
    public static void PrintUsage(PrintStream to, String command, String command_opts) {

        to.println(" ");
        to.println("Usage:");
        to.println("  " + command + " { <MPS-option> }");
        to.println(" ");
        to.println("where <MPS-option> is one of:");

        for (int i = 0; i < SwitchList.length; ++i) {
            // Entries without a description, such as command, are left out of the usage text.
            if (SwitchList[i].description != null) {
                to.println(" ");
                to.println("  " + command_opts + SwitchList[i]);
                to.println(SwitchList[i].description);
            }
        }

        to.println(" ");
        to.println("  -D<sym>=<value>");
        to.println("    Defines a value for the specified symbol for");
        to.println("    substitution in the XML configuration file.  Also");
        to.println("    adds the entries to the saved-XML-properties file,");
        to.println("    if one is specified.");
        to.println(" ");
        to.println("  -R<sym>");
        to.println("    Reverts (removes) a value for the specified symbol");
        to.println("    for substitution from the saved-XML-properties file.");
        to.println("    If symbol removal is successful, the file is updated.");
    }

    /**
     * Static utility method to get a default value for the command argument
     * string. A static method, so no synchronization is performed.
     */
    public static String GetDefaultCommand() {

        return ("java { <jvm-options> } " + MessageProcessingSystem.class.getName());
    }

    ////// static data

    public static final int PollingInterval = 5000;

    public static final String version_string = "$Id: MessageProcessingSystem.java,v 1.53 2007/03/29 22:54:45 devuser Exp $";

    public static final SwitchEntry[] SwitchList = {

    new SwitchEntry(Error_switch, "    Error diagnostic output file."),

            new SwitchEntry(ErrorClassLevel_switch, "    Error diagnostic level for a given source class."),

            new SwitchEntry(ErrorDateFmt_switch, "    Error diagnostic output date format."),

            new SwitchEntry(ErrorLevel_switch, "    Error diagnostic level."),

            new SwitchEntry(ErrorPackageLevel_switch, "    Error diagnostic level for a given source package."),

            new SwitchEntry(ErrorThread_switch, "    Error diagnostic include thread-name setting."),

            new SwitchEntry(ErrorTrace_switch, "    Error diagnostic traceback-levels."),

            new SwitchEntry(GUI_switch, "    Activates MPS run-time GUI."),

            new SwitchEntry(GUIConfig_switch, "    GUI configuration properties file."),

            new SwitchEntry(HealthMonitor_switch, "    Activates health monitor thread: arguments passed to constructor."),

            new SwitchEntry(ProcModPolicy_switch, "    Disabled pass-through: controls whether or not a disabled module "
                    + NL + "    (with no other errors) becomes a pass-through module."),

            new SwitchEntry(SigSrcFile_switch, "    Signal source from named file."),

            new SwitchEntry(SigSrcHost_switch, "    The host to use for subsequent signal source from socket or listen port."),

            new SwitchEntry(SigSrcSocket_switch, "    Signal source from socket connect to port."),

            new SwitchEntry(SigSrcListen_switch, "    Signal source from socket on listen port."),

            new SwitchEntry(ThreadLogger_switch, "    Activates thread-logger."),

            new SwitchEntry(XML_switch, "    XML Processing specification (initialization) file: specifies " + NL
                    + "    the XML file which contains the MPS processing specification." + NL
                    + "    This file contains module defintions and processing flow trees."),

            new SwitchEntry(XML_props_switch, "    XML properties files (may be repeated) that supply symbol" + NL
                    + "    definitions for substitutions in the XML file.  Symbol" + NL
                    + "    definitions that come from these files will not be written" + NL
                    + "    to the save-file, if one is specified.  Symbol definitions" + NL
                    + "    from files that appear later in the command-line sequence" + NL
                    + "    will override (take precedence over) those that appear earlier."),

            new SwitchEntry(XML_props_save_switch, "    XML user-defined properties file saves previous command-line" + NL
                    + "    or other symbol definitions (e.g., via user input).  Command-" + NL
                    + "    line definitions take precedence over entries in this file" + NL
                    + "    and the resulting updates will be written back out if there" + NL
                    + "    are any changes."),

            new SwitchEntry(Help_switch, false, "    Displays usage and quits."),

            new SwitchEntry(Command_switch)
    };

    ////// inner classes

    private class ServiceRef {

        String key;
        boolean fProcess;

        ServiceRef(final String key) {
            this.key = key;
            // fProcess stays true until instantiateServices has handled this service.
            fProcess = true;
        }
    }

    private static class ShutdownThread extends Thread {

        ////// constructor

        private ShutdownThread(MessageProcessingSystem owner) {
            this.owner = owner;
        }

        ////// Thread method

        public void run() {
            // yield is only a hint, giving other threads a chance to run before shutdown takes the
            // lock.
            yield();
            owner.shutdown();
        }

        ////// instance vars

        private final MessageProcessingSystem owner;
    }

    private static class ExitThread extends TimeDelayExit {

        ////// constructor

        ExitThread(MessageProcessingSystem owner, long delay) {
            super(delay, 5, true);
            this.owner = owner;
        }

        ////// TimeDelayExit method

        public void exit() {
            // The signal file is removed before the delayed exit runs.
            owner.remove_sigfile();
            super.exit();
        }

        ////// instance varss

        private final MessageProcessingSystem owner;
    }

    public static class SwitchEntry {

        ////// constructor vars

        String key;
        boolean hasValue;
        String description;

        ////// constructor

        public SwitchEntry(String key) {
            this(key, true, null);
        }

        public SwitchEntry(String key, String description) {
            this(key, true, description);
        }

        public SwitchEntry(String key, boolean hasValue, String description) {
            this.key = key;
            this.hasValue = hasValue;
            this.description = description;
        }

        ////// instance methods

        public boolean match(String key, String value) {

            boolean retVal = this.key.equals(key);

            if (retVal && hasValue) {
                retVal = value != TrueString;
            }

            return retVal;
        }

        public String toString() {

            String retVal = key;

            if (hasValue) {
                retVal = retVal + "=<value>";
            }

            return retVal;
        }
    }

    public static class Main extends Logger {

        ////// options

        Properties cmd_args = new Properties();
        String command = MessageProcessingSystem.GetDefaultCommand();
        /**
         * This prefix appears in the usage text, and the command switch changes it to "+".
         */
        String command_opts = "(-|+)";
        boolean do_gui = false;
        String gui_config = null;
        String health_init = null; // Health monitor option;
        String mod_policy = PMP_default;
        String sig_file = null;
        String sig_host = null;
        long threadLogIval = 0L;
        UserQuery uq = null;
        Properties xml_args = new Properties();
        String xml_file = null;
        Properties xml_props = null;
        String xml_save = null;
        boolean xml_save_need = false;
        Vector xml_save_remove = null;

        public Main() {
            // Because the default goes through set_param, cmd_args always holds an xml entry. A
            // later xml argument overrides it.
            set_param(XML_switch, "MPS.xml"); // default for MPS
        }

        public boolean set_param(String string) {

            int len = string.length();

            // Arguments shorter than two characters, or not starting with '+' or '-', are
            // rejected.
            if (len < 2) {
                return false;
            }

            char first = string.charAt(0);

            if ((first != '+') && (first != '-')) {
                return false;
            }

            String param = string.substring(1);
            String value = TrueString;

            // ixeq is moved past the '=', so an empty value keeps "true". Example: "-foo=" gives
            // param "foo" and value "true", while "-Dfoo=bar" gives param "Dfoo" and value "bar".
            int ixeq = string.indexOf("=");
            if (ixeq > 0) {
                param = string.substring(1, ixeq++);
                if (ixeq < len) {
                    value = string.substring(ixeq);
                }
            }

            // Only '-' starts a symbol definition. "+Dx" is looked up in the switch list instead.
            if ((first == '-') && (param.charAt(0) == 'D')) {
                xml_args.setProperty(param.substring(1), value);
                xml_save_need = true;
                return true;
            }

            // A removal must have no '=' at all, so "-Rx=y" is looked up in the switch list
            // instead.
            if ((first == '-') && (param.charAt(0) == 'R') && (ixeq < 0)) {

                if (xml_save_remove == null) {
                    xml_save_remove = new Vector();
                }

                xml_save_remove.add(param.substring(1));
                return true;
            }

            for (int i = 0; i < SwitchList.length; ++i) {
                if (SwitchList[i].match(param, value)) {
                    set_param(SwitchList[i].key, value);
                    return true;
                }
            }

            return false;
        }

        public void set_param(String param, String value) {

            // A null value is recorded as "true". Every parameter is stored in cmd_args before it
            // is acted on.
            if (value == null) {
                cmd_args.setProperty(param, TrueString);
            }
            else {
                cmd_args.setProperty(param, value);
            }
            if (param == XML_switch) {

                xml_file = value;

            }
            else if (param == XML_props_switch) {

                Properties new_props = PropUtils.GetProperties(value);

                if (xml_props == null) {
                    xml_props = new_props;
                }
                else {
                    xml_props = PropUtils.MergeProperties(new_props, xml_props);
                }
            }
            else if (param == XML_props_save_switch) {

                xml_save = value;

            }
            else if (param == ProcModPolicy_switch) {

                // An unrecognised policy is logged by ListMatch, and the previous policy is kept.
                mod_policy = MessageProcessingSystem.ListMatch(value, PMPList, mod_policy);

            }
            else if (param == Error_switch) {

                LogSetFile(value);

            }
            else if (param == ErrorClassLevel_switch) {

                LogSetClassLevels(value);

            }
            else if (param == ErrorLevel_switch) {

                LogSetLevel(value);

            }
            else if (param == ErrorPackageLevel_switch) {

                LogSetPackageLevels(value);

            }
            else if (param == ErrorThread_switch) {

                LogSetThreadName(MessageProcessingSystem.IsTrue(value, false));

            }
            else if (param == ErrorTrace_switch) {

                // A non-numeric value throws NumberFormatException out of set_param. The same
                // holds for sigSocket, sigListen and threadLogger.
                LogSetTrace(Integer.parseInt(value));

            }
            else if (param == ErrorDateFmt_switch) {

                LogSetDateFormat(value);

            }
            else if (param == GUI_switch) {

                do_gui = MessageProcessingSystem.IsTrue(value, false);

            }
            else if (param == GUIConfig_switch) {

                gui_config = value;

            }
            else if (param == HealthMonitor_switch) {

                health_init = value;

            }
            else if (param == SigSrcFile_switch) {

                sig_file = value;
                // The file source is added at argument parsing, before any MPS exists.
                Signaler.AddFileSource(value);

            }
            else if (param == SigSrcHost_switch) {

                // sigSocket and sigListen read sig_host when they are parsed, so sigHost must come
                // earlier on the command line.
                sig_host = value;

            }
            else if (param == SigSrcSocket_switch) {

                Signaler.AddSocketSource(Integer.parseInt(value), sig_host);

            }
            else if (param == SigSrcListen_switch) {

                Signaler.AddListenSource(Integer.parseInt(value), sig_host);

            }
            else if (param == ThreadLogger_switch) {

                threadLogIval = Long.parseLong(value);

            }
            else if (param == Command_switch) {

                // command must come before help for the new name to appear in the usage output.
                command = value;
                command_opts = "+";

            }
            else if (param == Help_switch) {

                // help exits during parsing, so arguments after it are never processed.
                MessageProcessingSystem.PrintUsage(System.err, command, command_opts);
                System.err.println(" ");

                LogSystemInfo();

                exit(0);

            }
            else {
                String msg = "ParseArg error: +" + param;
                if (value != null) {
                    msg += value;
                }
                Logger.LogError(msg);
            }
        }

        public void run() {

            MPSGUI gui = null;

            // Removals apply only when a save file is given. A removed key marks the save file for
            // rewriting.
            if (xml_save != null) {

                PropUtils.MergeProperties(xml_args, xml_save);

                if (xml_save_remove != null) {

                    Iterator iter = xml_save_remove.iterator();

                    while (iter.hasNext()) {

                        Object key = iter.next();
                        Object val = xml_args.remove(key);

                        if (val != null) {
                            xml_save_need = true;
                        }
                        else {
                            logWarning("Key not found in properties: " + key);
                        }
                    }

                }
            }

            if (do_gui) {

                Custom.SetAppName("MPS");

                if (gui_config == null) {
                    gui_config = "MPSGUI.config";
                }

                Custom.SetConfiguration(gui_config);

                gui = new MPSGUI(new File(xml_file), cmd_args, xml_args);

                File f = gui.waitForLoad();

                // The file picked in the GUI replaces both xml_file and the xml entry in cmd_args.
                set_param(XML_switch, f.getPath());
            }

            if (xml_props != null) {
                if (PropUtils.GetRequired(xml_args, xml_props, uq)) {
                    xml_save_need = true;
                }
            }

            // The save file is written before xml_props is merged in, so symbols from xmlProps
            // files never reach it.
            if ((xml_save != null) && (xml_save_need)) {
                PropUtils.StoreProperties(xml_args, xml_save, command);
            }

            if (xml_props != null) {
                PropUtils.MergeProperties(xml_args, xml_props);
            }

            MessageProcessingSystem mps = MessageProcessingSystem.CreateMPSRunable(xml_file, cmd_args, xml_args,
                    mod_policy);

            if (mps != null) {

                try {

                    if (gui != null) {
                        gui.waitForRun();
                    }

                    // The XML Health_Monitor value is placed in front of the command-line option,
                    // separated by a space.
                    String xml_hm = mps.get_symbol(SystemHealthSymbol);

                    if (xml_hm != null) {
                        if (health_init != null) {
                            health_init = xml_hm + " " + health_init;
                        }
                        else {
                            health_init = xml_hm;
                        }
                    }

                    if (health_init != null) {
                        new MPSHealthMonitor(health_init);
                    }

                    if (sig_file != null) {
                        // This is set after construction, so the signal file is removed at the end
                        // of run.
                        mps.set_sigfile(sig_file);
                    }

                    if (threadLogIval > 0L) {
                        new ThreadLogger(threadLogIval);
                    }

                    mps.run();

                    LogSystemInfo(LOG_INFORMATIVE);

                }
                catch (Throwable t) {

                    logError(t);
                    // Exit codes: 0 after help, 1 for bad arguments, 2 when context.run throws, 3
                    // when the MPS run throws, and 4 when no system was created.
                    exit(3);
                }
            }
            else {
                logError(no_runnable_text);
                exit(4);
            }
        }

        public void exit(int exit_code) {

            // The signal file is removed before the JVM exits, whatever the exit code.
            if (sig_file != null) {
                RemoveFile(sig_file);
            }

            System.exit(exit_code);
        }
    }

    public static void main(final String argv[]) {

        Main context = new Main();
        boolean failed = false;

        // All arguments are parsed before failing, so every bad one gets logged.
        for (int i = 0; i < argv.length; ++i) {
            if (!context.set_param(argv[i])) {
                Logger.LogError("Unknown/invalid argument: " + argv[i]);
                failed = true;
            }
        }

        if (failed) {
            context.exit(1);
        }

        try {
            context.run();
        }
        catch (Throwable t) {
            Logger.LogError(t);
            context.exit(2);
        }
    }

    private static class ThreadLogger extends LoggerThread {

        private long interval;
        private int level;
        private long calls;

        public ThreadLogger(long interval) {
            this(interval, LOG_SIGNIFICANT);
        }

        public ThreadLogger(long interval, int level) {

            super("ThreadLogger");

            this.interval = interval;
            this.level = level;
            calls = 0L;

            // As a daemon this thread does not keep the JVM alive. Its loop never ends otherwise.
            setDaemon(true);
            setPriority(Thread.MIN_PRIORITY);

            start();
        }

        public void run() {

            while (true) {
                Utilities.WaitFor(interval);
                // calls counts wake-ups and is reported through thread_status.
                ++calls;
                Logger.LogThreads(level, "ThreadLogger: ");
                Logger.LogMemoryInfo(level, "ThreadLogger: ");
            }
        }

        public String thread_status() {
            return ",calls=" + calls + super.thread_status();
        }
    }
}
