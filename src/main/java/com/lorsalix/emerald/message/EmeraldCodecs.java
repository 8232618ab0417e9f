package com.lorsalix.emerald.message;

/**
 * The codecs by name. Known: "eTCF_EmeraldBig" (EmeraldCodecBig), also the default for a null
 * or empty name.
 */
public class EmeraldCodecs {

    private static final EmeraldEncoder BigCodec = new EmeraldCodecBig();

    /**
     * Returns the codec of a name (null or "" gives the default).
     * @throws EmeraldException for an unknown name
     */
    public static EmeraldEncoder GetEncoder(String name) throws EmeraldException {
        if ((name == null) || name.equals("") || name.equals(EmeraldCodecBig.Name)) {
            return BigCodec;
        }
        throw new EmeraldException("Unknown Emerald codec: " + name);
    }
}
