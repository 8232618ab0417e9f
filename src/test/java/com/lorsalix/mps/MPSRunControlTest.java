/*
 * Tests run control of MessageProcessingSystem in two ways: child JVMs started by start() with
 * command-line switches, and in-process systems built with CreateMPSRunable or Main. Child runs
 * are driven through a signal file and a listening or connecting socket; waitFor polls their
 * combined output in a log file for expected text, and the socket tests kill the child in finally.
 * In-process tests send status and info signals through handleSignal, and logOf captures what they
 * log by pointing the global Logger at a temporary file. symbol_subs and the XML preprocessor tool
 * are checked on fixed inputs.
 */
package com.lorsalix.mps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorsalix.util.Logger;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Controlling a run: signals, status and info, the health monitor, the logging switches, symbol
 * files and the XML preprocessor tool.
 */
public class MPSRunControlTest {

    /**
     * JUnit gives each test its own directory, so files written in one test never collide with
     * another's.
     */
    @TempDir
    File dir;

    /**
     * A job reading a live file (its input never ends) into the file out.txt. A shutdown does not
     * force an exit unless System_ExitDelayTime is given.
     */
    private String liveJob(String extraDeclare, String extraModule, String extraFlow) throws Exception {
        // Two input lines; the job copies them into out.txt, which tests compare line for line.
        write("in.txt", "alpha\nbeta\n");
        // The extra declare follows the fixed one, the extra module follows out, and the extra
        // flow element follows out's; any of them may be empty. Returns the job file path.
        return write("job.xml", "<MPS-Job><declare System_ExitDelayTime=\"0\"/>" + extraDeclare + "<Modules>\n"
                + "<Input-Module name=\"in\" class=\"com.lorsalix.mps.MPSInputModuleFile\">"
                + "<Input_File>" + new File(dir, "in.txt") + "</Input_File><Live_File>true</Live_File></Input-Module>\n"
                + "<Processing-Module name=\"out\" class=\"com.lorsalix.mps.util.MPSRolloverLog\" Log_File=\""
                + new File(dir, "out.txt") + "\"/>\n" + extraModule + "</Modules>\n"
                + "<Flow><out inputs=\"in\"/>" + extraFlow + "</Flow></MPS-Job>\n");
    }

