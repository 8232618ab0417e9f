/*
 * Runs one MPS job in @BeforeAll and lets every test check what that single run left behind.
 * runJob writes the job XML and a slow shell script into a temp directory and starts two socket
 * helper threads. It then calls MessageProcessingSystem.main with standard output captured and the
 * error log sent to a file. The tests read the job's output files, the log text, the captured
 * standard output and the blackboard service. All of them share the static fields runJob sets, and
 * cleanUp deletes the directory after the last test.
 */
package com.lorsalix.mps.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorsalix.mps.MPSServiceProxy;
import com.lorsalix.mps.MessageProcessingSystem;
import com.lorsalix.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * One MPS run of a job that uses every module of this package, each on input made here (numbers,
 * Map services, a slow command and signals from a file, a listen port and a connection), then one
 * test a job reading its output files and the log.
 */
public class MPSUtilJobsTest {

    /**
     * Temp directory holding job.xml, slow.sh, sig.txt, every output file and the roll
     * subdirectory.
     */
    static File dir;
    /**
     * Full text of the log file, read once after the job returned; several tests search it for
     * status lines.
     */
    static String log;
    static String stdout;
    /**
     * Result of checkError on the capture stream after the job ended, read by the console-log
     * check.
     */
    static boolean stdoutError;

    /**
     * The job's placeholders $dir, $lp and $cp are filled from the -Ddir, -Dlp and -Dcp arguments
     * that runJob passes to main. In the Flow, each element names a processing module and the
     * modules feeding it; 'loop' emits 1 to 12 and feeds many of them.
     */
    static final String[] JOB = {
        "<MPS-Job>",
        " <Modules>",
        "  <Service-Module name='jobs_f1' class='com.lorsalix.mps.MPSDefineFieldsSvc'>",
        "   <host type='string' value='alpha'/><port type='integer' value='80'/>",
        "   <ratio type='string' value='x'/><bytes type='byte[]' value='1,2,-1'/>",
        "  </Service-Module>",
        "  <Service-Module name='jobs_f2' class='com.lorsalix.mps.MPSDefineFieldsSvc'>",
        "   <host type='string' value='beta'/><port type='long' value='8080'/>",
        "  </Service-Module>",
        "  <Service-Module name='jobs_fs' class='com.lorsalix.mps.util.MPSFormatService' requires='jobs_f1'>",
        "   <port format='%06d' name='P'/><host format='%S'/><bytes format='%02x'/>",
        "  </Service-Module>",
        "  <Service-Module name='jobs_bb' class='com.lorsalix.mps.util.MPSBlackboardService'/>",
        "  <Input-Module name='num' class='com.lorsalix.mps.util.MPSDevNumber'><value constant='7' count='2'/></Input-Module>",
        "  <Input-Module name='rnd' class='com.lorsalix.mps.util.MPSDevNumber'><random seed='10' count='2'/></Input-Module>",
        "  <Input-Module name='down' class='com.lorsalix.mps.util.MPSDevNumber'><loop start='10' end='1' increment='-3'/></Input-Module>",
        "  <Input-Module name='loop' class='com.lorsalix.mps.util.MPSDevNumber'><loop start='1' end='12' increment='1'/></Input-Module>",
        "  <Input-Module name='pipe' class='com.lorsalix.mps.util.MPSPipeServices'><services list='jobs_f1,jobs_f2' counts='3,2'/></Input-Module>",
        "  <Input-Module name='pipe2' class='com.lorsalix.mps.util.MPSPipeServices'><services list='jobs_fs' counts='1'/></Input-Module>",
        "  <Input-Module name='cmd' class='com.lorsalix.mps.MPSInputModuleCommand'><Command>sh $dir/slow.sh</Command></Input-Module>",
        "  <Input-Module name='sig' class='com.lorsalix.mps.util.MPSSignalHandler' signalFile='$dir/sig.txt'",
        "      listenHost='127.0.0.1' listenPort='$lp' connectHost='127.0.0.1' connectPort='$cp'>",
        "   <reset/><limit/><flush/><hello/><Destination regex='^weather:'>wx</Destination>",
        "  </Input-Module>",
        "  <Processing-Module name='o_num' class='com.lorsalix.mps.util.MPSRolloverLog' Log_File='$dir/num.txt'/>",
        "  <Processing-Module name='o_rnd' class='com.lorsalix.mps.util.MPSRolloverLog' Log_File='$dir/rnd.txt'/>",
        "  <Processing-Module name='o_down' class='com.lorsalix.mps.util.MPSRolloverLog' Log_File='$dir/down.txt'/>",
        "  <Processing-Module name='cf' class='com.lorsalix.mps.util.MPSCountFilterModule'",
        "      Bypass='Long' Exclude='MPSSignal, Long' Classes='String' Limit='2'/>",
        "  <Processing-Module name='o_cf' class='com.lorsalix.mps.util.MPSRolloverLog' Log_File='$dir/cf.txt'/>",
        "  <Processing-Module name='rd' class='com.lorsalix.mps.util.MPSRandomDrop' Percent_Drop='25' Random_Seed='7'/>",
        "  <Processing-Module name='la' class='com.lorsalix.mps.util.MPSRandomDrop' Percent_Drop='50' Random_Seed='1' Linked_State='jobs_g'/>",
        "  <Processing-Module name='lb' class='com.lorsalix.mps.util.MPSRandomDrop' Percent_Drop='50' Random_Seed='2' Linked_State='jobs_g'/>",
        "  <Processing-Module name='o_rd' class='com.lorsalix.mps.util.MPSRolloverLog' Log_File='$dir/rd.txt'/>",
        "  <Processing-Module name='o_la' class='com.lorsalix.mps.util.MPSRolloverLog' Log_File='$dir/la.txt'/>",
        "  <Processing-Module name='o_lb' class='com.lorsalix.mps.util.MPSRolloverLog' Log_File='$dir/lb.txt'/>",
        "  <Processing-Module name='dsig' class='com.lorsalix.mps.util.MPSDebugModule' Diag_Level='significant'/>",
        "  <Processing-Module name='mkv' class='com.lorsalix.mps.util.MPSMakeCollection'><collection capacity='2'/></Processing-Module>",
        "  <Processing-Module name='dmap' class='com.lorsalix.mps.util.MPSDebugModule' Diag_Level='significant' Max_Depth='1'/>",
        "  <Processing-Module name='mka' class='com.lorsalix.mps.util.MPSMakeCollection'><array capacity='5'/></Processing-Module>",
        "  <Processing-Module name='darr' class='com.lorsalix.mps.util.MPSDebugModule' Diag_Level='significant'",
        "      Max_Elements='2' Class_List='[Ljava.lang.Object;'/>",
        "  <Processing-Module name='mkc' class='com.lorsalix.mps.util.MPSMakeCollection'><collection capacity='5'/></Processing-Module>",
        "  <Processing-Module name='mkm' class='com.lorsalix.mps.util.MPSMakeCollection'><map capacity='5'/></Processing-Module>",
        "  <Processing-Module name='o_mkc' class='com.lorsalix.mps.util.MPSRolloverLog' Log_File='$dir/mkc.txt'/>",
        "  <Processing-Module name='o_mkm' class='com.lorsalix.mps.util.MPSRolloverLog' Log_File='$dir/mkm.txt'/>",
        "  <Processing-Module name='trk' class='com.lorsalix.mps.util.MPSFieldTracker'>",
        "   <Fields><host log_new='true' sort_by_count='true'/><port range_only='true'/></Fields>",
        "  </Processing-Module>",
        "  <Processing-Module name='o_trk' class='com.lorsalix.mps.util.MPSRolloverLog' Log_File='$dir/trk.txt'/>",
        "  <Processing-Module name='fmt' class='com.lorsalix.mps.util.MPSFormatService'>",
        "   <port format='%,d' name='P'/><port format='%x' name='hex'/><host format='[%-6s]'/><ratio format='%d'/>",
        "  </Processing-Module>",
        "  <Processing-Module name='o_fmt' class='com.lorsalix.mps.util.MPSRolloverLog' Log_File='$dir/fmt.txt'/>",
        "  <Processing-Module name='o_fs' class='com.lorsalix.mps.util.MPSRolloverLog' Log_File='$dir/fs.txt'/>",
        "  <Processing-Module name='q' class='com.lorsalix.mps.util.MPSObjectQueue' blackboard='jobs_bb'/>",
        "  <Processing-Module name='rc' class='com.lorsalix.mps.util.MPSRolloverLog' Log_File='$dir/roll/c_%dt.txt' Rollover_Count='5'/>",
        "  <Processing-Module name='rs' class='com.lorsalix.mps.util.MPSRolloverLog' Log_File='$dir/roll/s_%dt.txt.gz' Rollover_Size='7'/>",
        "  <Processing-Module name='ri' class='com.lorsalix.mps.util.MPSRolloverLog' Log_File='$dir/roll/i_%dt.txt'",
        "      Rollover_Interval='1000' Rollover_Interval_Bias='localtime'/>",
        "  <Processing-Module name='rcon' class='com.lorsalix.mps.util.MPSRolloverLog' Log_File='-'/>",
        " </Modules>",
        " <Flow>",
        "  <o_num inputs='num'/><o_rnd inputs='rnd'/><o_down inputs='down'/>",
        "  <cf inputs='cmd,sig,num'/><o_cf inputs='cf'/>",
        "  <rd inputs='loop'/><o_rd inputs='rd'/>",
        "  <la inputs='loop'/><lb inputs='loop'/><o_la inputs='la'/><o_lb inputs='lb'/>",
        "  <dsig inputs='sig'/>",
        "  <mkv inputs='pipe'/><dmap inputs='mkv'/>",
        "  <mka inputs='loop'/><darr inputs='mka,loop'/>",
        "  <mkc inputs='loop'/><o_mkc inputs='mkc'/><mkm inputs='loop'/><o_mkm inputs='mkm'/>",
        "  <trk inputs='pipe,sig'/><o_trk inputs='trk'/>",
        "  <fmt inputs='pipe'/><o_fmt inputs='fmt'/><o_fs inputs='pipe2'/>",
        "  <q inputs='loop'/>",
        "  <rc inputs='loop'/><rs inputs='loop'/><ri inputs='cmd'/><rcon inputs='cmd'/>",
        " </Flow>",
        "</MPS-Job>",
    };

