/*
 * Generates timer signals at a fixed interval, with optional random jitter, a start delay or start
 * time, and an end set by a signal count or by time. begin resolves these settings into an
 * absolute next trigger and an absolute deadline. After that, each read_input call asks sleep_next
 * whether to fire now, sleep, or stop, and it sleeps at most one tick. gen_signal increments
 * count, which sleep_next compares against sunset_count. Current time comes through Now from the
 * default Emerald time server instance.
 */
package com.lorsalix.mps;

import com.lorsalix.emerald.message.EmeraldTimeServerDefault;

import java.util.Date;
import java.util.Random;

import org.w3c.dom.Node;

public class MPSTimer extends MPSSignalGenerator {
    public static final String version_string =
        "$Id: MPSTimer.java,v 1.6 2007/02/08 22:10:48 devuser Exp $";

    /**
     * Each setting has an XML tag name, limits or a default, and help text describing it.
     */
    public static final String interval_XMLTag   = "Interval";
    public static final int    interval_min      = 1;
    public static final int    interval_default  = 3600000;
    public static final String interval_text     =
        "Specifies the interval (period) between signals, " +
        " in milliseconds.  Optional.  Minimum value is " + interval_min +
        ".  Default is " + interval_default + ".";

    public static final String interval_error_XMLTag   = "Interval_Error";
    public static final int    interval_error_min      = 0;
    public static final int    interval_error_default  = 0;
    public static final String interval_error_text     =
        "Specifies the error in the interval (period) between signals," +
        " in milliseconds.  The actual error will be plus or minus"    +
        " a random number"                                          +
        " scaled by this value, but with a minimum of"                 +
        " one tick time before the next trigger (thus, if the tick"    +
        " time equals the interval, only positive errors are introduced)." +
        "  Optional.  The minimum value is " + interval_error_min +
        " (no error).  Default is " + interval_error_default + ".";

    public static final String seed_XMLTag           = "Seed";
    public static final String seed_text             =
        "Specifies the seed used for the randomizer (see interval error)." +
        "  Optional.  Default is current time at timer creation.";

    public static final String start_delay_XMLTag   = "Start_Delay";
    public static final long   start_delay_min      = 1;
    public static final String start_delay_text     =
        "Specifies the number of milliseconds to delay before the first signal." +
        "  If the start time is specified, it takes precedence (this parameter"+
        " is ignored).  Optional.";

    public static final String start_time_XMLTag   = "Start_Time";
    public static final String start_time_text     =
        "Specifies the start time for the first signal." +
        "  If the start time has already past, or is not specified," +
        " the timer begins triggering.  Optional.";

    public static final String sunset_count_XMLTag   = "Sunset_Count";
    public static final int    sunset_count_min      = 0;
    public static final String sunset_count_text     =
        "Specifies the sunset (ending) count for the signals." +
        "  Zero indicates no termination." +
        "  Optional.  Default is to not terminate.";

    public static final String sunset_elapsed_XMLTag   = "Sunset_Elapsed";
    public static final long   sunset_elapsed_min      = 1;
    public static final String sunset_elapsed_text     =
        "Specifies the number of milliseconds after the signal starts to end signal generation." +
        "  If the sunset time is specified, it takes precedence (this parameter"+
        " is ignored).  Optional.";

    public static final String sunset_time_XMLTag   = "Sunset_Time";
    public static final String sunset_time_text     =
        "Specifies the sunset (ending) time for the signals." +
        "  Optional.  Default is to not terminate.";

    public static final String tick_time_XMLTag   = "Tick_Time";
    public static final int    tick_time_min      = 1;
    public static final int    tick_time_default  = 60000;
    public static final String tick_time_text     =
        "Specifies the tick time (period) between checks for completion of the signal interval" +
        " in milliseconds.  If greater than the interval, then the tick time is set to the interval." +
        "  Optional.  Minimum value is " + tick_time_min +
        ".  Default is " + tick_time_default + ".";

    protected int count = 0;

