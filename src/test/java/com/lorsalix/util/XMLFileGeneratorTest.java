/*
 * Tests how XMLFileGenerator resolves $Name references in an XML file from command-line
 * properties, a properties file and declare elements, with $Name[default] fallbacks, counting
 * unresolved or malformed references in _errorCount. Gen adapts the generator so that whitespace
 * text is dropped and messages passed to yyerror are kept. The last two tests run
 * MPSXMLPreprocessor: one checks that a module-qualified property wins for a module's attributes,
 * the other checks that its static Parse and Get_Modules give the same module map on a second
 * parse.
 */
package com.lorsalix.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorsalix.mps.MPSXMLModule;
import com.lorsalix.mps.MPSXMLPreprocessor;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLFileGeneratorTest {

    /**
     * JUnit makes a new temporary directory for each test.
     */
    @TempDir
    File dir;

    /** Drops whitespace text as MPSXMLPreprocessor does and keeps malformed-reference reports. */
    static class Gen extends XMLFileGenerator {
        /**
         * Each message passed to yyerror, in order.
         */
        final List errors = new ArrayList();

        Gen() {
            // The symbol factory is replaced in the constructor, so it is in place before parse
            // runs and its yyerror records messages.
            _symbolFactory = new _XMLFGExprFactory(this) {
                public void yyerror(String message) {
                    errors.add(message);
                }
            };
        }

        protected int processNode(Node node, int level, Object appObj) throws Exception {
            if ((node.getNodeType() == Node.TEXT_NODE) && (node.getNodeValue().trim().length() == 0)) {
                // Whitespace-only text is answered with -1 instead of being passed on; the child
                // count of three in the first test relies on such nodes being gone.
                return -1;
            }
            return super.processNode(node, level, appObj);
        }
    }

    /**
     * Writes the text as UTF-8 under the temporary directory and returns the path that parse
     * takes.
     */
    private String write(String name, String text) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f.getPath();
    }

    @Test
    public void resolvesSymbolsAndDropsDeclareAndComments() throws Exception {
        // The root holds a comment, a declare element and a, b and c with whitespace between; only
        // a, b and c are expected to remain.
        String xml = write("a.xml", "<root>\n  <!-- note -->\n  <declare Decl=\"declared\" Other=\"fromDeclare\"/>\n"
                + "  <a>$Input</a>\n  <b>$Missing[dflt-$Decl]</b>\n  <c>$Other/x</c>\n</root>\n");
        String props = write("a.properties", "Input=fromFile\nOther=fromFile\n");
        Properties cli = new Properties();
        // Input is set both here and in the file, and this value wins; for Other, set in the file
        // and in declare, the file value wins.
        cli.setProperty("Input", "fromCli");
        Gen gen = new Gen();

        assertTrue(gen.parse(xml, props, cli));

        Element root = (Element) gen._rootNode;
        // Three children: the comment and the declare element are gone, and so is the whitespace.
        assertEquals(3, root.getChildNodes().getLength());
        assertEquals("fromCli", root.getElementsByTagName("a").item(0).getTextContent());
        // Missing is set nowhere, so the default is used, and the $Decl inside it is resolved as
        // well.
        assertEquals("dflt-declared", root.getElementsByTagName("b").item(0).getTextContent());
        assertEquals("fromFile/x", root.getElementsByTagName("c").item(0).getTextContent());
        // A name set in declare can be read back through getValue.
        assertEquals("declared", gen.getValue("Decl"));
        assertEquals(0, gen._errorCount);
    }

    @Test
    public void countsMalformedAndUnresolvedReferences() throws Exception {
        // Holds an empty name in brackets, an unclosed default, an unknown name and a trailing $.
        String xml = write("b.xml", "<root><a>x $[oops] $Name[open y</a><b>$Unknown 5$</b></root>");
        Gen gen = new Gen();

        // Parse still succeeds with errors present and with null for both the properties file and
        // the properties.
        assertTrue(gen.parse(xml, null, null));

        // Three problems are counted but only two reach yyerror; both texts stay exactly as
        // written.
        assertEquals(3, gen._errorCount);
        assertEquals(2, gen.errors.size());
        assertEquals("x $[oops] $Name[open y", gen._rootNode.getFirstChild().getTextContent());
        assertEquals("$Unknown 5$", gen._rootNode.getLastChild().getTextContent());
    }

    @Test
    public void preprocessorResolvesModuleAttributesInItsContext() throws Exception {
        String xml = write("c.xml", "<MPS-Job><Modules>\n"
                + "<Processing-Module name=\"m1\" class=\"java.lang.Object\" path=\"$dir\"/>\n"
                + "</Modules></MPS-Job>");
        Properties cli = new Properties();
        cli.setProperty("dir", "plain");
        // The name qualified by module m1 wins over the plain name for that module's path
        // attribute.
        cli.setProperty("m1:dir", "qualified");
        MPSXMLPreprocessor mx = new MPSXMLPreprocessor();

        assertTrue(mx.parse(xml, null, cli));

        Element module = (Element) ((Element) mx._rootNode).getElementsByTagName("Processing-Module").item(0);
        assertEquals("qualified", module.getAttribute("path"));
    }

    @Test
    public void preprocessorKeepsTheFirstOfTwoNamesAndParsesAgain() throws Exception {
        // Three modules: one named m, one without a name, and a disabled copy named m.
        String m = "<Service-Module name=\"m\" class=\"com.lorsalix.mps.MPSDefineFieldsSvc\"/>";
        Properties args = new Properties();
        args.setProperty("xml", write("d.xml", "<MPS-Job><Modules>" + m + m.replace(" name=\"m\"", "")
                + m.replace("/>", " enable=\"false\"/>") + "</Modules></MPS-Job>"));
        // The second pass must give the same map, so nothing from the first parse may remain.
        for (int i = 0; i < 2; ++i) {
            assertTrue(MPSXMLPreprocessor.Parse(args, new Properties()));
            Map modules = MPSXMLPreprocessor.Get_Modules();
            // All three modules are kept, with the unnamed one under a key that is not null.
            assertEquals(3, modules.size());
            // The entry for m is the first, enabled one, not the later disabled one.
            assertTrue(((MPSXMLModule) modules.get("m")).isEnabled());
            assertFalse(modules.containsKey(null));
        }
    }
}
