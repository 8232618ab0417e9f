package com.lorsalix.util;

import java.util.Calendar;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A thread that sends signals on cron schedules. Each child element of the service element is a
 * target:
 * <pre>
 * &lt;target schedule="*&#47;5 * * * *" signal="status"/&gt;
 * &lt;target schedule="0 8-18 * * 1-5" signal="report"/&gt;
 * </pre>
 * The schedule has five fields, minute (0-59), hour (0-23), day of month (1-31), month (1-12)
 * and day of week (0-7, 0 and 7 are Sunday), each <code>*</code>, a value, a range
 * <code>a-b</code>, or a comma list of these, optionally followed by a step <code>/n</code>. As
 * in cron, when both day fields are restricted a day matching either one matches. In each local
 * minute that a target's schedule matches, its signal text is sent through
 * {@link Signaler#DispatchSignal}.
 */
public class CronService extends LoggerThread {

    /** The targets read by {@link #setFromNode}. */
    public Vector targets = new Vector();

    public CronService(String name) {
        super(name);
    }

    /**
     * Adds a target for each child element of the service element. Returns false when a target
     * lacks its schedule or signal or has a bad schedule; each error is logged.
     */
    public boolean setFromNode(Node node) {
        boolean ok = true;
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element element = (Element) child;
            String schedule = element.getAttribute("schedule");
            String signal = element.getAttribute("signal");
            if ((schedule.length() == 0) || (signal.length() == 0)) {
                logError("<" + element.getNodeName() + "> needs both \"schedule\" and \"signal\".");
                ok = false;
                continue;
            }
            try {
                targets.add(new Target(schedule, signal));
            }
            catch (IllegalArgumentException e) {
                logError("Bad schedule \"" + schedule + "\": " + e.getMessage());
                ok = false;
            }
        }
        return ok;
    }

    /** True when there is at least one target. */
    public boolean isGood() {
        return targets.size() > 0;
    }

    /** Logs an error, prefixed with the thread name. */
    public void logError(Object o) {
        Logger.LogError(getName() + ": " + o);
    }

    /** At the start of each minute, sends the signal of each target whose schedule matches it. */
    public void run() {
        long next = (System.currentTimeMillis() / 60000L + 1L) * 60000L;
        while (true) {
            long wait = next - System.currentTimeMillis();
            if (wait > 0) {
                try {
                    sleep(wait);
                }
                catch (InterruptedException e) {
                    return;
                }
                continue;
            }
            Calendar minute = Calendar.getInstance();
            minute.setTimeInMillis(next);
            for (int i = 0; i < targets.size(); ++i) {
                Target target = (Target) targets.get(i);
                if (target.matches(minute)) {
                    Logger.LogInformative(getName() + ": signal \"" + target.signal + "\"");
                    try {
                        Signaler.DispatchSignal(target.signal, this);
                    }
                    catch (RuntimeException e) {
                        logError(e);
                    }
                }
            }
            next = (System.currentTimeMillis() / 60000L + 1L) * 60000L;
        }
    }

    /**
     * A schedule and the signal it sends.
     */
    public static class Target {

        private static final int[] FIELD_MIN = { 0, 0, 1, 1, 0 };
        private static final int[] FIELD_MAX = { 59, 23, 31, 12, 7 };

        /** The schedule text. */
        public final String schedule;

        /** The signal text. */
        public final String signal;

        /** Per field, the values that match. */
        private final boolean[][] fields = new boolean[5][];

        /** Whether the day of month and day of week fields are restricted (not starting "*"). */
        private final boolean dom_restricted;
        private final boolean dow_restricted;

        /**
         * @throws IllegalArgumentException for a bad schedule
         */
        public Target(String schedule, String signal) {
            this.schedule = schedule;
            this.signal = signal;
            String[] parts = schedule.trim().split("\\s+");
            if (parts.length != 5) {
                throw new IllegalArgumentException("needs 5 fields, has " + parts.length);
            }
            for (int i = 0; i < 5; ++i) {
                fields[i] = ParseField(parts[i], FIELD_MIN[i], FIELD_MAX[i]);
            }
            fields[4][0] |= fields[4][7];
            dom_restricted = !parts[2].startsWith("*");
            dow_restricted = !parts[4].startsWith("*");
        }

        /** Parses one field into the set of matching values. */
        private static boolean[] ParseField(String text, int min, int max) {
            boolean[] set = new boolean[max + 1];
            String[] items = text.split(",", -1);
            for (int i = 0; i < items.length; ++i) {
                String item = items[i];
                int step = 1;
                int slash = item.indexOf('/');
                if (slash >= 0) {
                    step = Integer.parseInt(item.substring(slash + 1));
                    item = item.substring(0, slash);
                    if (step < 1) {
                        throw new IllegalArgumentException("step below 1 in \"" + text + "\"");
                    }
                }
                int lo;
                int hi;
                int dash = item.indexOf('-');
                if (item.equals("*")) {
                    lo = min;
                    hi = max;
                }
                else if (dash >= 0) {
                    lo = Integer.parseInt(item.substring(0, dash));
                    hi = Integer.parseInt(item.substring(dash + 1));
                }
                else {
                    lo = Integer.parseInt(item);
                    hi = (slash >= 0) ? max : lo;
                }
                if ((lo < min) || (hi > max) || (lo > hi)) {
                    throw new IllegalArgumentException("\"" + items[i] + "\" is outside " + min + "-" + max);
                }
                for (int v = lo; v <= hi; v += step) {
                    set[v] = true;
                }
            }
            return set;
        }

        /** True when the minute of the given local time matches the schedule. */
        public boolean matches(Calendar time) {
            boolean dom = fields[2][time.get(Calendar.DAY_OF_MONTH)];
            boolean dow = fields[4][time.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY];
            boolean day = (dom_restricted && dow_restricted) ? (dom || dow) : (dom && dow);
            return fields[0][time.get(Calendar.MINUTE)]
                && fields[1][time.get(Calendar.HOUR_OF_DAY)]
                && fields[3][time.get(Calendar.MONTH) + 1]
                && day;
        }

        public String toString() {
            return "\"" + schedule + "\" -> \"" + signal + "\"";
        }
    }
}
