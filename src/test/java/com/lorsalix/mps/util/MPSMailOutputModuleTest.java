/*
 * Runs a mail job synchronously through MessageProcessingSystem.main against an SMTP server
 * started for each test, then checks the mailboxes, one module's status symbol and a rollover log.
 * Each input line goes to three mail modules. For the blackboard-linked module "mail",
 * MPSMakeCollection with capacity 1 wraps each line in a Map, and MPSObjectQueue puts it on the
 * blackboard list "alerts". Its subject placeholders are filled from that Map. After the run the
 * test adds its own Map to that list and calls process directly.
 */
package com.lorsalix.mps.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.Managers;
import com.icegreen.greenmail.imap.ImapHostManager;
import com.icegreen.greenmail.mail.MailAddress;
import com.icegreen.greenmail.server.AbstractServer;
import com.icegreen.greenmail.smtp.SmtpManager;
import com.icegreen.greenmail.smtp.SmtpState;
import com.icegreen.greenmail.user.UserManager;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.lorsalix.mps.MPSServiceProxy;
import com.lorsalix.mps.MessageProcessingSystem;
import com.lorsalix.util.expression.SymbolExpr;

import jakarta.mail.Address;
import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The mail job: an MPS run that mails each line to a GreenMail server on 127.0.0.1, with the
 * subject filled from the Map that an MPSObjectQueue put on the blackboard, and a refused
 * recipient recorded in the status symbol.
 */
public class MPSMailOutputModuleTest {

    @TempDir
    File dir;

    private GreenMail greenMail;

