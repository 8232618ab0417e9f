/*
 * Replies to a message with a string that names the process overload it reached, such as "Long:5"
 * or "Chars:x", so a test can tell which of the five overloads was chosen; the node is not used.
 */
package com.lorsalix.mps;

import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

/** Test processing module: tells which process method a message reached. */
public class ChainModule {

    public ChainModule(Node node) {
    }

    public Object process(Number n) {
        return "Number:" + n;
    }

    public Object process(Long n) {
        return "Long:" + n;
    }

    public Object process(Map m) {
        return "Map:" + m;
    }

    public Object process(List l) {
        return "List:" + l;
    }

    public Object process(CharSequence s) {
        return "Chars:" + s;
    }
}
