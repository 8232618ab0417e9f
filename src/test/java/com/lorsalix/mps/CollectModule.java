/*
 * Keeps messages for tests to read back: the constructor opens an empty list in the static Got map
 * under the node's name attribute, and process appends each message to that list, with both steps
 * locking Got.
 */
package com.lorsalix.mps;

import com.lorsalix.util.XMLSupport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * Test processing module: keeps every message it gets under its name attribute (see MPSJobs.got).
 */
public class CollectModule {
    static final Map<String, List<Object>> Got = new HashMap<String, List<Object>>();
    private final String name;

    public CollectModule(Node node) {
        name = XMLSupport.GetAttribute(node, "name");
        synchronized (Got) {
            // A second module with the same name replaces the list, dropping what the first one
            // collected.
            Got.put(name, new ArrayList<Object>());
        }
    }

    public Object process(Object message) {
        synchronized (Got) {
            Got.get(name).add(message);
        }
        return null;
    }
}