    /** GreenMail on a free loopback port, refusing RCPT for the user "refused" with 550. */
    @BeforeEach
    void startServer() {
        // Port 0 lets the server pick a free loopback port; the job later reads it through
        // getSmtp().getPort().
        greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp")) {
            // The SMTP manager is replaced by one that refuses a recipient, while the user and
            // IMAP managers stay the original ones, so accepted mail lands in the usual mailboxes.
            protected Map<String, AbstractServer> createServices(ServerSetup[] setups, Managers m) {
                return super.createServices(setups, new Managers() {
                    private final SmtpManager smtp = new SmtpManager(m.getImapHostManager(), m.getUserManager()) {
                        public String checkRecipient(SmtpState state, MailAddress rcpt) {
                            // A non-null string is the reply that rejects RCPT; null accepts the
                            // recipient.
                            return "refused".equals(rcpt.getUser()) ? "550 5.1.1 mailbox unavailable" : null;
                        }
                    };

                    public SmtpManager getSmtpManager() {
                        return smtp;
                    }

                    public UserManager getUserManager() {
                        return m.getUserManager();
                    }

                    public ImapHostManager getImapHostManager() {
                        return m.getImapHostManager();
                    }
                });
            }
        };
        greenMail.start();
    }

    @AfterEach
    void stopServer() {
        // Stopped after each test, so every test starts on a new port with empty mailboxes.
        greenMail.stop();
    }

    /** "recipients|subject|body" of each mail received, one per mailbox, sorted. */
    private List<String> received() throws Exception {
        // One entry per delivered copy, so a mail to two recipients yields two identical entries.
        List<String> list = new ArrayList<>();
        for (MimeMessage m : greenMail.getReceivedMessages()) {
            List<String> to = new ArrayList<>();
            for (Address a : m.getAllRecipients()) {
                to.add(a.toString());
            }
            // Recipients joined with commas in header order, then subject and body; the body is
            // trimmed of its line end.
            list.add(String.join(",", to) + "|" + m.getSubject() + "|" + String.valueOf(m.getContent()).trim());
        }
        // Sorting makes the comparison independent of the order of delivery.
        Collections.sort(list);
        return list;
    }

    @Test
    public void mailsEachLineAndRecordsRefusal() throws Exception {
        File in = new File(dir, "in.txt");
        File out = new File(dir, "out.txt");
        File job = new File(dir, "mail.xml");
        Files.write(in.toPath(), Arrays.asList("alpha", "beta"), StandardCharsets.UTF_8);
        // Attributes shared by the three mail modules; the SMTP port comes from the declare
        // element.
        String mail = "class=\"com.lorsalix.mps.util.MPSMailOutputModule\" smtp_host=\"127.0.0.1\" from=\"mps@example.org\" ";
        Files.write(job.toPath(), Arrays.asList(
            "<MPS-Job>",
            "  <declare System_Name=\"mailtest\" smtp_port=\"" + greenMail.getSmtp().getPort() + "\"/>",
            "  <Modules>",
            "    <Service-Module name=\"mailtest_bb\" class=\"com.lorsalix.mps.util.MPSBlackboardService\"/>",
            "    <Input-Module name=\"in\" class=\"com.lorsalix.mps.MPSInputModuleFile\" Input_File=\"" + in + "\"/>",
            "    <Processing-Module name=\"coll\" class=\"com.lorsalix.mps.util.MPSMakeCollection\"><map capacity=\"1\"/></Processing-Module>",
            "    <Processing-Module name=\"alerts\" class=\"com.lorsalix.mps.util.MPSObjectQueue\" blackboard=\"mailtest_bb\"/>",
            "    <Processing-Module name=\"mail\" " + mail + "blackboard=\"mailtest_bb:alerts\" subject=\"Alert %{alpha}%{beta}%{host}\">",
            "      <to>ops@example.org, dev@example.org</to>",
            "    </Processing-Module>",
            "    <Processing-Module name=\"plain\" " + mail + "to=\"plain@example.org\" subject=\"Line\"/>",
            "    <Processing-Module name=\"bad\" " + mail + "to=\"ok@example.org, refused@example.org\"/>",
            "    <Processing-Module name=\"out\" class=\"com.lorsalix.mps.util.MPSRolloverLog\" Log_File=\"" + out + "\"/>",
            "  </Modules>",
            "  <Flow>",
            "    <coll inputs=\"in\"/>",
            "    <alerts inputs=\"coll\"/>",
            "    <mail inputs=\"in\"/>",
            "    <plain inputs=\"in\"/>",
            "    <bad inputs=\"in\"/>",
            "    <out inputs=\"bad\"/>",
            "  </Flow>",
            "</MPS-Job>"), StandardCharsets.UTF_8);

        // Runs in this thread, so the assertions follow the end of the job. Each Map holds only
        // its own line as key, so "alpha" fills only %{alpha}; %{beta} or %{alpha} and %{host}
        // stay literal. The bad module delivered to no mailbox at all, not even its accepted
        // recipient.
        MessageProcessingSystem.main(new String[] { "-xml=" + job });

        // Each line paired with its own Map; a mail to two recipients lands in two mailboxes.
        assertEquals(Arrays.asList(
            "ops@example.org,dev@example.org|Alert %{alpha}beta%{host}|beta",
            "ops@example.org,dev@example.org|Alert %{alpha}beta%{host}|beta",
            "ops@example.org,dev@example.org|Alert alpha%{beta}%{host}|alpha",
            "ops@example.org,dev@example.org|Alert alpha%{beta}%{host}|alpha",
            "plain@example.org|Line|alpha",
            "plain@example.org|Line|beta"), received());

        // The refused mail was not sent, its status holds the reply code, and the lines passed on.
        MessageProcessingSystem mps = MessageProcessingSystem.GetSystemByName("mailtest");
        // The job has ended, but the system is still found by name, and its module instances can
        // be inspected.
        MPSMailOutputModule bad = (MPSMailOutputModule) mps.find_processing_module("bad").get_module_instance();
        SymbolExpr status = bad.getSymbol("status");
        // rLong holds the reply code of the refusal and rString its text.
        assertEquals(550L, status.rLong);
        assertTrue(status.rString.contains("mailbox unavailable"), status.rString);
        // The bad module is the only input of out, so both lines still passed on after the
        // refusal.
        assertEquals(Arrays.asList("alpha", "beta"), Files.readAllLines(out.toPath(), StandardCharsets.UTF_8));

        // Subject and body are filled from the Map: a Map put on the blackboard list, then a message.
        Map<String, String> attribs = new HashMap<>();
        // name fills the body below and host fills %{host} in the subject, giving "Dear Ann" and
        // "web1".
        attribs.put("name", "Ann");
        attribs.put("host", "web1");
        ((List) ((Map) MPSServiceProxy.GetServiceModule("mailtest_bb")).get("alerts")).add(attribs);
        MPSMailOutputModule mailer = (MPSMailOutputModule) mps.find_processing_module("mail").get_module_instance();
        // process returns its input unchanged; the filled text goes only into the mail.
        assertEquals("Dear %{name}", mailer.process("Dear %{name}"));
        // This Map has no alpha or beta keys, so those placeholders stay as written.
        assertTrue(received().contains("ops@example.org,dev@example.org|Alert %{alpha}%{beta}web1|Dear Ann"), received().toString());
        // status is back to 0 after this send succeeded.
        assertEquals(0L, mailer.getSymbol("status").rLong);
        // without a name attribute, the blackboard is still linked
        assertTrue(new MPSMailOutputModule(MPSUtilRulesTest.element("<Processing-Module to='a@example.org'"
                + " blackboard='mailtest_bb:alerts'/>")).isGood());
    }
}