    /** Lines, with signals appended to the signal file between them. */
    static final String[] SCRIPT = {
        "echo a; echo b; echo c",
        "sleep 0.7; echo reset >> $1/sig.txt; echo flush >> $1/sig.txt; echo other >> $1/sig.txt; sleep 0.7",
        "echo d",
        "sleep 0.7; echo limit >> $1/sig.txt; sleep 0.7",
        "echo e",
    };

    /**
     * Any failure here fails every test, since all of them read what this run wrote.
     */
    @BeforeAll
    public static void runJob() throws Exception {
        dir = Files.createTempDirectory("mpsjobs").toFile();
        // The rollover modules write into roll/, so it must exist before the job starts.
        new File(dir, "roll").mkdir();
        Files.write(new File(dir, "job.xml").toPath(), Arrays.asList(JOB), StandardCharsets.UTF_8);
        List script = new ArrayList(Arrays.asList(SCRIPT));
        // $1 is replaced in the text because the job runs the script as "sh $dir/slow.sh" with no
        // arguments. Each signal line appends to the same sig.txt the signal handler watches.
        script.replaceAll(s -> ((String) s).replace("$1", dir.getPath()));
        Files.write(new File(dir, "slow.sh").toPath(), script, StandardCharsets.UTF_8);

        InetAddress lo = InetAddress.getByName("127.0.0.1");
        // Binds port 0 to get a free loopback port, then closes it so the signal handler can bind
        // it as listenPort.
        ServerSocket probe = new ServerSocket(0, 1, lo);
        int listenPort = probe.getLocalPort();
        probe.close();
        // the module's connect source: sends one signal a second after it connects
        ServerSocket server = new ServerSocket(0, 1, lo);
        // Plays the peer of the module's connectHost/connectPort: it accepts once, waits a second,
        // then sends a line matching the Destination regex '^weather:'.
        Thread serve = new Thread(() -> {
            try (Socket s = server.accept()) {
                Thread.sleep(1000);
                s.getOutputStream().write("weather:sun\n".getBytes(StandardCharsets.UTF_8));
                s.getOutputStream().flush();
                // Keeps the socket open for three more seconds after sending; the
                // try-with-resources closes it afterwards.
                Thread.sleep(3000);
            }
            catch (Exception e) {
                // the job reports the missing signal
            }
        });
        // a client of the module's listen port
        Thread client = new Thread(() -> {
            try {
                // Waits 1.2 s before connecting, giving the job time to start and bind listenPort;
                // a refused connection lands in the catch.
                Thread.sleep(1200);
                try (Socket s = new Socket(lo, listenPort)) {
                    // The line "hello" matches the module's <hello/> child.
                    s.getOutputStream().write("hello\n".getBytes(StandardCharsets.UTF_8));
                }
            }
            catch (Exception e) {
                // the job reports the missing signal
            }
        });
        serve.start();
        client.start();

        File logFile = new File(dir, "log.txt");
        // Logger holds global level and file settings that main changes, so the level is saved
        // here and restored in the finally block.
        int level = Logger.LogGetLevel();
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream capture = new PrintStream(bytes, true);
        // The module 'rcon' logs to '-', which goes to System.out; this capture is what the
        // console-log assertions read.
        System.setOut(capture);
        try {
            // The log is read right after this call, so the test relies on main returning only
            // once the job has finished. The informative error level makes the modules'
            // termination status lines reach the log file.
            MessageProcessingSystem.main(new String[] { "-xml=" + new File(dir, "job.xml"), "-Ddir=" + dir,
                    "-Dlp=" + listenPort, "-Dcp=" + server.getLocalPort(), "-err=" + logFile, "-errLevel=informative" });
            // the console log leaves standard output open
            System.out.println("after");
            // Checked after a println that follows the job, so an error here would show the
            // console log had left System.out unusable.
            stdoutError = capture.checkError();
        }
        finally {
            // Restoring in finally keeps a failed run from leaving later test classes with
            // redirected output or a changed log file and level.
            System.setOut(out);
            Logger.LogSetFile("-");
            Logger.LogSetLevel(level);
            server.close();
        }
        // Decoded as UTF-8, matching the capture's default-charset bytes only for ASCII content
        // such as the script's letters.
        stdout = bytes.toString("UTF-8");
        log = new String(Files.readAllBytes(logFile.toPath()), StandardCharsets.UTF_8);
    }

