package com.lorsalix.emerald.message;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A file transport: an output file the encoded messages are written to (new or appended), or an
 * input file they are read from. An input file ends the transport at its end, unless it is
 * live: a live file is followed, waiting for more messages, until shutdown.
 */
public class EmeraldTransportFile extends EmeraldTransportSocketBase {

    /** Wait in ms before a live file is read again at its end. */
    public static final long LivePollInterval = 500;

    protected String file_name;
    protected boolean is_input;
    protected boolean append_or_live;

    /**
     * @param file_name the file
     * @param is_input true to read the file, false to write it
     * @param append_or_live for output, append to the file; for input, follow it live
     * @param codecSelect the codec name, null for the default
     */
    public EmeraldTransportFile(String file_name, boolean is_input, boolean append_or_live,
                                String codecSelect)
        throws EmeraldException
    {
        super(codecSelect);
        this.file_name = file_name;
        this.is_input = is_input;
        this.append_or_live = append_or_live;
        can_send = !is_input;
        can_receive = is_input;
        set_name((is_input ? "EmeraldFileIn(" : "EmeraldFileOut(") + file_name + ")");
    }

    /**
     * Opens the file: starts reading an input file, or opens an output file for writing.
     */
    public void activate() {
        super.activate();
        try {
            if (is_input) {
                InputStream in = new FileInputStream(file_name);
                if (append_or_live) {
                    in = new LiveInputStream(in);
                }
                setInStream(in);
            } else {
                setOutStream(new FileOutputStream(file_name, append_or_live));
            }
            logInformative("Opened " + name);
        } catch (IOException e) {
            logError("Cannot open " + name + ": " + e);
            shutdown();
        }
    }

    /**
     * Reads the file on; at its end, waits and reads again while the transport is active.
     */
    protected class LiveInputStream extends FilterInputStream {

        protected LiveInputStream(InputStream in) {
            super(in);
        }

        public int read() throws IOException {
            byte[] b = new byte[1];
            return (read(b, 0, 1) < 1) ? -1 : (b[0] & 0xff);
        }

        public int read(byte[] b, int off, int len) throws IOException {
            while (true) {
                int n = in.read(b, off, len);
                if ((n != -1) || !is_active()) {
                    return n;
                }
                try {
                    Thread.sleep(LivePollInterval);
                } catch (InterruptedException e) {
                    return -1;
                }
            }
        }
    }
}
