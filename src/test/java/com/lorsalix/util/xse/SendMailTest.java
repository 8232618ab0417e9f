/*
 * Tests that SendMail, built from a Processing-Module element, reports failures through its
 * "status" symbol, a nonzero rLong code and a message in rString. One test points it at a loopback
 * port where nothing listens; the other leaves out the "to" recipient.
 */
package com.lorsalix.util.xse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorsalix.util.expression.SymbolExpr;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class SendMailTest {

    private static Element Parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
    }

    /** A loopback port where nothing listens. */
    private static int FreePort() throws Exception {
        // Port 0 asks the system for a free port; closing it leaves the port with no listener, so
        // a connection there is refused.
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        return port;
    }

    @Test
    void unreachableServerSetsErrorStatus() throws Exception {
        Element e = Parse("<Processing-Module name='mail' smtp_host='127.0.0.1' smtp_port='" + FreePort()
                          + "' from='mps@example.org'><to>a@example.org</to><subject>s</subject></Processing-Module>");
        // Status is read straight after construction, so the test expects the attempt and its
        // result to be in place by then.
        SymbolExpr status = new SendMail(e, null).getSymbol("status");
        assertNotNull(status);
        assertNotEquals(0L, status.rLong);
        assertTrue(status.rString.length() > 0, status.rString);
    }

    @Test
    void missingRecipientSetsErrorStatus() throws Exception {
        SendMail mail = new SendMail(Parse("<Processing-Module name='mail' smtp_host='127.0.0.1'/>"), null);
        // With no "to" the code is ERROR_OTHER and the message names "to" in quotes.
        assertEquals(SendMail.ERROR_OTHER, mail.getSymbol("status").rLong);
        assertTrue(mail.getSymbol("status").rString.contains("\"to\""));
        // A symbol name SendMail does not define gives null.
        assertNull(mail.getSymbol("other"));
    }
}
