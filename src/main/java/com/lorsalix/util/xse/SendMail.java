package com.lorsalix.util.xse;

import com.lorsalix.util.Logger;
import com.lorsalix.util.Utilities;
import com.lorsalix.util.XMLFileGenerator;
import com.lorsalix.util.expression.SymbolExpr;

import com.sun.mail.smtp.SMTPAddressFailedException;
import com.sun.mail.smtp.SMTPSendFailedException;

import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Sends mail over SMTP (JavaMail), with the settings read from an element, e.g.
 * <pre>
 * &lt;... smtp_host="127.0.0.1" smtp_port="25" from="mps@example.org"
 *      to="a@example.org, b@example.org" subject="MPS report" text="Hello"/&gt;
 * </pre>
 * Each setting is an attribute or a child element of that name (<code>&lt;to&gt;…&lt;/to&gt;</code>);
 * when the element has neither, it is the generator's symbol <code>name:setting</code> or
 * <code>setting</code>, where name is the element's name attribute. Defaults: smtp_host
 * localhost, smtp_port 25, subject and text empty; from defaults to JavaMail's local address;
 * to is required. Every setting and the body pass through {@link #systemSubstitution} when a
 * mail is sent.
 * <p>
 * The symbol <code>status</code> holds the result: rLong 0 on success, otherwise the SMTP reply
 * code of a refusal or {@link #ERROR_OTHER}, with the error text in rString.
 */
public class SendMail extends Logger {

    /** Name of the status symbol. */
    private static final String STATUS_SYMBOL = "status";

    /** Status code of an error without an SMTP reply code. */
    public static final long ERROR_OTHER = 1;

    /** The settings. */
    protected String smtp_host;
    protected String smtp_port;
    protected String from;
    protected String to;
    protected String subject;
    protected String text;

    /** The element's name attribute, or null. */
    protected String module_name;

    /** The status symbol. */
    protected SymbolExpr status = new SymbolExpr();

    private XMLFileGenerator generator;

    /**
     * Reads the settings and, when they are complete, calls {@link #initializeSend}. A missing
     * setting is recorded in the status symbol.
     */
    public SendMail(Node node, XMLFileGenerator generator) {
        this.generator = generator;
        Element element = (Element) node;
        if (element.hasAttribute("name")) {
            module_name = element.getAttribute("name");
        }
        smtp_host = setting(element, "smtp_host", "localhost");
        smtp_port = setting(element, "smtp_port", "25");
        from = setting(element, "from", null);
        to = setting(element, "to", null);
        subject = setting(element, "subject", "");
        text = setting(element, "text", "");
        if (to == null) {
            saveStatus(new IllegalArgumentException("missing setting \"to\""));
            return;
        }
        initializeSend(node);
    }

    /** The setting from the element's attribute, its child element, the symbols, or dflt. */
    private String setting(Element element, String setting, String dflt) {
        if (element.hasAttribute(setting)) {
            return element.getAttribute(setting);
        }
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if ((child.getNodeType() == Node.ELEMENT_NODE) && setting.equals(child.getNodeName())) {
                return child.getTextContent().trim();
            }
        }
        String value = null;
        if (generator != null) {
            if (module_name != null) {
                value = generator.getValue(module_name + ":" + setting);
            }
            if (value == null) {
                value = generator.getValue(setting);
            }
        }
        return (value != null) ? value : dflt;
    }

    /** Sends one mail with the text setting as its body; subclasses may send otherwise. */
    protected void initializeSend(Node node) {
        try {
            sendMail(text);
        }
        catch (Exception e) {
            saveStatus(e);
        }
    }

    /** Expands the text of a setting or body before sending; here by Utilities.SystemSubstitution. */
    protected String systemSubstitution(String s) {
        return Utilities.SystemSubstitution(s);
    }

    /** Returns the named symbol, or null when undefined; the only symbol is the status. */
    public SymbolExpr getSymbol(String name) {
        return STATUS_SYMBOL.equals(name) ? status : null;
    }

    /**
     * Sends one mail with the given body and sets the status to 0.
     *
     * @throws MessagingException when a setting is bad or the server refuses the mail
     */
    public void sendMail(String body) throws MessagingException {
        Properties props = new Properties();
        props.put("mail.smtp.host", systemSubstitution(smtp_host));
        props.put("mail.smtp.port", systemSubstitution(smtp_port));
        MimeMessage message = new MimeMessage(Session.getInstance(props));
        if (from != null) {
            message.setFrom(new InternetAddress(systemSubstitution(from)));
        }
        else {
            message.setFrom();
        }
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(systemSubstitution(to)));
        message.setSubject(systemSubstitution(subject));
        message.setText((body == null) ? "" : systemSubstitution(body));
        message.setSentDate(new Date());
        Transport.send(message);
        synchronized (status) {
            status.rLong = 0;
            status.rString = null;
        }
    }

    /**
     * Records a failure in the status symbol and logs it. The code is the SMTP reply code when
     * the server refused the mail (its reply is added to the text), else {@link #ERROR_OTHER}.
     */
    public void saveStatus(Exception e) {
        long code = ERROR_OTHER;
        String reason = String.valueOf(e.getMessage());
        for (Exception x = e; x != null; ) {
            if (x instanceof SMTPAddressFailedException) {
                code = ((SMTPAddressFailedException) x).getReturnCode();
            }
            else if (x instanceof SMTPSendFailedException) {
                code = ((SMTPSendFailedException) x).getReturnCode();
            }
            if (code != ERROR_OTHER) {
                if (x != e) {
                    reason += ": " + x.getMessage();
                }
                break;
            }
            x = (x instanceof MessagingException) ? ((MessagingException) x).getNextException() : null;
        }
        synchronized (status) {
            status.rLong = code;
            status.rString = reason;
        }
        logError(((module_name != null) ? module_name : "SendMail") + ": mail not sent (" + code + "): " + e);
    }
}
