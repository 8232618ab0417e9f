package com.lorsalix.emerald.message;

import com.lorsalix.util.Utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads message specifications into templates for an EmeraldTemplateRegistry. The format, one
 * statement a line, words separated by spaces, <code>#</code> starting a comment:
 * <pre>
 * message NAME ID        starts a message; ID is decimal or 0x-hex, 1..0xFFFFFFFF
 * field NAME TYPE        adds a field; TYPE is a name of EmeraldMessageFieldTypes.EMFT_Names
 * field NAME vector      starts a vector field (type 12) holding the fields that follow
 * end                    ends the innermost message or vector
 * </pre>
 * Template fields are absent and without value; a vector holds its nested fields. Parsing is all
 * or nothing: an error names the source and line, and nothing of that source is kept.
 */
public class EmeraldMessageSpecifierCollection implements EmeraldMessageFieldTypes {

    /** Templates parsed and not yet registered. */
    protected List pending = new ArrayList();

    public EmeraldMessageSpecifierCollection() {
    }

    /**
     * Parses the specifications of a class path resource or, when there is no such resource, of
     * a file of that name.
     * @return the number of messages parsed
     * @throws EmeraldException when it is not found or holds an error (nothing is kept)
     */
    public int parse_resource(String name) throws EmeraldException {
        String path = name.startsWith("/") ? name.substring(1) : name;
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) {
            cl = EmeraldMessageSpecifierCollection.class.getClassLoader();
        }
        InputStream in = cl.getResourceAsStream(path);
        try {
            if ((in == null) && new File(name).isFile()) {
                in = new FileInputStream(name);
            }
            if (in == null) {
                throw new EmeraldException("Specification resource not found: " + name);
            }
            return parse(new InputStreamReader(in, StandardCharsets.UTF_8), name);
        } catch (IOException e) {
            throw new EmeraldException("Reading specifications " + name + " failed: " + e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // already read
                }
            }
        }
    }

    /**
     * Parses specification text.
     * @param source name of the text, for error messages
     * @return the number of messages parsed
     * @throws EmeraldException on an error, naming source and line (nothing is kept)
     */
    public synchronized int parse(Reader text, String source) throws EmeraldException, IOException {
        BufferedReader in = new BufferedReader(text);
        List messages = new ArrayList();
        // Open blocks: the field list of the message, then of each open vector.
        List open = new ArrayList();
        EmeraldMessage message = null;
        String line;
        int line_no = 0;
        while ((line = in.readLine()) != null) {
            line_no++;
            int hash = line.indexOf('#');
            String[] words = ((hash >= 0) ? line.substring(0, hash) : line).trim().split("\\s+");
            if (words[0].length() == 0) {
                continue;
            }
            String where = source + ":" + line_no + ": ";
            if (words[0].equals("message")) {
                if (words.length != 3) {
                    throw new EmeraldException(where + "expected \"message NAME ID\"");
                }
                if (message != null) {
                    throw new EmeraldException(where + "message inside message " + message);
                }
                long id = ParseID(words[2], where);
                message = new EmeraldMessage(id, null);
                open.add(new ArrayList());
            } else if (words[0].equals("field")) {
                if (words.length != 3) {
                    throw new EmeraldException(where + "expected \"field NAME TYPE\"");
                }
                if (message == null) {
                    throw new EmeraldException(where + "field outside a message");
                }
                int type = EmeraldMessageField.TypeValue(words[2]);
                if (type < 0) {
                    throw new EmeraldException(where + "unknown field type " + words[2]);
                }
                EmeraldMessageField f = new EmeraldMessageField(words[1], type);
                ((List) open.get(open.size() - 1)).add(f);
                if (type == EMFT_VECTOR) {
                    f.isPresent = true;
                    open.add(f);
                    open.add(new ArrayList());
                }
            } else if (words[0].equals("end")) {
                if (words.length != 1) {
                    throw new EmeraldException(where + "expected \"end\"");
                }
                if (message == null) {
                    throw new EmeraldException(where + "end without message");
                }
                EmeraldMessageField[] fields = ToFields((List) open.remove(open.size() - 1));
                if (open.isEmpty()) {
                    message.fields = fields;
                    messages.add(message);
                    message = null;
                } else {
                    ((EmeraldMessageField) open.remove(open.size() - 1)).value = fields;
                }
            } else {
                throw new EmeraldException(where + "unknown statement \"" + words[0] + "\"");
            }
        }
        if (message != null) {
            throw new EmeraldException(source + ":" + line_no + ": missing end of message " + message);
        }
        pending.addAll(messages);
        return messages.size();
    }

    private static long ParseID(String text, String where) throws EmeraldException {
        long id;
        try {
            id = Utilities.ParseLong(text);
        } catch (NumberFormatException e) {
            throw new EmeraldException(where + "bad message id " + text);
        }
        if (!EmeraldMessage.ValidMessageID(id)) {
            throw new EmeraldException(where + "message id " + text + " out of range 1..0xFFFFFFFF");
        }
        return id;
    }

    private static EmeraldMessageField[] ToFields(List list) {
        return (EmeraldMessageField[]) list.toArray(new EmeraldMessageField[list.size()]);
    }

    /**
     * Registers the templates parsed since the last call.
     * @param registry the registry, or null for EmeraldTemplateRegistry.GlobalRegistry
     * @return the number registered
     * @throws EmeraldException when one cannot be registered
     */
    public synchronized int register_templates(EmeraldTemplateRegistry registry) throws EmeraldException {
        if (registry == null) {
            registry = EmeraldTemplateRegistry.GlobalRegistry;
        }
        int ret_val = 0;
        while (!pending.isEmpty()) {
            registry.register((EmeraldMessage) pending.remove(0));
            ret_val++;
        }
        return ret_val;
    }
}
