package com.lorsalix.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A daemon thread that, once started, logs the health fields of its output specs every interval,
 * as one line <code>name: label=value ...</code>. Parameters (see {@link ObjectParser} for the
 * syntax):
 * <ul>
 * <li><code>interval</code>: milliseconds between reports (default 60000);</li>
 * <li><code>out</code>: an output spec, or a list of them: {@link HealthMonitorOutputSpecBase}
 * objects, or their spec text as read by object_from_string.</li>
 * </ul>
 * Example: <code>interval=10000 out=[MPSModule(module=parser) MPSModule(module=reader field=dispatched)]</code>.
 */
public class HealthMonitor extends LoggerThread {

    /** Default milliseconds between reports. */
    private static final long DefaultInterval = 60000L;

    private static ObjectParsingClassMap MyClassAliasListRef = null;

    /** Milliseconds between reports. */
    protected long interval = DefaultInterval;

    /** The output specs reported, in order. */
    protected List specs = new ArrayList();

    /**
     * Constructs a monitor (not started). Bad parameters are logged and skipped.
     *
     * @param name thread name, also the start of each report line
     * @param params interval and out parameters, or null (no specs)
     */
    public HealthMonitor(String name, Map params) {
        super(name);
        setDaemon(true);
        if (params == null) {
            return;
        }
        for (Iterator i = params.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            String key = String.valueOf(e.getKey());
            if (key.equals("interval")) {
                long value = -1L;
                try {
                    value = Long.parseLong(String.valueOf(e.getValue()));
                }
                catch (NumberFormatException x) {
                }
                if (value > 0L) {
                    interval = value;
                }
                else {
                    Logger.LogError(name + ": bad interval, not a positive number: " + e.getValue());
                }
            }
            else if (key.equals("out")) {
                if (e.getValue() instanceof List) {
                    for (Iterator j = ((List) e.getValue()).iterator(); j.hasNext();) {
                        add_spec(j.next());
                    }
                }
                else {
                    add_spec(e.getValue());
                }
            }
            else {
                Logger.LogWarning(name + ": unknown health monitor parameter: " + key);
            }
        }
    }

    /** Returns the base alias map of output spec classes, which subclasses extend. */
    public static ObjectParsingClassMap MyClassAliasList() {
        synchronized (HealthMonitor.class) {
            if (MyClassAliasListRef == null) {
                MyClassAliasListRef = new ObjectParsingClassMap(null);
            }
        }
        return MyClassAliasListRef;
    }

    /** Adds an output spec object, or builds one from spec text. */
    @SuppressWarnings("unchecked")
    private void add_spec(Object spec) {
        try {
            if (spec instanceof String) {
                spec = object_from_string((String) spec);
            }
            if (spec instanceof HealthMonitorOutputSpecBase) {
                specs.add(spec);
            }
            else {
                Logger.LogError(getName() + ": not a health output spec: " + spec);
            }
        }
        catch (RuntimeException x) {
            Logger.LogError(getName() + ": bad health output spec: " + x.getMessage());
        }
    }

    /**
     * Builds an output spec from spec text through {@link #MyClassAliasList()}.
     *
     * @throws IllegalArgumentException on bad text
     */
    protected Object object_from_string(String spec) {
        return ObjectParsing.ObjectFromString(this, spec, MyClassAliasList());
    }

    /**
     * Logs one line with the label and value of each output spec. A spec that throws is logged as a
     * warning and left out.
     *
     * @param significant true to log at significant level, false at informative level
     * @return false when no spec gave a value (none, or all failed)
     */
    public boolean display_status(boolean significant) {
        StringBuilder line = new StringBuilder(getName()).append(':');
        int shown = 0;
        for (Iterator i = specs.iterator(); i.hasNext();) {
            HealthMonitorOutputSpecBase spec = (HealthMonitorOutputSpecBase) i.next();
            try {
                Object value = spec.get_health_field();
                line.append(' ').append(spec.get_health_field_label()).append('=').append(ObjectParser.Quote(value));
                shown++;
            }
            catch (RuntimeException x) {
                Logger.LogWarning(getName() + ": health field " + spec.get_params() + " failed: " + x);
            }
        }
        if (shown == 0) {
            return false;
        }
        if (significant) {
            Logger.LogSignificant(line.toString());
        }
        else {
            Logger.LogInformative(line.toString());
        }
        return true;
    }

    /**
     * Reports at significant level every interval until interrupted. Without output specs, logs an
     * error and ends.
     */
    public void run() {
        if (specs.isEmpty()) {
            Logger.LogError(getName() + ": no health output specs, monitor not running");
            return;
        }
        try {
            while (true) {
                Thread.sleep(interval);
                display_status(true);
            }
        }
        catch (InterruptedException x) {
            Logger.LogInformative(getName() + " interrupted");
        }
    }
}