    @AfterAll
    public static void cleanUp() throws Exception {
        // File.delete cannot remove a non-empty directory, so roll/ is emptied first; the loop
        // below then removes it along with the other files.
        for (File f : new File(dir, "roll").listFiles()) {
            f.delete();
        }
        for (File f : dir.listFiles()) {
            f.delete();
        }
        dir.delete();
    }

    /**
     * Reads one output file of the job as UTF-8 lines.
     */
    static List lines(String name) throws Exception {
        return Files.readAllLines(new File(dir, name).toPath(), StandardCharsets.UTF_8);
    }

    /** The log lines of one debug module, without their time stamps. */
    static List debugLines(String module) {
        List ret = new ArrayList();
        // The group starts at the module name, so the time stamp before "significant:" is dropped;
        // '.' stops at a line break, so each match is one log line.
        Matcher m = Pattern.compile("significant: (" + module + " process .*)").matcher(log);
        while (m.find()) {
            ret.add(m.group(1));
        }
        return ret;
    }

    static String gunzip(File f) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Decompresses the whole .gz file written by the size-rolled module and reads it character
        // by character.
        try (Reader r = new InputStreamReader(new GZIPInputStream(new FileInputStream(f)), StandardCharsets.UTF_8)) {
            for (int c = r.read(); c >= 0; c = r.read()) {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }

    @Test
    public void devNumberSendsConstantRandomAndLoop() throws Exception {
        assertEquals(Arrays.asList("7", "7"), lines("num.txt"));
        // A Random seeded with 10 gives the two longs the test expects the seed='10' random input
        // to send.
        Random r = new Random(10L);
        assertEquals(Arrays.asList("" + r.nextLong(), "" + r.nextLong()), lines("rnd.txt"));
        // The loop from 10 to 1 by -3 gives 10, 7, 4, 1; the next step, -2, is past the end.
        assertEquals(Arrays.asList("10", "7", "4", "1"), lines("down.txt"));
    }

    @Test
    public void pipeServicesAndFormatServiceFormatMapValues() throws Exception {
        // three messages from jobs_f1, then two from jobs_f2; ratio's %d does not fit a String
        List fmt = lines("fmt.txt");
        // The counts '3,2' make three maps from jobs_f1 followed by two from jobs_f2.
        assertEquals(5, fmt.size());
        for (int i = 0; i < 5; ++i) {
            String line = (String) fmt.get(i);
            assertFalse(line.contains("ratio"), line);
            // '[%-6s]' left-justifies to width 6: "alpha" gets one trailing space and "beta" two.
            assertTrue(line.contains(i < 3 ? "host=[alpha ]" : "host=[beta  ]"), line);
            // The expected "8,080" follows the %,d grouping for 8080 in the default locale, while
            // 80 has no separator.
            assertTrue(line.contains(i < 3 ? "P=80" : "P=8,080"), line);
            // %x of 80 is 50 and of 8080 is 1f90.
            assertTrue(line.contains(i < 3 ? "hex=50" : "hex=1f90"), line);
        }
        // the service formats its required service once; bytes are unsigned, joined in brackets
        List fs = lines("fs.txt");
        assertEquals(1, fs.size());
        // %06d pads 80 to 000080, %S uppercases, and %02x turns the bytes 1, 2, -1 into 01 02 ff;
        // ratio has no format in jobs_fs and stays "x".
        for (String s : new String[] { "bytes=[01 02 ff]", "ratio=x", "host=ALPHA", "P=000080" }) {
            assertTrue(((String) fs.get(0)).contains(s), fs.toString());
        }
    }

    @Test
    public void signalHandlerTurnsFileListenAndConnectLinesIntoSignals() {
        String all = String.join("\n", debugLines("dsig"));
        // (?s) lets .* cross line breaks, since the debug lines are joined with newlines.
        assertTrue(all.matches("(?s).*SignalFile:[^ ]*sig.txt.* what=reset .*payload=\\[reset: null\\].*"), all);
        assertTrue(all.matches("(?s).*SignalListen:[^ ]*" + " what=hello .*payload=\\[hello: null\\].*"), all);
        assertTrue(all.matches("(?s).*SignalConnect:127.0.0.1:.* what=weather:sun .*payload=\\[Destination: null\\].*"),
                all);
        // a line no child matches is no signal
        assertFalse(all.contains("what=other"), all);
        // Only reset and flush come from the file, hello from the listen port and weather:sun from
        // the connection; "other" matches no child element.
        assertEquals(6, debugLines("dsig").size(), all); // reset flush hello weather:sun limit terminated
    }

    @Test
    public void countFilterBypassExcludeClassesAndLimitSignals() throws Exception {
        List out = lines("cf.txt");
        // the Longs bypass though excluded; c is over the limit, reset lets d through, limit stops e;
        // the five signals are excluded
        assertEquals(2, out.stream().filter(s -> s.equals("7")).count(), out.toString());
        // The 7s come from another input and may interleave anywhere, so they are removed before
        // the string order is compared.
        out.removeIf(s -> s.equals("7"));
        assertEquals(Arrays.asList("a", "b", "d"), out);
        assertTrue(log.contains("On termination, messages propagated: 5 discarded: 7"), log);
    }

    @Test
    public void randomDropDropsBySeedAndLinkedModulesShareMessages() throws Exception {
        List rd = lines("rd.txt");
        // 'loop' sends 12 numbers, so the dropped count must equal 12 minus the lines written.
        assertTrue(log.contains("On termination, dropped " + (12 - rd.size()) + " out of 12 messages"), log);
        // With seed 7 and 25 percent, some but not all of the 12 numbers should survive.
        assertTrue(rd.size() > 0 && rd.size() < 12, rd.toString());
        Set la = new HashSet(lines("la.txt"));
        Set lb = new HashSet(lines("lb.txt"));
        assertFalse(la.isEmpty() || lb.isEmpty());
        // retainAll keeps only the numbers both linked modules wrote; the shared 'jobs_g' state
        // should leave this empty.
        la.retainAll(lb);
        assertTrue(la.isEmpty(), "a message left both linked modules: " + la);
    }

    @Test
    public void debugModuleLimitsDepthElementsAndClasses() {
        // Max_Depth 1: the maps inside the collection show only their header
        assertEquals(Arrays.asList("dmap process 1: java.util.Vector[2]:", "dmap process 1:   java.util.Hashtable{4}:",
                "dmap process 1:   java.util.Hashtable{4}:"), debugLines("dmap").subList(0, 3));
        // Max_Elements 2 on arrays of 5; Longs are not in Class_List
        List arr = debugLines("darr");
        // Arrays of 5 over 1..12 give [1..5], [6..10] and a partial [11, 12]; Max_Elements 2 shows
        // the first two of each. The bare Longs that 'darr' also gets from 'loop' print nothing.
        assertEquals(Arrays.asList("darr process 1: java.lang.Object[5]:", "darr process 1:   java.lang.Long: 1",
                "darr process 1:   java.lang.Long: 2", "darr process 2: java.lang.Object[5]:",
                "darr process 2:   java.lang.Long: 6", "darr process 2:   java.lang.Long: 7",
                "darr process 3: java.lang.Object[2]:", "darr process 3:   java.lang.Long: 11",
                "darr process 3:   java.lang.Long: 12"), arr);
    }

    @Test
    public void fieldTrackerReportsOnFlushSignal() throws Exception {
        List out = lines("trk.txt");
        // A single line, because the only flush signal produces the one report.
        assertEquals(1, out.size(), out.toString());
        String line = (String) out.get(0);
        // 0.67 matches -(0.6 ln 0.6 + 0.4 ln 0.4) ≈ 0.673 for alpha seen 3 times and beta 2 times
        // out of 5.
        assertTrue(line.startsWith("[com.lorsalix.mps.util.MPSFieldTrackerField(field_name=\"host\",count=5,val_count=2,"
                + "entropy=0.67"), line);
        // sort_by_count puts alpha (3) before beta (2).
        assertTrue(line.contains("values=[ com.lorsalix.mps.util.MPSFieldTrackerValue(value=alpha,count=3,new)"
                + " com.lorsalix.mps.util.MPSFieldTrackerValue(value=beta,count=2,new) ])"), line);
        // range_only: no entropy; an Integer and a Long value in one map
        assertTrue(line.contains("(field_name=\"port\",count=5,values=[ com.lorsalix.mps.util.MPSFieldTrackerValue"
                + "(value=80,count=3,new) com.lorsalix.mps.util.MPSFieldTrackerValue(value=8080,count=2,new) ])]"), line);
        // log_new on host makes each first-seen value appear in the log.
        assertTrue(log.contains("New observed value for host: beta"), log);
    }

    @Test
    public void makeCollectionSendsFullAndPartialBatches() throws Exception {
        // Capacity 5 over 12 numbers gives two full batches and a last batch of two, sent when the
        // input ends.
        assertEquals(Arrays.asList("[1, 2, 3, 4, 5]", "[6, 7, 8, 9, 10]", "[11, 12]"), lines("mkc.txt"));
        List maps = lines("mkm.txt");
        assertEquals(3, maps.size());
        // The last map holds 11 and 12 mapped to themselves; the regex accepts either key order,
        // since map iteration order is not fixed.
        assertTrue(((String) maps.get(2)).matches("\\{1[12]=1[12], 1[12]=1[12]\\}"), maps.toString());
    }

    @Test
    public void rolloverLogRollsByCountSizeAndInterval() throws Exception {
        File[] files = new File(dir, "roll").listFiles();
        // Names carry a time stamp after the c_, i_ or s_ prefix, so sorting groups each module's
        // files in time order.
        Arrays.sort(files);
        List counts = new ArrayList();
        List sizes = new ArrayList();
        StringBuilder timed = new StringBuilder();
        for (File f : files) {
            String name = f.getName();
            // %dt in Log_File becomes an eight-digit date, a six-digit time and three digits of
            // milliseconds.
            assertTrue(name.matches("[cis]_\\d{8}_\\d{6}_\\d{3}\\.txt(\\.gz)?"), name);
            if (name.startsWith("c_")) {
                counts.add(String.join(" ", Files.readAllLines(f.toPath())));
            }
            else if (name.startsWith("s_")) {
                sizes.add(gunzip(f).trim().replace('\n', ' '));
            }
            else {
                timed.append(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            }
        }
        // Rollover_Count 5 closes a file after every five lines.
        assertEquals(Arrays.asList("1 2 3 4 5", "6 7 8 9 10", "11 12"), counts);
        // 7 characters: "1".."4" are 2 each, so the fifth line opens a new file
        assertEquals(Arrays.asList("1 2 3 4", "5 6 7 8", "9 10 11", "12"), sizes);
        // Concatenated in time order, the interval files hold the whole script output once.
        assertEquals("a\nb\nc\nd\ne\n", timed.toString());
        long timedFiles = Arrays.stream(files).filter(f -> f.getName().startsWith("i_")).count();
        // The script runs for at least 2.8 s, so a 1000 ms interval opens at least two files.
        assertTrue(timedFiles >= 2, "interval files: " + timedFiles);
        // 'rc' made 3 files and 'rs' 4, hence 2 and 3 rollovers for 12 messages; 'ri' got 5 lines,
        // with one rollover fewer than its files.
        assertTrue(log.contains("Terminated: sent: 12, rollovers: 2"), log);
        assertTrue(log.contains("Terminated: sent: 12, rollovers: 3"), log);
        assertTrue(log.contains("Terminated: sent: 5, rollovers: " + (timedFiles - 1)), log);
        // the console log
        assertTrue(stdout.startsWith("a\nb\nc\nd\ne\n"), stdout);
        assertTrue(stdout.endsWith("after\n") && !stdoutError, stdout);
    }

    @Test
    public void objectQueueKeepsMessagesOnTheBlackboard() {
        // The service registry still holds jobs_bb after main returned. The queue module 'q' keeps
        // its list there under its own name, with the 12 numbers in arrival order.
        Map bb = (Map) MPSServiceProxy.GetServiceModule("jobs_bb");
        List q = (List) bb.get("q");
        assertEquals(12, q.size());
        assertEquals(Long.valueOf(1L), q.get(0));
        assertEquals(Long.valueOf(12L), q.get(11));
    }
}