    public int interval = interval_default;
    public long interval_error = interval_error_default;
    /**
     * Lowest allowed jitter; begin sets it to tick_time minus interval, so each new trigger lands
     * at least one tick after the previous one.
     */
    protected long min_error = 0;
    /**
     * Absolute time in milliseconds of the next signal; a signal fires once Now reaches it.
     */
    protected long next_trigger = 0;
    /**
     * Created by begin only when interval_error is positive; while it is null, error returns zero.
     */
    protected Random random = null;
    public long seed = System.currentTimeMillis ();
    /**
     * A value of -1 here and in sunset_elapsed means unset; begin turns sunset_elapsed from a
     * delay into an absolute deadline.
     */
    public long start_delay = -1;
    public Date start_time = null;
    public int sunset_count = 0;
    public Date sunset_time = null;
    public long sunset_elapsed = -1;
    public int tick_time = tick_time_default;

    public static long Now ()
    {
        return EmeraldTimeServerDefault.Instance.currentTimeMillis ();
    }

    public MPSTimer ()
    { }

    public MPSTimer (Node init_node)
        throws Exception
    {
        this ();
        processInitNode (init_node);
    }

    public synchronized void begin ()
    {
        // Capping the tick at the interval keeps a tick from spanning more than one period, and it
        // makes min_error zero or negative.
        if (tick_time > interval)
            tick_time = interval;

        if (interval_error > 0) {
            min_error = tick_time - interval;
            random = new Random (seed);
        }

        // The order of priority is start_time, then a positive start_delay, else one full interval
        // from now. A start_time already in the past makes the first sleep_next fire at once.
        if (start_time != null)
            next_trigger = start_time.getTime ();
        else if (start_delay > 0)
            next_trigger = Now () + start_delay;
        else
            next_trigger = Now () + interval;

        // From here on sunset_elapsed holds an absolute time: either sunset_time or now plus the
        // configured delay. A value that is not positive still means no deadline.
        if (sunset_time != null)
            sunset_elapsed = sunset_time.getTime ();
        else if (sunset_elapsed > 0)
            sunset_elapsed += Now ();

        super.begin ();
        return;
    }

    /**
     * Returns jitter within about plus or minus interval_error. The factor lies in [-1, 1), so
     * with interval_error 1000 a draw of 0.25 gives a factor of -0.5 and a jitter of -500, which
     * is raised to min_error if lower. With tick_time equal to interval, min_error is 0 and only
     * non-negative jitter survives.
     */
    protected synchronized long error ()
    {
        long retVal = 0;
        if (random != null) {
            double factor = 2 * random.nextDouble () - 1.0;
            retVal = Math.round (factor * interval_error);
            if (retVal < min_error)
                retVal = min_error;
        }
        return retVal;
    }

    /**
     * Returns 0 to fire now, a positive sleep in milliseconds, or -1 when nothing should happen; a
     * suspended timer keeps polling every tick.
     */
    protected synchronized long sleep_next ()
    {
        if (current_state != IMS_Running) {
            if (current_state == IMS_Suspended)
                return tick_time;
            return -1;
        }
        // Stops once count reaches sunset_count. A value of zero disables this check.
        if (sunset_count > 0
            && count >= sunset_count) {
            terminate ();
            return -1;
        }
        long tNow = Now ();
        if (sunset_elapsed > 0
            && tNow > sunset_elapsed) {
            terminate ();
            return -1;
        }
        // Skips whole missed periods, so only one signal fires after a delay. With interval 1000,
        // next_trigger 5000 and now 7500, num is 2 and the new trigger is 8000 plus jitter.
        if (next_trigger <= tNow) {
            long num = (tNow - next_trigger) / interval;
            next_trigger += (num + 1) *  interval + error ();
            return 0;
        }
        long retVal = next_trigger - tNow;
        // Capping the wait at tick_time means that a later call repeats the state and sunset
        // checks above within one tick.
        if (retVal > tick_time)
            retVal = tick_time;
        return retVal;
    }

    protected void read_input ()
        throws Exception
    {
        long how_long = sleep_next ();
        if (how_long == 0)
            dispatch_signal ();
        else if (how_long > 0) {
            // An interrupted sleep simply returns early; the next call recomputes the wait from
            // the current time.
            try {
                Thread.sleep (how_long);
            } catch (InterruptedException ie) {
            }
        }
        return;
    }

    /**
     * Counts each generated signal for the sunset_count check, then builds the signal from this
     * timer, get_what and the payload.
     */
    protected synchronized MPSSignal gen_signal ()
    {
        ++count;
        return new MPSSignal_Timer (this, get_what (), payload);
    }

}
