/*
 * Runs one MPS job over Emerald file transports once for the whole class, then checks the files it
 * wrote and the log it left. runJob builds three alerts and three heartbeats from the example
 * spec, writes them with an EmeraldInterface, and calls main with the log sent to a file. The
 * tests compare files, read them back through an EmeraldNetEvent reader and search log lines. One
 * test builds a second job that only creates an EmeraldMessageService and queries it; another
 * builds an EmeraldToBlob and an EmeraldFieldMonitor directly.
 */
package com.lorsalix.mps.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorsalix.emerald.message.EmeraldInterface;
import com.lorsalix.emerald.message.EmeraldMessage;
import com.lorsalix.emerald.message.EmeraldMessageDispatch;
import com.lorsalix.emerald.message.EmeraldMessageFieldTypes;
import com.lorsalix.emerald.message.EmeraldMessageSource;
import com.lorsalix.emerald.message.EmeraldMessageSpecifierCollection;
import com.lorsalix.emerald.message.EmeraldNetEvent;
import com.lorsalix.emerald.message.EmeraldTemplateRegistry;
import com.lorsalix.emerald.message.EmeraldTimeStamp;
import com.lorsalix.mps.MPSServiceProxy;
import com.lorsalix.mps.MessageProcessingSystem;
import com.lorsalix.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Emerald modules as MPS jobs over file transports: the message service built as the program
 * builds it, and one run (two input modules reading a file of messages made with the package's own
 * calls) for the output, input, process, filter, to-blob and debug modules.
 */
public class EmeraldJobsTest implements EmeraldMessageFieldTypes {

    @TempDir
    static File dir;

    static File msgs;
    static File out;
    static File out2;
    /**
     * Messages in write order, alert then heartbeat three times, so the even indexes are the
     * alerts.
     */
    static List<EmeraldMessage> sent = new ArrayList<>();
    /**
     * A heartbeat written into out2 before the job runs, which the appending output module has to
     * keep.
     */
    static EmeraldMessage preHeartbeat;
    /**
     * Every line of the job's log file, read once main has returned.
     */
    static List<String> log;

    /** Collects received messages. */
    static class Collector implements EmeraldMessageDispatch {
        final List<EmeraldMessage> messages = new Vector<>();

        public void dispatch_message(EmeraldMessage message, EmeraldMessageSource source) {
            messages.add(message);
        }
    }

    /**
     * Parses the example spec from the class path and registers its templates; the ids 0x100 and
     * 0x200 used below are looked up there.
     */
    static EmeraldTemplateRegistry exampleRegistry() throws Exception {
        EmeraldMessageSpecifierCollection specs = new EmeraldMessageSpecifierCollection();
        specs.parse_resource("emerald/example.spec");
        EmeraldTemplateRegistry registry = new EmeraldTemplateRegistry();
        specs.register_templates(registry);
        return registry;
    }

    static EmeraldMessage heartbeat(EmeraldTemplateRegistry registry, int n) throws Exception {
        // The template is deep-copied so setting fields never touches the registry's copy;
        // sequence numbers from 100 keep heartbeats apart from the alerts' 0 to 2.
        EmeraldMessage h = registry.findTemplate(0x100, -1).deepCopy();
        h.sequenceNumber = 100 + n;
        h.findSubField("sender").setValue("hb" + n);
        h.findSubField("uptime").setValue(Long.valueOf(1000 * n));
        return h;
    }

    static void write(File file, List<EmeraldMessage> messages) throws Exception {
        // Opens a fresh interface on one file, sends each message, each send having to report 1,
        // and shuts down with a 1000 ms wait before the file is read.
        EmeraldInterface iface = new EmeraldInterface("emj_maker");
        iface.addOutputFile(file.getPath(), false);
        for (EmeraldMessage m : messages) {
            assertEquals(1, iface.sendMessage(m));
        }
        iface.shutdown(1000, false);
    }

