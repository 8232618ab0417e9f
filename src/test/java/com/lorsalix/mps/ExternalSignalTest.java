/*
 * Tests an input module that turns matching signals into messages. The job has one
 * MPSExternalSignal input with Regex ^ext.* and a Payload element, and it feeds a collector.
 * Signals arrive both from direct DispatchSignal calls and from lines appended to a watched file.
 * The collector should end with the two matches followed by a Finished message.
 */
package com.lorsalix.mps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorsalix.util.Signaler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Node;

/**
 * MPSExternalSignal: signals matching Regex, from Signaler.DispatchSignal or a signal file,
 * become MPSSignal_External messages; a terminated module sends Finished.
 */
public class ExternalSignalTest {

    @TempDir
    File dir;

    @Test
    public void turnsMatchingSignalsIntoMessages() throws Exception {
        File sig = new File(dir, "signals.txt");
        // The file exists but is empty when it is added as a source, so its only lines are the
        // ones appended below.
        Files.write(sig.toPath(), new byte[0]);
        String xml = "<MPS-Job><Modules>\n"
                + "<Input-Module name=\"ext\" class=\"com.lorsalix.mps.MPSExternalSignal\" Daemon=\"false\""
                + " Regex=\"^ext.*\"><Payload><p>x</p></Payload></Input-Module>\n"
                + "<Processing-Module name=\"c_ext\" class=\"com.lorsalix.mps.CollectModule\"/>\n"
                + "</Modules><Flow><c_ext inputs=\"ext\"/></Flow></MPS-Job>";
        MPSJobs.LogCapture log = new MPSJobs.LogCapture();
        Object me = new Object();
        try {
            MessageProcessingSystem mps = MPSJobs.build(dir, "terminal", xml);
            mps.changeInputState("begin");
            Signaler.AddFileSource(sig.getPath());
            // Only signals matching ^ext.* become messages: "ext one" passes and "other" is
            // dropped; me is kept as the message's source.
            Signaler.DispatchSignal("ext one", me);
            Signaler.DispatchSignal("other", me);
            Files.write(sig.toPath(), "other\next two\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
            // Waits for both matches before stopping the input, so Finished arrives third.
            assertTrue(MPSJobs.await(() -> MPSJobs.got("c_ext").size() >= 2, 5000));
            MPSJobs.run(mps, 0, "ext");
        }
        finally {
            // Signaler's sources are static, so the file source is removed even when an assertion
            // fails.
            Signaler.KillAllSources();
            log.stop();
        }
        List<Object> got = MPSJobs.got("c_ext");
        assertEquals(3, got.size(), got.toString());
        MPSSignal_External one = (MPSSignal_External) got.get(0);
        assertEquals("ext one", one.what);
        assertSame(me, one.source);
        // The payload is the Payload element node itself, not its child.
        assertEquals("Payload", ((Node) one.payload).getNodeName());
        assertEquals("ext two", ((MPSSignal_External) got.get(1)).what);
        assertTrue(got.get(2) instanceof MPSSignal_Finished);
    }
}
