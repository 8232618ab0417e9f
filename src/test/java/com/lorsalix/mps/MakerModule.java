package com.lorsalix.mps;

import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Node;

/**
 * Test processing module: turns "kind arg" lines into messages of other classes ("int 5", "long 7",
 * "map v", "list w", "many a,b"), throws ("throw java.lang.IllegalStateException") or sleeps
 * ("sleep 200"); other lines pass unchanged.
 */
public class MakerModule {

    public MakerModule(Node node) {
    }

    public Vector process(String line) throws Throwable {
        Vector out = new Vector();
        int sp = line.indexOf(' ');
        String kind = (sp < 0) ? line : line.substring(0, sp);
        String arg = (sp < 0) ? "" : line.substring(sp + 1);
        if (kind.equals("int")) {
            out.add(Integer.valueOf(arg));
        }
        else if (kind.equals("long")) {
            out.add(Long.valueOf(arg));
        }
        else if (kind.equals("map")) {
            Hashtable h = new Hashtable();
            h.put("k", arg);
            out.add(h);
        }
        else if (kind.equals("list")) {
            Vector l = new Vector();
            l.add(arg);
            out.add(l);
        }
        else if (kind.equals("many")) {
            for (String s : arg.split(",")) {
                out.add(s);
            }
        }
        else if (kind.equals("throw")) {
            throw (Throwable) Class.forName(arg).getConstructor(String.class).newInstance("thrown");
        }
        else if (kind.equals("sleep")) {
            Thread.sleep(Long.parseLong(arg));
            out.add(line);
        }
        else {
            out.add(line);
        }
        return out;
    }
}
