// Stand-in for the anon.tor.TorAnonServerDescription class of the outside anon (JAP/Tor)
// library. The stand-in Tor needs no directory server, so this holds nothing.
package anon.tor;

/**
 * Describes the Tor directory server that {@link Tor#initialize} uses.
 */
public class TorAnonServerDescription {

    public TorAnonServerDescription() {
    }
}
