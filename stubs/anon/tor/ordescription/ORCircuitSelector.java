// Stand-in for the anon.tor.ordescription.ORCircuitSelector class of the outside anon (JAP/Tor)
// library. It keeps its parameter text and reports failed circuits to the library log.
package anon.tor.ordescription;

import java.util.List;

import logging.LogHolder;
import logging.LogLevel;

/**
 * Chooses the onion routers of new circuits, by the parameters given as text.
 */
public class ORCircuitSelector {

    /** Type bits of the library log messages (TOR). */
    private static final int LOG_TYPE = 32;

    private final String params;

    public ORCircuitSelector(String params) {
        this.params = params;
    }

    /** Notes that a circuit through the given routers failed. */
    public void failed_circuit(List routers) {
        LogHolder.log(LogLevel.INFO, LOG_TYPE, "Circuit failed through " + routers + " (" + this + ")");
    }

    public String toString() {
        return "ORCircuitSelector(" + params + ")";
    }
}
