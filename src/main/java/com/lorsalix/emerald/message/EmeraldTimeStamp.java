package com.lorsalix.emerald.message;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * An instant, in ms since 1970-01-01 UTC: the value of a time stamp field (type 9). Immutable.
 * Its text is ISO 8601 in UTC, e.g. <code>2007-12-04T23:04:30.000Z</code>.
 */
public class EmeraldTimeStamp {

    /** Pattern of the text form. */
    public static final String Format = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    private final long millis;

    /**
     * A time stamp of now, from EmeraldTimeServerDefault.
     */
    public EmeraldTimeStamp() {
        this(EmeraldTimeServerDefault.Instance.currentTimeMillis());
    }

    /**
     * @param millis ms since 1970-01-01 UTC
     */
    public EmeraldTimeStamp(long millis) {
        this.millis = millis;
    }

    /**
     * Returns ms since 1970-01-01 UTC.
     */
    public long getTime() {
        return millis;
    }

    /**
     * Parses the text form (see Format).
     * @throws EmeraldException when the text does not fit
     */
    public static EmeraldTimeStamp Parse(String text) throws EmeraldException {
        SimpleDateFormat f = new SimpleDateFormat(Format);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        f.setLenient(false);
        try {
            return new EmeraldTimeStamp(f.parse(text.trim()).getTime());
        } catch (ParseException e) {
            throw new EmeraldException("Bad time stamp \"" + text + "\", expected " + Format);
        }
    }

    public String toString() {
        SimpleDateFormat f = new SimpleDateFormat(Format);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    public boolean equals(Object o) {
        return (o instanceof EmeraldTimeStamp) && (((EmeraldTimeStamp) o).millis == millis);
    }

    public int hashCode() {
        return (int) (millis ^ (millis >>> 32));
    }
}