    @Test
    public void signalsStatusInfoHealthAndLoggingSwitches() throws Exception {
        // Adds a second module named bad whose Log_File lies in a directory that does not exist,
        // so opening it fails and the run logs a FileNotFoundException.
        String job = liveJob("<declare Health_Monitor=\"interval=300\"/>",
                "<Processing-Module name=\"bad\" class=\"com.lorsalix.mps.util.MPSRolloverLog\" Log_File=\""
                        + new File(dir, "no/such/dir/x") + "\"/>\n", "<bad inputs=\"in\"/>");
        File sig = new File(write("sig.txt", ""));
        File log = new File(dir, "log.txt");
        // The child listens on this port through -sigListen; in the next test the child connects
        // out through -sigSocket instead.
        int port = freePort();
        // The health spec prints in's dispatched count labelled got and out's received count, so
        // the text got=2 out:received=2 means both lines went through.
        Process p = start(null, "-xml=" + job, "-sigFile=" + sig, "-sigHost=127.0.0.1", "-sigListen=" + port,
                "-healthMonitor=out=[MPSModule(module=in field=dispatched label=got)"
                        + " MPSModule(module=out field=received)]",
                "-err=" + log, "-errLevel=informative", "-errThread=true", "-errDateFmt=HH:mm:ss", "-errTrace=1",
                "-threadLogger=300", "-errClassLevel=MessageProcessingSystem=warning",
                "-errPackageLevel=com.lorsalix.mps.util=error");
        try {
            // Signals are sent only after both lines have passed, so the status and info output
            // reflects a settled run.
            waitFor(log, "got=2 out:received=2");
            // Four signal-file lines: status with an unknown word, status input, an info query
            // using $Mod[in] (this job sets no Mod, so the default in is used), and an info query
            // with an unclosed parenthesis.
            Files.write(sig.toPath(), Arrays.asList("status bogus mps", "status input",
                    "info out=MPSModule(module=$Mod[in] field=state label=st)", "info out=[MPSModule(module=in"),
                    StandardCharsets.UTF_8);
            // The bad query is the last line written, so its error shows that the whole file was
            // handled.
            waitFor(log, "Invalid info string: \"out=[MPSModule(module=in\"");
            // Connects to the child's listening port and sends shutdown; the run must then end
            // within 20 s.
            Socket c = new Socket(InetAddress.getLoopbackAddress(), port);
            OutputStream os = c.getOutputStream();
            os.write("shutdown\n".getBytes(StandardCharsets.UTF_8));
            os.flush();
            assertTrue(p.waitFor(20, TimeUnit.SECONDS), "the run did not end after shutdown");
            c.close();
        }
        finally {
            // Kills the child even when an assertion above failed, so no process outlives the
            // test.
            p.destroyForcibly();
        }
        assertEquals(0, p.exitValue());
        // The test expects the child to remove the signal file by the end of the run.
        assertFalse(sig.exists(), "sig file left behind");
        String text = read(log);
        // -errDateFmt and -errThread
        assertTrue(Pattern.compile("(?m)^\\d\\d:\\d\\d:\\d\\d significant \\[main\\]: Beginning MPS run\\.$")
                .matcher(text).find(), text);
        // -errLevel=informative, with MessageProcessingSystem held at warning and mps.util at error
        assertTrue(text.contains("informative [in]: in: free throttle limit established"), text);
        assertFalse(text.contains("Attempting to parse XML file"), text);
        assertFalse(text.contains("New rollover log file"), text);
        // -errTrace=1: one stack line under the exception
        assertTrue(Pattern.compile("FileNotFoundException[^\n]*\n\tat [^\n]*\n\\d\\d:").matcher(text).find(), text);
        // -threadLogger, with each LoggerThread's status
        assertTrue(text.contains("ThreadLogger: thread in,reopens=0"), text);
        assertTrue(text.contains("ThreadLogger: memory: free="), text);
        // status words: unknown ones skipped
        assertEquals(1, count(text, "MPS System is active, input modules: 1, processing modules: 2"), text);
        // Input status is logged on the SignalFile thread, whose name carries the signal file
        // path.
        assertTrue(text.contains("significant [SignalFile:" + sig + "]: Thread com.lorsalix.mps.MPSInputModuleFile"),
                text);
        // info, with symbols substituted, and a bad query
        assertTrue(text.contains("HealthMonitor: st=Running"), text);
        assertTrue(text.contains("error [SignalFile:" + sig + "]: Bad parameter text"), text);
        // shutdown from the listen source ends the run
        assertTrue(text.contains("Shutdown signal recieved."), text);
        assertTrue(text.contains("Terminated MPS run."), text);
        // The live input was ended by shutdown, with both lines already written.
        assertEquals(Arrays.asList("alpha", "beta"), Files.readAllLines(new File(dir, "out.txt").toPath()));
    }