    static List<EmeraldMessage> read(File file) throws Exception {
        // Reads until the interface has no input transports left or 5000 ms pass; the messages are
        // those handed to the Collector.
        final EmeraldInterface iface = new EmeraldNetEvent("emj_reader");
        Collector c = new Collector();
        iface.addHandler(c);
        iface.addInputFile(file.getPath(), false);
        long end = System.currentTimeMillis() + 5000;
        while ((iface.numInputTransports() > 0) && (System.currentTimeMillis() < end)) {
            Thread.sleep(50);
        }
        iface.shutdown();
        return c.messages;
    }

    /**
     * Writes the lines as UTF-8; used for job XML and for specs.
     */
    static void writeJob(File job, String... lines) throws Exception {
        Files.write(job.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
    }

    static List<String> logLines(String part) {
        return log.stream().filter(l -> l.contains(part)).collect(Collectors.toList());
    }

    /**
     * Parses an XML snippet and returns its root element, since the module constructors take a
     * Node.
     */
    static org.w3c.dom.Node node(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    /**
     * Writes three alerts and three heartbeats, then runs the job: "emj_in" (Keep_Buffer) feeds a
     * monitor, EmeraldToBlob, EmeraldOutputModule (MessageKey) and a debug module, and a filter
     * module passing heartbeats to another debug module; "emj_alerts" (an Input_Filter passing
     * alerts) feeds an output module appending to a file.
     */
    @BeforeAll
    static void runJob() throws Exception {
        EmeraldTemplateRegistry registry = exampleRegistry();
        // Three rounds of one alert and one heartbeat, so sent ends with six messages.
        for (int n = 0; n < 3; n++) {
            EmeraldMessage m = registry.findTemplate(0x200, -1).deepCopy();
            m.sequenceNumber = n;
            m.findSubField("time").setValue("2026-01-0" + (n + 1) + "T00:00:00.000Z");
            // Severity is 2 only when n is 1, so the monitor sees 1, 2, 1: value 1 twice and value
            // 2 once.
            m.findSubField("severity").setValue((n == 1) ? "2" : "1");
            m.findSubField("count").setValue(Integer.valueOf(n));
            m.findSubField("text").setValue("alert " + n);
            m.findSubField("payload").setValue("0xcafe");
            m.findSubField("address").setValue("10.0.0." + n);
            m.findSubField("origin.host").setValue("host" + n);
            m.findSubField("origin.port").setValue("80");
            sent.add(m);
            sent.add(heartbeat(registry, n));
        }
        msgs = new File(dir, "msgs.em");
        out = new File(dir, "out.em");
        out2 = new File(dir, "out2.em");
        write(msgs, sent);
        preHeartbeat = heartbeat(registry, 9);
        // out2 already holds one heartbeat before the job appends to it.
        write(out2, Arrays.asList(preHeartbeat));

        File job = new File(dir, "job.xml");
        // $Dir is resolved from the -DDir argument given to main. emj_in reads all six messages;
        // emj_alerts reads the same file, but its Input_Filter passes only alertmsg; the Name_Map
        // binds alertmsg to 512 and hb to 256.
        writeJob(job,
            "<MPS-Job>",
            "  <Modules>",
            "    <Service-Module name='emj_ems' class='com.lorsalix.mps.net.EmeraldMessageService'>",
            "      <Global_Specifications>emerald/example.spec</Global_Specifications>",
            "      <Name_Map><alertmsg message_id='512'/><hb message_id='256'/></Name_Map>",
            "    </Service-Module>",
            "    <Input-Module name='emj_in' class='com.lorsalix.mps.net.EmeraldInputModule' Keep_Buffer='true'>",
            "      <Interface_Class>com.lorsalix.emerald.message.EmeraldNetEvent</Interface_Class>",
            "      <Transports><file_in name='$Dir/msgs.em'/></Transports>",
            "    </Input-Module>",
            "    <Input-Module name='emj_alerts' class='com.lorsalix.mps.net.EmeraldInputModule'>",
            "      <Input_Filter class='com.lorsalix.mps.net.EmeraldFilterModule' Message_Service='emj_ems'",
            "                    Allowed_Message_Names='alertmsg'/>",
            "      <Transports><file_in name='$Dir/msgs.em'/></Transports>",
            "    </Input-Module>",
            "    <Processing-Module name='emj_mon' class='com.lorsalix.mps.net.EmeraldProcessModule'>",
            "      <Monitors><sev Field_Name='severity' Count_Trigger='1' Diagnostic_Level='warning'",
            "                     Date_Format=\"'stamp'\"/></Monitors>",
            "    </Processing-Module>",
            "    <Processing-Module name='emj_blob' class='com.lorsalix.mps.net.EmeraldToBlob' CodecName='eTCF_EmeraldBig'/>",
            "    <Processing-Module name='emj_out' class='com.lorsalix.mps.net.EmeraldOutputModule' MessageKey='message'>",
            "      <Transports><file name='$Dir/out.em'/></Transports>",
            "    </Processing-Module>",
            "    <Processing-Module name='emj_dbg' class='com.lorsalix.mps.util.MPSDebugModule' Diag_Level='significant'/>",
            "    <Processing-Module name='emj_hb' class='com.lorsalix.mps.net.EmeraldFilterModule'",
            "                       Message_Service='emj_ems' Allowed_Message_Names='hb'/>",
            "    <Processing-Module name='emj_hbdbg' class='com.lorsalix.mps.util.MPSDebugModule' Diag_Level='significant'/>",
            "    <Processing-Module name='emj_out2' class='com.lorsalix.mps.net.EmeraldOutputModule'>",
            "      <Transports><file name='$Dir/out2.em' append='true'/></Transports>",
            "    </Processing-Module>",
            "  </Modules>",
            "  <Flow>",
            "    <emj_mon inputs='emj_in'/>",
            "    <emj_blob inputs='emj_mon'/>",
            "    <emj_out inputs='emj_blob'/>",
            "    <emj_dbg inputs='emj_out'/>",
            "    <emj_hb inputs='emj_in'/>",
            "    <emj_hbdbg inputs='emj_hb'/>",
            "    <emj_out2 inputs='emj_alerts'/>",
            "  </Flow>",
            "</MPS-Job>");
        File logFile = new File(dir, "log.txt");
        try {
            // -err sends the log to log.txt; the finally detaches the log file even if main
            // throws.
            MessageProcessingSystem.main(new String[] {
                "-xml=" + job, "-DDir=" + dir, "-err=" + logFile });
        } finally {
            Logger.LogSetFile(null);
        }
        log = Files.readAllLines(logFile.toPath(), StandardCharsets.UTF_8);
    }

    /** Job 1: the service as the program builds it; templates and messages by name and id. */
    @Test
    public void messageServiceAnswersByNameAndId() throws Exception {
        File svcOut = new File(dir, "svc_out.em");
        File twice = new File(dir, "twice.spec");
        // Message 0x300 has a time field and a vector inner holding another time field, for the
        // check on how often the time modifier is listed.
        writeJob(twice, "message twice 0x300", "field time timestamp", "field inner vector",
                 "field time timestamp", "end", "end");
        File job = new File(dir, "service.xml");
        writeJob(job,
            "<MPS-Job>",
            "  <Modules>",
            "    <Service-Module name='emj_fields' class='com.lorsalix.mps.MPSDefineFieldsSvc'>",
            "      <text type='string' value='from-map'/>",
            "      <severity type='byte' value='5'/>",
            "    </Service-Module>",
            "    <Service-Module name='emj_svc' class='com.lorsalix.mps.net.EmeraldMessageService' requires='emj_fields'>",
            "      <Global_Specifications>emerald/example.spec " + twice + "</Global_Specifications>",
            "      <Name_Map>",
            "        <alertmsg message_id='512'/>",
            "        <hb message_id='256' num_fields='3'/>",
            "        <ialert message_id='512' interface='emj_iface'/>",
            "      </Name_Map>",
            "      <Modifiers>",
            "        <field name='time' callback='EMSFCurTimeStamp'/>",
            "        <message name='alertmsg' callback='EMSMFromService(emj_fields)'/>",
            "        <message message_id='256' callback='EMSMFromMap' static='true'/>",
            "      </Modifiers>",
            "      <Interfaces>",
            "        <emj_iface Specifications_Enforced='true'>",
            "          <Specifications>emerald/example.spec</Specifications>",
            "          <Transports><file name='" + svcOut + "'/></Transports>",
            "        </emj_iface>",
            "      </Interfaces>",
            "    </Service-Module>",
            "  </Modules>",
            "</MPS-Job>");
        Properties args = new Properties();
        args.setProperty("xml", job.getPath());
        // Builds the job from the file as main would, leaving emj_svc registered for lookup
        // through MPSServiceProxy.
        MessageProcessingSystem.CreateMPSRunable(job.getPath(), args, new Properties(), null);
        EmeraldMessageService svc = (EmeraldMessageService) MPSServiceProxy.GetServiceModule("emj_svc");
        assertNotNull(svc);

        EmeraldMessage template = svc.getTemplate("alertmsg");
        // The name and the decimal id 512 give the very same template object.
        assertSame(template, svc.getTemplate("512"));
        assertEquals(0x200, template.messageID);
        // The example alert has 11 fields, and the hb entry's num_fields of 3 gives a three-field
        // template.
        assertEquals(11, template.numFields());
        assertEquals(3, svc.getTemplate("hb").numFields());
        assertNull(svc.getTemplate("nosuch"));

        long before = System.currentTimeMillis();
        EmeraldMessage m = svc.getMessage("alertmsg");
        // getMessage returns a new message filled by the modifiers: text and severity from
        // emj_fields and a current time, while the template's own text stays null.
        assertNotSame(template, m);
        assertEquals("from-map", m.findSubField("text").value);
        assertEquals(Byte.valueOf((byte) 5), m.findSubField("severity").value);
        assertTrue(((EmeraldTimeStamp) m.findSubField("time").value).getTime() >= before);
        assertTrue(m.findSubField("origin").isPresent);
        assertEquals("from-map", svc.getMessage(512L).findSubField("text").value);
        assertNull(template.findSubField("text").value);

        // With a field count, the three-field heartbeat is found and a count of 5 finds nothing.
        EmeraldMessage h = svc.getMessage(256L, 3);
        assertTrue(h.findSubField("time").isPresent);
        assertNull(h.findSubField("sender").value);
        assertNull(svc.getMessage(256L, 5));
        // The time modifier matches two fields of "twice" and is listed once.
        assertEquals(1, svc.getTemplateEntry(0x300L, -1, null).dyn_cb_field.length);
        assertTrue(svc.getMessage(0x300L).findSubField("inner.time").isPresent);

        // emj_iface was built by the service with its single file transport; the id-7 message
        // below is not sent, so only the ialert message reaches svcOut.
        EmeraldInterface iface = EmeraldInterface.FindInterface("emj_iface");
        assertEquals(1, iface.numTransports());
        EmeraldMessage im = svc.getMessage("ialert");
        assertEquals("from-map", im.findSubField("text").value);
        assertEquals(1, iface.sendMessage(im));
        assertEquals(0, iface.sendMessage(new EmeraldMessage(7, null)));
        iface.shutdown(1000, false);
        assertEquals(Arrays.asList(im), read(svcOut));
    }

    /** Job 2: each message of the maps (MessageKey) written; Finished flushed the files. */
    @Test
    public void outputModuleWritesMessages() throws Exception {
        // emj_out wrote the message taken from each blob map under MessageKey, so out.em must
        // equal msgs.em byte for byte.
        assertArrayEquals(Files.readAllBytes(msgs.toPath()), Files.readAllBytes(out.toPath()));
        // The pre-written heartbeat plus the three alerts that passed the Input_Filter.
        assertEquals(4, read(out2).size());
    }

    /** Job 3: file out, file in and out again gives equal messages; the Input_Filter dropped 3. */
    @Test
    public void inputModuleRoundTrip() throws Exception {
        assertEquals(sent, read(msgs));
        List<EmeraldMessage> expected = new ArrayList<>();
        expected.add(preHeartbeat);
        // Indexes 0, 2 and 4 of sent are the three alerts, after the heartbeat already in the
        // file.
        expected.addAll(Arrays.asList(sent.get(0), sent.get(2), sent.get(4)));
        assertEquals(expected, read(out2));
        List<String> rejected = logLines("Rejected message");
        assertEquals(3, rejected.size());
        // The three rejected messages are the heartbeats.
        assertTrue(rejected.stream().allMatch(l -> l.contains("id=0x100")));
    }

    /** Job 4: the severity monitor fires once past Count_Trigger and logs all tallies at the end. */
    @Test
    public void processModuleMonitors() {
        // Severity was set to 1, 2, 1, and the three heartbeats have no severity, so they are
        // counted as <failed-lookup>. Date_Format 'stamp' is a quoted literal, so every time
        // prints as stamp.
        assertEquals(1, logLines("warning: severity(byte)=1 count=2 unlogged from stamp to stamp").size());
        assertEquals(1, logLines("warning: severity(byte)=1 count=2 from stamp to stamp").size());
        assertEquals(1, logLines("warning: severity(byte)=2 count=1 unlogged at stamp").size());
        assertEquals(1, logLines("warning: severity <failed-lookup> count=3 from stamp to stamp").size());
    }

    /** Job 5: the filter module passes only heartbeats (Allowed_Message_Names of its service). */
    @Test
    public void filterModulePassesAllowedNames() {
        // emj_hbdbg must see the three heartbeats, no alert and one Finished.
        List<String> passed = logLines("emj_hbdbg process");
        assertEquals(3, passed.stream().filter(l -> l.contains("EmeraldMessage(id=0x100")).count());
        assertEquals(0, passed.stream().filter(l -> l.contains("EmeraldMessage(id=0x200")).count());
        assertEquals(1, passed.stream().filter(l -> l.contains("MPSSignal_Finished")).count());
    }

    /** Job 6: each message becomes a {message, blob} map. */
    @Test
    public void toBlobMakesMessageAndBlob() {
        // Each of the six messages reaches emj_dbg as a two-entry Hashtable.
        assertEquals(6, logLines("emj_dbg process").stream().filter(l -> l.endsWith("java.util.Hashtable{2}:")).count());
        assertEquals(3, logLines("value: EmeraldMessage(id=0x200").size());
        assertEquals(3, logLines("value: EmeraldMessage(id=0x100").size());
        // The blobs are the encoded messages, so their lengths add up to the file's.
        List<String> blobs = logLines("value: byte[");
        assertEquals(6, blobs.size());
        long total = 0;
        for (String l : blobs) {
            // Takes the length n out of a logged value of the form byte[n].
            total += Long.parseLong(l.replaceAll(".*value: byte\\[(\\d+)\\].*", "$1"));
        }
        assertEquals(msgs.length(), total);
    }

    /** A failed encoding gives no blob; the value of a message lacking the monitored field is null. */
    @Test
    public void failedEncodingAndMissingFieldGiveNull() throws Exception {
        // Encoding this message fails, so the map holds a single entry and no blob.
        Map<?, ?> map = (Map<?, ?>) new EmeraldToBlob(node("<b/>")).process(new EmeraldMessage(0, null));
        assertEquals(1, map.size());
        assertNull(map.get("blob"));
        // The id-7 message has no severity field, so both forms of the last observed value are
        // null.
        EmeraldFieldMonitor mon = new EmeraldFieldMonitor(node("<m Field_Name='severity'/>"));
        mon.observation(new EmeraldMessage(7, null));
        assertNull(mon.lastObservation("value"));
        assertNull(mon.lastObservation("value_string"));
    }

    /** Job 7: the debug module logs messages with their nested fields. */
    @Test
    public void debugModuleLogsNestedFields() {
        // origin is field 10 of every alert, holding two subfields; host2 is only in the third
        // alert; payload is logged from the bytes set in each alert.
        assertEquals(3, logLines("field[10]: origin(vector)[2]:").size());
        assertEquals(1, logLines("field[0]: host(string)=host2").size());
        assertEquals(3, logLines("field[7]: payload(bytes)=cafe").size());
    }
}
