package com.lorsalix.emerald.message;

import com.lorsalix.util.LoggerThread;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * A stream transport: messages sent are encoded with the transport's codec and written to the
 * out-stream, queued while there is none (e.g. until a connection is made); a reader thread
 * decodes messages from the in-stream and delivers them to the owner. When a stream ends or
 * fails, both streams and the channel are closed; a transport with a ConnectionMonitor then waits
 * for the next connection, one without shuts down.
 * A decode error is logged and closes the streams, since the byte stream cannot be resynchronized.
 */
public class EmeraldTransportSocketBase extends EmeraldTransport {

    /** Codec encoding and decoding the messages. */
    protected EmeraldEncoder codec;
    /** Stream messages are written to, null while not connected. */
    protected OutputStream out_stream;
    /** Stream messages are read from, null while not connected. */
    protected InputStream in_stream;
    /** Current channel, closed with the streams. */
    protected EmeraldTwoWayChannel channel;
    /** Encoded messages not yet written. */
    protected Vector out_queue = new Vector();

    /**
     * A stream transport with the default codec.
     */
    public EmeraldTransportSocketBase() throws EmeraldException {
        this(null);
    }

    /**
     * @param codecSelect the codec name, null for the default of EmeraldCodecs
     */
    public EmeraldTransportSocketBase(String codecSelect) throws EmeraldException {
        set_codec(codecSelect);
    }

    /**
     * Selects the codec by name, null for the default of EmeraldCodecs.
     * @throws EmeraldException for an unknown name
     */
    public synchronized void set_codec(String codecSelect) throws EmeraldException {
        codec = EmeraldCodecs.GetEncoder(codecSelect);
    }

    /**
     * Sets "codec", else a key of the base.
     */
    public void set_param(String key, Object value) throws EmeraldException {
        if (key.equalsIgnoreCase("codec")) {
            set_codec((value == null) ? null : value.toString());
        } else {
            super.set_param(key, value);
        }
    }

    /**
     * Keeps the channel as the current one, closed with the streams.
     */
    public synchronized EmeraldTwoWayChannel add_wrappers(EmeraldTwoWayChannel channel) {
        this.channel = super.add_wrappers(channel);
        return this.channel;
    }

    /**
     * Sets the stream to write to and writes the queued messages.
     */
    public synchronized void setOutStream(OutputStream out) {
        out_stream = out;
        drain();
    }

    /**
     * Sets the stream to read from and starts a reader thread on it.
     */
    public void setInStream(final InputStream in) {
        synchronized (this) {
            in_stream = in;
        }
        if (in == null) {
            return;
        }
        Thread reader = new LoggerThread(new Runnable() {
            public void run() {
                read_loop(in);
            }
        }, next_thread("Reader"));
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Reads and delivers messages until the stream ends or fails.
     */
    protected void read_loop(InputStream in) {
        try {
            EmeraldMessage message;
            while ((message = codec.decode(in)) != null) {
                deliver(message, this);
            }
            logInformative("End of input on " + name);
        } catch (EmeraldException e) {
            logError("Decode error on " + name + ": " + e.getMessage());
        } catch (Throwable t) {
            if (is_current(in)) {
                logWarning("Input lost on " + name + ": " + t);
            }
        }
        connection_lost(in);
    }

    /**
     * Encodes the message and queues it; it is written at once when there is an out-stream.
     * @return false when the transport does not send, is shut down, or cannot encode the message
     */
    public boolean send_message(EmeraldMessage message) {
        if (!can_send || !is_active()) {
            return false;
        }
        byte[] bytes;
        try {
            bytes = codec.encodeMessage(message);
        } catch (Exception e) {
            logError("Encode failed on " + name + " for " + message + ": " + e);
            return false;
        }
        synchronized (this) {
            out_queue.add(bytes);
            drain();
        }
        return true;
    }

    /**
     * Writes the queued messages while there is an out-stream.
     */
    protected synchronized void drain() {
        while ((out_stream != null) && !out_queue.isEmpty()) {
            OutputStream out = out_stream;
            try {
                out.write((byte[]) out_queue.get(0));
                out.flush();
            } catch (IOException e) {
                logWarning("Output lost on " + name + ": " + e);
                connection_lost(out);
                break;
            }
            out_queue.remove(0);
            num_sent++;
        }
        notifyAll();
    }

    /**
     * Waits up to timeout ms until the queue is written.
     * @return true when the queue is empty
     */
    public synchronized boolean flush(long timeout) {
        long end = System.currentTimeMillis() + timeout;
        drain();
        while (!out_queue.isEmpty() && is_active()) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                break;
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                break;
            }
        }
        return out_queue.isEmpty();
    }

    /**
     * True while the stream is the current in- or out-stream.
     */
    protected synchronized boolean is_current(Object stream) {
        return (stream != null) && ((stream == in_stream) || (stream == out_stream));
    }

    /**
     * Closes the streams and the channel after the given current stream ended or failed. Without a
     * ConnectionMonitor the transport then shuts down.
     */
    protected void connection_lost(Object stream) {
        synchronized (this) {
            if (!is_current(stream)) {
                return;
            }
            close_streams();
        }
        if (get_monitor() == null) {
            shutdown();
        }
    }

    /**
     * Closes and forgets the streams and the channel.
     */
    protected synchronized void close_streams() {
        InputStream in = in_stream;
        OutputStream out = out_stream;
        EmeraldTwoWayChannel ch = channel;
        in_stream = null;
        out_stream = null;
        channel = null;
        try {
            if (out != null) {
                out.close();
            }
        } catch (Throwable t) {
            logTrivial(t);
        }
        try {
            if (in != null) {
                in.close();
            }
        } catch (Throwable t) {
            logTrivial(t);
        }
        if (ch != null) {
            ch.close();
        }
        notifyAll();
    }

    /**
     * Stops the transport and closes its streams; unwritten messages are dropped.
     */
    public void shutdown() {
        super.shutdown();
        close_streams();
    }

    /**
     * Adds the items "connected" (Boolean) and "queued" (Integer) to the base items.
     */
    public Object transport_status(String item) {
        if ("connected".equals(item)) {
            synchronized (this) {
                return Boolean.valueOf((out_stream != null) || (in_stream != null));
            }
        } else if ("queued".equals(item)) {
            return Integer.valueOf(out_queue.size());
        }
        return super.transport_status(item);
    }
}