    @Test
    public void shutdownFromSocketWithShortExitDelayForcesExit() throws Exception {
        // -DSystem_ExitDelayTime=200 on the command line replaces the job's declared 0.
        String job = liveJob("", "", "");
        File sig = new File(write("sig.txt", ""));
        File log = new File(dir, "log.txt");
        // Here the test listens and the child connects through -sigSocket; the socket is bound to
        // loopback with a backlog of 1.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Process p = start(log, "-xml=" + job, "-DSystem_ExitDelayTime=200", "-sigFile=" + sig, "-sigHost=127.0.0.1",
                "-sigSocket=" + server.getLocalPort());
        try {
            // Allows up to 10 s for the child to connect; accept throws SocketTimeoutException
            // otherwise.
            server.setSoTimeout(10000);
            Socket c = server.accept();
            // signals count once the run has begun
            waitFor(log, "Beginning MPS run.");
            c.getOutputStream().write("shutdown\n".getBytes(StandardCharsets.UTF_8));
            c.getOutputStream().flush();
            // With a 200 ms exit delay, shutdown forces an exit with code 5 before the run can log
            // Terminated MPS run.
            assertTrue(p.waitFor(10, TimeUnit.SECONDS), "no forced exit");
            c.close();
        }
        finally {
            server.close();
            p.destroyForcibly();
        }
        String text = read(log);
        assertEquals(5, p.exitValue(), text);
        assertTrue(text.contains("Delayed exit after 200 ms, code 5"), text);
        assertFalse(text.contains("Terminated MPS run."), text);
        assertFalse(sig.exists(), "sig file left behind");
    }

    @Test
    public void symbolFilesMergeUnderCommandLineAndSaveFileKeepsD() throws Exception {
        // The job declares System_Name symjob, which runMain uses to look the system up, and B and
        // E, so the asserts can show which sources override a declare.
        String job = write("sym.xml", "<MPS-Job><declare System_Name=\"symjob\" System_ExitDelayTime=\"0\""
                + " B=\"declB\" E=\"declE\"/><Modules>"
                + "<Input-Module name=\"in\" class=\"com.lorsalix.mps.MPSInputModuleFile\">"
                + "<Input_File>none</Input_File><Daemon>true</Daemon></Input-Module></Modules></MPS-Job>");
        // As the asserts trace it: A from -D (cliA) beats p1, B from p1 beats the declare, C from
        // p2 (the later -xmlProps) beats p1, D exists only in p2, E from the MPSXML.properties
        // file beats the declare, and R, whose value starts with ?, stays unset.
        String p1 = write("p1.properties", "A=p1A\nB=p1B\nC=p1C\n");
        String p2 = write("p2.properties", "C=p2C\nD=p2D\nR=?the R value\n");
        String mpsxml = write("mpsxml.properties", "E=mpsxmlE\n");
        File save = new File(dir, "save.properties");

        // This system property names one more properties file; it is cleared in finally so later
        // runs do not read it.
        System.setProperty("MPSXML.properties", mpsxml);
        MessageProcessingSystem mps;
        try {
            mps = runMain("-xml=" + job, "-xmlProps=" + p1, "-xmlProps=" + p2, "-xmlPropsSave=" + save, "-DA=cliA");
        }
        finally {
            System.clearProperty("MPSXML.properties");
        }
        assertEquals("cliA", mps.get_symbol("A"));
        assertEquals("p1B", mps.get_symbol("B"));
        assertEquals("p2C", mps.get_symbol("C"));
        assertEquals("p2D", mps.get_symbol("D"));
        assertEquals("mpsxmlE", mps.get_symbol("E"));
        assertNull(mps.get_symbol("R"));
        // Only the -D symbol is saved (A=cliA, not the file symbols), under a comment line holding
        // the default command.
        assertEquals(props("A", "cliA"), load(save));
        assertTrue(read(save).startsWith("#" + MessageProcessingSystem.GetDefaultCommand()), read(save));

        // Second run: A, saved by the first run, is removed by -RA, and -RZ for a never-set name
        // is accepted. The save file now holds only B=cliB, and E falls back to declE because
        // MPSXML.properties is no longer set.
        mps = runMain("-xml=" + job, "-xmlPropsSave=" + save, "-DB=cliB", "-RA", "-RZ");
        assertNull(mps.get_symbol("A"));
        assertEquals("cliB", mps.get_symbol("B"));
        assertEquals("declE", mps.get_symbol("E"));
        assertEquals(props("B", "cliB"), load(save));

        // without -D or -R the save file is only read
        assertTrue(save.setLastModified(1000000000000L));
        mps = runMain("-xml=" + job, "-xmlPropsSave=" + save);
        // B now comes from the save file alone.
        assertEquals("cliB", mps.get_symbol("B"));
        assertEquals(1000000000000L, save.lastModified());
    }

    @Test
    public void statusWordsInfoQueriesAndHealthSpecErrors() throws Exception {
        // Named control and built from the live job with the symbol Mod=in, but never begun, so
        // the input module is still Initialized.
        Properties cmd = new Properties();
        cmd.setProperty("xml", liveJob("", "", ""));
        Properties syms = new Properties();
        syms.setProperty("Mod", "in");
        MessageProcessingSystem mps = MessageProcessingSystem.CreateMPSRunable("control", cmd, syms, "terminal");

        // A bare status prints the summary and each input module.
        String all = logOf(() -> status(mps, "status"));
        assertTrue(all.contains("MPS System is active, input modules: 1, processing modules: 1"), all);
        assertTrue(all.contains("Input module: Thread com.lorsalix.mps.MPSInputModuleFile(in)"), all);
        // The unknown word nope is skipped without any error, while MPS and tree print the summary
        // and the module lines marked with ->.
        String some = logOf(() -> status(mps, "status  nope MPS tree"));
        assertTrue(some.contains("MPS System is active"), some);
        assertTrue(some.contains("  -> processing module com.lorsalix.mps.util.MPSRolloverLog(out"), some);
        assertFalse(some.contains("error"), some);
        String input = logOf(() -> status(mps, "status input"));
        assertTrue(input.contains(": Thread com.lorsalix.mps.MPSInputModuleFile(in)"), input);
        assertFalse(input.contains("MPS System"), input);
        // A direct call with just an unknown word logs it as invalid and still prints the summary.
        String bad = logOf(() -> mps.status("bogus"));
        assertTrue(bad.contains("Invalid status string: \"bogus\""), bad);
        assertTrue(bad.contains("MPS System is active"), bad);

        // $Mod becomes in through the symbols passed to CreateMPSRunable.
        assertTrue(logOf(() -> info(mps, "info out=MPSModule(module=$Mod field=state)"))
                .contains("HealthMonitor: in:state=Initialized"));
        // info with no query at all is invalid.
        assertTrue(logOf(() -> info(mps, "info")).contains("Invalid info string: \"info\""));
        // Each pair holds a bad query and the parse error expected next to the general Invalid
        // info string line.
        String[][] badSpecs = {
                { "out=MPSModule(module=in", "Unclosed '('" },
                { "out=Nope(x=1)", "Unknown class or alias: Nope" },
                { "out=MPSModule(modul=in)", "Unknown health output parameter: modul" },
                { "out", "Expected '=' after \"out\"" } };
        for (int i = 0; i < badSpecs.length; ++i) {
            String q = badSpecs[i][0];
            String text = logOf(() -> info(mps, "info " + q));
            assertTrue(text.contains(badSpecs[i][1]), text);
            assertTrue(text.contains("Invalid info string: \"" + q + "\""), text);
        }
        // The bad interval is reported, yet the out query still runs and prints the state.
        String text = logOf(() -> info(mps, "info interval=x out=MPSModule(module=in field=state)"));
        assertTrue(text.contains("bad interval, not a positive number: x"), text);
        assertTrue(text.contains("HealthMonitor: in:state=Initialized"), text);
    }

    @Test
    public void symbolSubsEscapesAndDefaults() throws Exception {
        Properties cmd = new Properties();
        cmd.setProperty("xml", liveJob("<declare A=\"va\" B=\"x\"/>", "", ""));
        MessageProcessingSystem mps = MessageProcessingSystem.CreateMPSRunable("subs", cmd, new Properties(),
                "terminal");

        // $A is replaced wherever it stands; here it is followed by / and -.
        assertEquals("va/va-1", mps.symbol_subs("$A/$A-1"));
        // A backslash escapes a dollar or another backslash, so this yields $A, one backslash and
        // a lone $.
        assertEquals("$A \\ $", mps.symbol_subs("\\$A \\\\ \\$"));
        // Brackets after a name give a default used only when the symbol is unset; A is set, so va
        // wins.
        assertEquals("va", mps.symbol_subs("$A[dflt]"));
        // A default is substituted in turn: Z is unset, and $B-y becomes x-y.
        assertEquals("x-y", mps.symbol_subs("$Z[$B-y]"));
        // Brackets nest inside a default.
        assertEquals("x[1]", mps.symbol_subs("$Z[x[1]]"));
        // An empty default gives the empty string, not null.
        assertEquals("", mps.symbol_subs("$Z[]"));
        assertEquals("$B", mps.symbol_subs("$Z[\\$B]"));
        // A space ends the name, so the [x] after it is plain text.
        assertEquals("va [x]", mps.symbol_subs("$A [x]"));
        assertEquals("", mps.symbol_subs(""));
        // An unset name with no default, a $ without a name, an unclosed default, and an unset
        // symbol inside a default all give null.
        assertNull(mps.symbol_subs("$Z"));
        assertNull(mps.symbol_subs("$ A"));
        assertNull(mps.symbol_subs("$Z[open"));
        assertNull(mps.symbol_subs("$Z[$Y]"));
    }

    @Test
    public void preprocessorToolWritesProcessedDocument() throws Exception {
        // The expected output drops the XML comment and the whitespace, orders attributes by name,
        // adds enable="true", and removes the declare once it has been applied.
        String xml = write("pp.xml", "<?xml version=\"1.0\"?>\n<!-- top -->\n<MPS-Job>\n  <declare B=\"declB\"/>\n"
                + "  <Modules>\n    <Processing-Module name=\"m\" class=\"com.lorsalix.mps.util.MPSRolloverLog\"\n"
                + "       Log_File=\"$A-$B-$C\"/>\n"
                + "  </Modules>\n</MPS-Job>\n");
        String props = write("pp.properties", "A=propA\nC=propC\n");
        File out = new File(dir, "out.xml");

        // -DC and -props supply C and A, while B comes from the document's own declare.
        MPSXMLPreprocessor.main(new String[] { "-DC=cliC", "-props", props, xml, out.getPath() });

        String text = read(out);
        assertTrue(text.endsWith("?><MPS-Job><Modules><Processing-Module Log_File=\"propA-declB-cliC\""
                + " class=\"com.lorsalix.mps.util.MPSRolloverLog\" enable=\"true\" name=\"m\"/></Modules></MPS-Job>"),
                text);

        // A truncated document; the tool runs as a child so its exit code can be checked.
        File bad = new File(write("bad.xml", "<MPS-Job><Modules>"));
        File log = new File(dir, "pp.log");
        Process p = new ProcessBuilder(java(), "-cp", System.getProperty("java.class.path"),
                MPSXMLPreprocessor.class.getName(), bad.getPath()).redirectErrorStream(true).redirectOutput(log)
                .start();
        assertTrue(p.waitFor(20, TimeUnit.SECONDS));
        assertEquals(1, p.exitValue());
        assertTrue(read(log).contains("error: Unable to parse " + bad + ": org.xml.sax.SAXParseException"), read(log));
    }

    ////// helpers

    private static void status(MessageProcessingSystem mps, String signal) {
        // Passes the signal together with the pattern its text must match.
        mps.handleSignal(signal, null, "^status.*", null);
    }

    private static void info(MessageProcessingSystem mps, String signal) {
        mps.handleSignal(signal, null, "^info.*", null);
    }

    /** Runs the action with the log sent to a fresh file, and returns what it logged. */
    private String logOf(Runnable action) throws Exception {
        // Logger is global, so the file is reset to - (stderr) in finally even when the action
        // throws.
        File f = File.createTempFile("log", ".txt", dir);
        Logger.LogSetFile(f.getPath());
        try {
            action.run();
        }
        finally {
            Logger.LogSetFile("-");
        }
        return read(f);
    }

    /** Runs the program's Main in this JVM (for jobs that end at once) and returns its system. */
    private static MessageProcessingSystem runMain(String... args) {
        // Every argument must be accepted by set_param; run then builds and runs the job in this
        // JVM.
        MessageProcessingSystem.Main main = new MessageProcessingSystem.Main();
        for (int i = 0; i < args.length; ++i) {
            assertTrue(main.set_param(args[i]), args[i]);
        }
        main.run();
        return MessageProcessingSystem.GetSystemByName("symjob");
    }

    /** Starts the program as a child process from the repo directory; output to log, or discarded. */
    private Process start(File log, String... args) throws Exception {
        // This JVM's java binary and classpath, the program's main class, and then the given
        // arguments.
        List cmd = new ArrayList(Arrays.asList(java(), "-cp", System.getProperty("java.class.path"),
                MessageProcessingSystem.class.getName()));
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        // Without a log, output still goes to a file, so the child never blocks on a full, unread
        // pipe.
        pb.redirectOutput((log != null) ? log : new File(dir, "child-output.txt"));
        return pb.start();
    }

    private static String java() {
        return new File(System.getProperty("java.home"), "bin/java").getPath();
    }

    private static int freePort() throws Exception {
        // Port 0 asks the system for any free port; the socket is closed so that the child can
        // bind the port.
        ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        int port = s.getLocalPort();
        s.close();
        return port;
    }

    private static void waitFor(File log, String text) throws Exception {
        // Re-reads the whole log every 100 ms for up to 15 s; on timeout the failure message shows
        // the log so far.
        long end = System.currentTimeMillis() + 15000L;
        while (!(log.exists() && read(log).contains(text))) {
            assertTrue(System.currentTimeMillis() < end, "no \"" + text + "\" in:\n" + (log.exists() ? read(log) : ""));
            Thread.sleep(100);
        }
    }

    private static int count(String text, String part) {
        int n = 0;
        // The search resumes one character after each hit, so overlapping matches count: aa in aaa
        // counts 2.
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) {
            ++n;
        }
        return n;
    }

    private String write(String name, String text) throws Exception {
        File f = new File(dir, name);
        // TRUNCATE_EXISTING replaces a file's contents, so liveJob can rewrite in.txt and job.xml
        // within one test.
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING);
        return f.getPath();
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static Properties load(File f) throws Exception {
        Properties p = new Properties();
        // Parses the file's UTF-8 text through a StringReader.
        p.load(new java.io.StringReader(read(f)));
        return p;
    }

    private static Properties props(String key, String value) {
        Properties p = new Properties();
        p.setProperty(key, value);
        return p;
    }
}
