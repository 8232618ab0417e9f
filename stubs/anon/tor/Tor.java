// Stand-in for the anon.tor.Tor class of the outside anon (JAP/Tor) library. There is no Tor
// network here: its circuits connect straight to the destination over TCP.
package anon.tor;

import anon.tor.ordescription.ORCircuitSelector;

import java.util.Vector;

import logging.LogHolder;
import logging.LogLevel;

/**
 * The shared Tor client. {@link #shutdown} ends it; {@link #getInstance} then gives a new one.
 */
public class Tor {

    /** Type bits of the library log messages (TOR). */
    private static final int LOG_TYPE = 32;

    private static Tor Instance = null;

    private ORCircuitSelector selector = null;
    private boolean shut_down = false;
    private final Vector circuits = new Vector();

    private Tor() {
    }

    /** Returns the shared instance, a new one when there is none or it was shut down. */
    public static synchronized Tor getInstance() {
        if (Instance == null) {
            Instance = new Tor();
        }
        return Instance;
    }

    /** Starts the client with the given directory server. */
    public void initialize(TorAnonServerDescription description) {
        LogHolder.log(LogLevel.INFO, LOG_TYPE, "Tor initialized");
    }

    /** Sets the selector used for new circuits. */
    public synchronized void setOnionRouterSelector(ORCircuitSelector selector) {
        this.selector = selector;
        LogHolder.log(LogLevel.DEBUG, LOG_TYPE, "Onion router selector: " + selector);
    }

    /**
     * Returns a new circuit to the destination.
     *
     * @throws IllegalStateException once this instance is shut down
     */
    public synchronized Circuit getCircuitForDestination(String host, int port) {
        if (shut_down) {
            throw new IllegalStateException("Tor is shut down");
        }
        Circuit circuit = new Circuit(this);
        circuits.add(circuit);
        LogHolder.log(LogLevel.DEBUG, LOG_TYPE, "Circuit for " + host + ":" + port + " by " + selector);
        return circuit;
    }

    /** Forgets a closed circuit. */
    synchronized void removeCircuit(Circuit circuit) {
        circuits.remove(circuit);
    }

    /** Ends this instance and closes its circuits. */
    public void shutdown() {
        Object[] open;
        synchronized (this) {
            shut_down = true;
            open = circuits.toArray();
        }
        for (int i = 0; i < open.length; ++i) {
            ((Circuit) open[i]).close();
        }
        synchronized (Tor.class) {
            if (Instance == this) {
                Instance = null;
            }
        }
        LogHolder.log(LogLevel.INFO, LOG_TYPE, "Tor shut down");
    }
}
