package com.lorsalix.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The configuration preprocessor: parses an XML file into a DOM, removes comments and every node
 * for which {@link #processNode} returns -1, and resolves symbol references.
 * <p>
 * Symbols come from a properties file, then the command line (which wins), then
 * <code>&lt;declare name="value" .../&gt;</code> elements, which set only symbols not given by the
 * file or the command line and are dropped from the result.
 * <p>
 * A reference is <code>$name</code> or <code>$name[default]</code>: the name is made of letters,
 * digits and '_'; the default (which may hold references, and brackets in pairs) is used when the
 * symbol is unknown. A '$' not followed by a name or '[' stays as it is. The walk resolves text
 * content and declare values; attribute values are resolved by subclasses, in their own context,
 * through {@link #_resolvedString}.
 */
public class XMLFileGenerator extends Logger {

    /** The reserved element that defines symbols. */
    private static final String DeclareNode = "declare";

    /** Symbol look-up and error reporting for references. */
    protected static class _XMLFGExprFactory {
        private final XMLFileGenerator generator;

        public _XMLFGExprFactory(XMLFileGenerator generator) {
            this.generator = generator;
        }

        /** Reports a malformed reference; this one prints it to standard error. */
        public void yyerror(String message) {
            System.err.println(message);
        }

        /** The value of the symbol, or null when unknown. */
        public String getValue(String key) {
            return (key == null) ? null : generator._symbols.getProperty(key);
        }
    }

    protected _XMLFGExprFactory _symbolFactory;
    /** The document element after {@link #parse}. */
    protected Node _rootNode;
    /** Failed and malformed references counted since the last reset. */
    protected int _errorCount;

    private Properties _symbols = new Properties();
    /** Symbols from the properties file or the command line, which declare does not replace. */
    private Set _given = new HashSet();
    private StringBuffer _errLine = new StringBuffer();

    protected XMLFileGenerator() {
        _symbolFactory = new _XMLFGExprFactory(this);
    }

    /** The value of a symbol, or null when unknown. */
    public String getValue(String key) {
        return _symbolFactory.getValue(key);
    }

    /**
     * Loads the symbols, parses the file and walks the document from its element.
     *
     * @param xmlFile the XML file; null fails
     * @param propsFile a properties file of symbols, or null
     * @param cliProps the command line symbols, or null
     * @return true when the file was read and walked
     */
    public boolean parse(String xmlFile, String propsFile, Properties cliProps) {
        if (xmlFile == null) {
            _errPrintln("No XML file given");
            return false;
        }
        _symbols = new Properties();
        _given = new HashSet();
        _errorCount = 0;
        try {
            if (propsFile != null) {
                InputStream in = new FileInputStream(propsFile);
                try {
                    _symbols.load(in);
                }
                finally {
                    in.close();
                }
            }
            if (cliProps != null) {
                for (Iterator it = cliProps.stringPropertyNames().iterator(); it.hasNext();) {
                    String key = (String) it.next();
                    _symbols.setProperty(key, cliProps.getProperty(key));
                }
            }
            _given.addAll(_symbols.keySet());
            Document document =
                DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(xmlFile));
            _rootNode = document.getDocumentElement();
            if (!walk(_rootNode, 0, null)) {
                _errPrintln("The document element " + _rootNode.getNodeName() + " was removed");
                return false;
            }
            return true;
        }
        catch (Exception e) {
            _errPrintln("Unable to parse " + xmlFile + ": " + e);
            return false;
        }
    }

    /**
     * Processes the node, then its children; removes the children that are comments or whose walk
     * returns false.
     *
     * @return false when the node is to be removed
     */
    private boolean walk(Node node, int level, Object appObj) throws Exception {
        if (processNode(node, level, appObj) < 0) {
            return false;
        }
        NodeList list = node.getChildNodes();
        Node[] children = new Node[list.getLength()];
        for (int i = 0; i < children.length; ++i) {
            children[i] = list.item(i);
        }
        for (int i = 0; i < children.length; ++i) {
            if ((children[i].getNodeType() == Node.COMMENT_NODE) || !walk(children[i], level + 1, appObj)) {
                node.removeChild(children[i]);
            }
        }
        return true;
    }

    /**
     * Called for each node of the walk, before its children. This one resolves references in text
     * and defines the symbols of a declare element.
     *
     * @return -1 to remove the node, 1 to keep it
     */
    protected int processNode(Node node, int level, Object appObj) throws Exception {
        switch (node.getNodeType()) {
        case Node.TEXT_NODE:
        case Node.CDATA_SECTION_NODE:
            node.setNodeValue(_resolvedString(node.getNodeValue(), appObj));
            return 1;
        case Node.ELEMENT_NODE:
            if (node.getNodeName().equals(DeclareNode)) {
                NamedNodeMap attributes = node.getAttributes();
                for (int i = 0; i < attributes.getLength(); ++i) {
                    Node a = attributes.item(i);
                    if (!_given.contains(a.getNodeName())) {
                        _symbols.setProperty(a.getNodeName(), _resolvedString(a.getNodeValue(), appObj));
                    }
                }
                return -1;
            }
            return 1;
        default:
            return 1;
        }
    }

    /** True for the elements owned by the preprocessor, which are dropped from the result. */
    protected boolean isReservedNode(String name, Node node) {
        return isReservedNode(name);
    }

    /** True for the elements owned by the preprocessor, which are dropped from the result. */
    protected boolean isReservedNode(String name) {
        return DeclareNode.equals(name);
    }

    /**
     * Replaces the references in the text. Each symbol is looked up through
     * {@link #resolveString} with the context, or straight in the symbols when the context is
     * null. An unresolved reference stays as <code>$name</code>, is reported through
     * {@link #resolutionError} and counted in _errorCount; a malformed one (an empty name before
     * '[', or a '[' without its ']') goes to _symbolFactory.yyerror, is counted and stays as is.
     */
    protected String _resolvedString(String text, Object appObj) {
        if ((text == null) || (text.indexOf('$') < 0)) {
            return text;
        }
        StringBuffer out = new StringBuffer();
        int n = text.length();
        int i = 0;
        while (i < n) {
            char c = text.charAt(i);
            int j = i + 1;
            while ((c == '$') && (j < n) && IsNameChar(text.charAt(j))) {
                ++j;
            }
            boolean bracket = (c == '$') && (j < n) && (text.charAt(j) == '[');
            if ((c != '$') || ((j == i + 1) && !bracket)) {
                out.append(c);
                ++i;
                continue;
            }
            String key = text.substring(i + 1, j);
            int close = bracket ? MatchingBracket(text, j) : -1;
            if (key.length() == 0 || (bracket && (close < 0))) {
                _symbolFactory.yyerror("Malformed reference at \"" + text.substring(i) + "\" in \"" + text + "\"");
                _errorCount++;
                out.append(text.substring(i, bracket ? j + 1 : j));
                i = bracket ? j + 1 : j;
                continue;
            }
            String value = (appObj == null) ? _symbolFactory.getValue(key) : resolveString(key, appObj);
            if ((value == null) && bracket) {
                value = _resolvedString(text.substring(j + 1, close), appObj);
            }
            if (value == null) {
                resolutionError(key, appObj);
                _errorCount++;
                value = "$" + key;
            }
            out.append(value);
            i = bracket ? close + 1 : j;
        }
        return out.toString();
    }

    private static boolean IsNameChar(char c) {
        return ((c >= 'a') && (c <= 'z')) || ((c >= 'A') && (c <= 'Z')) || ((c >= '0') && (c <= '9'))
                || (c == '_');
    }

    /** The index of the ']' closing the '[' at open, or -1. */
    private static int MatchingBracket(String text, int open) {
        int depth = 0;
        for (int k = open; k < text.length(); ++k) {
            if (text.charAt(k) == '[') {
                depth++;
            }
            else if ((text.charAt(k) == ']') && (--depth == 0)) {
                return k;
            }
        }
        return -1;
    }

    /** The value of a symbol in the context, or null; this one ignores the context. */
    protected String resolveString(String key, Object appObj) {
        return _symbolFactory.getValue(key);
    }

    /** Reports a reference that did not resolve. */
    protected void resolutionError(String key, Object appObj) {
        _errPrintln("Failed to resolve \"$" + key + "\"");
    }

    /** Adds to the current error line. */
    protected void _errPrint(String s) {
        _errLine.append(s);
    }

    /** Ends the current error line and logs it as an error. */
    protected void _errPrintln(String s) {
        _errLine.append(s);
        LogError(_errLine.toString());
        _errLine.setLength(0);
    }

    /** Logs a trivial-level line indented by the nesting level. */
    protected void _debugPrintln(String s, int level) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < level; ++i) {
            sb.append("  ");
        }
        LogIt(LOG_TRIVIAL, sb.append(s).toString());
    }

    /**
     * Runs the generator: <code>[-Dname=value ...] [-props file] input.xml [output.xml]</code>.
     * Writes the processed document element to the output file or standard output; exits with 1 on
     * failure.
     */
    public void runMain(String[] args) {
        Properties cliProps = new Properties();
        String propsFile = null;
        String input = null;
        String output = null;
        boolean usage = false;
        for (int i = 0; i < args.length; ++i) {
            String arg = args[i];
            if (arg.startsWith("-D") && (arg.length() > 2)) {
                int eq = arg.indexOf('=');
                if (eq < 0) {
                    cliProps.setProperty(arg.substring(2), "true");
                }
                else {
                    cliProps.setProperty(arg.substring(2, eq), arg.substring(eq + 1));
                }
            }
            else if (arg.equals("-props") && (i + 1 < args.length)) {
                propsFile = args[++i];
            }
            else if (arg.startsWith("-") || (output != null)) {
                usage = true;
            }
            else if (input == null) {
                input = arg;
            }
            else {
                output = arg;
            }
        }
        if (usage || (input == null)) {
            System.err.println("Usage: [-Dname=value ...] [-props file] input.xml [output.xml]");
            System.exit(1);
        }
        if (!parse(input, propsFile, cliProps)) {
            System.exit(1);
        }
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            StreamResult result = (output == null) ? new StreamResult(System.out) : new StreamResult(new File(output));
            t.transform(new DOMSource(_rootNode), result);
            if (output == null) {
                System.out.println();
            }
            System.out.flush();
        }
        catch (Exception e) {
            _errPrintln("Unable to write " + ((output == null) ? "the output" : output) + ": " + e);
            System.exit(1);
        }
    }
}
