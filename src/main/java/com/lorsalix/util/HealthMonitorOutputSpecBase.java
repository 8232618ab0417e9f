package com.lorsalix.util;

import java.util.Iterator;
import java.util.Map;

/**
 * One field reported by a {@link HealthMonitor}. Parameters: <code>field</code> (the field name),
 * <code>label</code> (shown instead of the default label) and <code>empty</code> (the value shown
 * when there is none). Subclasses add their own parameters in set_param and fetch the value in
 * get_health_field.
 */
public class HealthMonitorOutputSpecBase {

    /** Label shown for the field, or null for the default label. */
    protected String field_label = null;

    /** Name of the field to report. */
    protected String field_name;

    /** Value reported when there is none. */
    protected Object empty_status = null;

    /**
     * Constructs a spec.
     *
     * @param defaultFieldName field reported when no <code>field</code> parameter is given
     */
    public HealthMonitorOutputSpecBase(String defaultFieldName) {
        field_name = defaultFieldName;
    }

    /** Calls set_param for each entry of params (null: none). */
    public void set_params(Map params) {
        if (params == null) {
            return;
        }
        for (Iterator i = params.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            set_param(String.valueOf(e.getKey()), e.getValue());
        }
    }

    /**
     * Sets one parameter: <code>field</code>, <code>label</code> or <code>empty</code>.
     *
     * @throws IllegalArgumentException for any other name
     */
    public void set_param(String name, Object value) {
        if (name.equals("field")) {
            field_name = (value == null) ? null : value.toString();
        }
        else if (name.equals("label")) {
            field_label = (value == null) ? null : value.toString();
        }
        else if (name.equals("empty")) {
            empty_status = value;
        }
        else {
            throw new IllegalArgumentException("Unknown health output parameter: " + name);
        }
    }

    /** Returns the parameters as <code>key=value</code> text, the form set_params reads. */
    public String get_params() {
        String ret_val = "field=" + ObjectParser.Quote(field_name);
        if (field_label != null) {
            ret_val += " label=" + ObjectParser.Quote(field_label);
        }
        if (empty_status != null) {
            ret_val += " empty=" + ObjectParser.Quote(empty_status);
        }
        return ret_val;
    }

    /** Returns the label shown for the field: field_label, else the field name. */
    public String get_health_field_label() {
        return (field_label != null) ? field_label : field_name;
    }

    /** Returns the field's current value; here always empty_status. */
    public Object get_health_field() {
        return empty_status;
    }
}
