package com.lorsalix.mps.util;

import com.lorsalix.mps.MPSSignal;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * A processing module for the tests: keeps each signal it gets, in order.
 */
public class SignalRecorder {

    /** The signals received by all instances. */
    public static final List<MPSSignal> Got = new ArrayList<>();

    public SignalRecorder(Node node) {
    }

    public Object process(MPSSignal signal) {
        synchronized (Got) {
            Got.add(signal);
        }
        return signal;
    }

    /** The what of each signal received. */
    public static List<String> Whats() {
        List<String> list = new ArrayList<>();
        synchronized (Got) {
            for (MPSSignal s : Got) {
                list.add(s.what);
            }
        }
        return list;
    }
}
