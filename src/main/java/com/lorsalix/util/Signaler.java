package com.lorsalix.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Dispatches text signals, one per line, from sources (a file, a connection
 * out, a listening socket) to registered handlers. The static methods work
 * on one shared instance; instances made with <code>new Signaler()</code>
 * have their own handlers and sources.
 * <p>
 * A signal is the trimmed line; blank lines are skipped. An exact handler
 * gets signals equal to its key; a regex handler gets signals in which its
 * regex is found (use <code>^</code>/<code>$</code> to anchor), or every
 * signal when the regex is null. Handlers are called on the source's thread
 * (or the caller's, for {@link #DispatchSignal}).
 */
public class Signaler {

    /** The wait between tries of a connection out or of a missing file, in ms. */
    private static final long RetryInterval = 1000L;

    /** The wait between reads of a signal file, in ms. */
    private static final long FilePollInterval = 250L;

    private static final Signaler Shared = new Signaler();

    /** Every live source of every instance, for KillAllSources. */
    private static final List AllSources = new ArrayList();

    /** Registered handlers, in order. */
    private final List entries = new ArrayList();

    /** Constructs a signaler with no handlers and no sources. */
    public Signaler() {
    }

    ////// static API on the shared instance

    /** Registers a handler on the shared instance for signals matching regex (null: all). */
    public static void AddRegexHandler(SignalHandler handler, String regex) {
        Shared.addRegexHandler(handler, regex);
    }

    /** Registers a handler on the shared instance for signals equal to key. */
    public static void AddHandler(SignalHandler handler, String key) {
        Shared.addHandler(handler, key);
    }

    /** Removes a regex registration of the handler from the shared instance. */
    public static void DeleteRegexHandler(SignalHandler handler, String regex) {
        Shared.deleteRegexHandler(handler, regex);
    }

    /** Adds a file source to the shared instance. */
    public static void AddFileSource(String path) {
        Shared.addFileSource(path);
    }

    /** Adds to the shared instance a source that connects to host:port. */
    public static void AddSocketSource(int port, String host) {
        Shared.addSocketSource(port, host);
    }

    /** Adds to the shared instance a source listening on port (host null: all addresses). */
    public static void AddListenSource(int port, String host) {
        Shared.addListenSource(port, host);
    }

    /** Stops every source of every signaler. */
    public static void KillAllSources() {
        Object[] sources;
        synchronized (AllSources) {
            sources = AllSources.toArray();
            AllSources.clear();
        }
        for (int i = 0; i < sources.length; ++i) {
            ((SignalerSource) sources[i]).kill();
        }
    }

    /** Dispatches a signal (trimmed) to the shared instance's handlers. */
    public static void DispatchSignal(String signal, Object source) {
        if (signal != null) {
            Shared.dispatch(signal.trim(), source);
        }
    }

    ////// instance API

    /** Registers a handler for signals matching regex (null: all). */
    public void addRegexHandler(SignalHandler handler, String regex) {
        add(new Entry(handler, regex, true));
    }

    /** Registers a handler for signals equal to key. */
    public void addHandler(SignalHandler handler, String key) {
        add(new Entry(handler, key, false));
    }

    /** Removes the registration of the handler with that regex (null included). */
    private void deleteRegexHandler(SignalHandler handler, String regex) {
        synchronized (entries) {
            for (int i = entries.size() - 1; i >= 0; --i) {
                Entry e = (Entry) entries.get(i);
                if (e.is_regex && e.same(handler, regex)) {
                    entries.remove(i);
                }
            }
        }
    }

    /**
     * Adds a source reading the file: its lines from the start, then each
     * line appended. A missing file is waited for; a file that shrinks is
     * read again from its start.
     */
    public void addFileSource(String path) {
        start(new FileSource(this, path));
    }

    /**
     * Adds a source that connects to host:port (host null: the loopback
     * address) and reads lines; it connects again after a failure or the
     * end of the stream.
     */
    public void addSocketSource(int port, String host) {
        start(new ConnectSource(this, port, host));
    }

    /**
     * Adds a source listening on port at host (null: all addresses); each
     * client's lines are signals. A port that cannot be bound is logged and
     * adds no source.
     */
    public void addListenSource(int port, String host) {
        ServerSocket server;
        try {
            // the constructor closes the socket itself when it cannot bind
            server = new ServerSocket(port, 50, (host == null) ? null : InetAddress.getByName(host));
        }
        catch (Exception e) {
            Logger.LogError("Signal listen source " + host + ":" + port + " failed: " + e);
            return;
        }
        start(new ListenSource(this, server));
    }

    ////// internals

    private void add(Entry entry) {
        synchronized (entries) {
            for (int i = 0; i < entries.size(); ++i) {
                Entry e = (Entry) entries.get(i);
                if ((e.is_regex == entry.is_regex) && e.same(entry.handler, entry.pattern)) {
                    return;
                }
            }
            entries.add(entry);
        }
    }

    private static void start(SignalerSource source) {
        synchronized (AllSources) {
            AllSources.add(source);
        }
        source.start();
    }

    /** Calls each matching handler with the signal; a handler's failure is logged. */
    void dispatch(String signal, Object source) {
        Object[] list;
        synchronized (entries) {
            list = entries.toArray();
        }
        for (int i = 0; i < list.length; ++i) {
            Entry e = (Entry) list[i];
            if (e.matches(signal)) {
                try {
                    e.handler.handleSignal(signal, source, e.pattern, this);
                }
                catch (Throwable t) {
                    Logger.LogError(t);
                }
            }
        }
    }

    /** A handler with its key or regex. */
    private static class Entry {

        final SignalHandler handler;
        final String pattern;
        final boolean is_regex;
        final Pattern regex;

        Entry(SignalHandler handler, String pattern, boolean is_regex) {
            this.handler = handler;
            this.pattern = pattern;
            this.is_regex = is_regex;
            this.regex = (is_regex && (pattern != null)) ? Pattern.compile(pattern) : null;
        }

        boolean same(SignalHandler h, String p) {
            return (handler == h) && ((pattern == null) ? (p == null) : pattern.equals(p));
        }

        boolean matches(String signal) {
            if (!is_regex) {
                return signal.equals(pattern);
            }
            return (regex == null) || regex.matcher(signal).find();
        }
    }

    /** Reads the lines of a file as they are appended. */
    private static class FileSource extends SignalerSource {

        private final File file;
        private long pos = 0L;
        private final ByteArrayOutputStream line = new ByteArrayOutputStream();

        FileSource(Signaler signaler, String path) {
            super(signaler, "SignalFile:" + path);
            file = new File(path);
        }

        public void run() {
            while (!killed) {
                try {
                    readNew();
                }
                catch (Exception e) {
                    if (!killed) {
                        Logger.LogWarning("Signal file " + file + ": " + e);
                    }
                }
                Utilities.WaitFor(FilePollInterval);
            }
        }

        /** Dispatches each complete line added since the last read. */
        private void readNew() throws Exception {
            if (!file.exists()) {
                return;
            }
            RandomAccessFile raf = new RandomAccessFile(file, "r");
            try {
                long len = raf.length();
                if (len < pos) {
                    pos = 0L;
                    line.reset();
                }
                if (len == pos) {
                    return;
                }
                raf.seek(pos);
                byte[] buf = new byte[(int) Math.min(len - pos, 65536L)];
                int n = raf.read(buf);
                for (int i = 0; (i < n) && !killed; ++i) {
                    if (buf[i] == '\n') {
                        signal(new String(line.toByteArray(), StandardCharsets.UTF_8));
                        line.reset();
                    }
                    else {
                        line.write(buf[i]);
                    }
                }
                pos += Math.max(n, 0);
            }
            finally {
                raf.close();
            }
        }

        protected void close_source() {
            // the file is opened only while it is read
        }
    }

    /** Reads lines from a connection out, connecting again as needed. */
    private static class ConnectSource extends SignalerSource {

        private final int port;
        private final String host;
        private volatile Socket socket = null;

        ConnectSource(Signaler signaler, int port, String host) {
            super(signaler, "SignalConnect:" + host + ":" + port);
            this.port = port;
            this.host = host;
        }

        public void run() {
            boolean logged = false;
            while (!killed) {
                try {
                    Socket s = new Socket(InetAddress.getByName(host), port);
                    socket = s;
                    if (killed) {
                        break;
                    }
                    logged = false;
                    ReadLines(this, s);
                }
                catch (Exception e) {
                    if (!killed && !logged) {
                        Logger.LogWarning("Signal source " + host + ":" + port + ": " + e);
                        logged = true;
                    }
                }
                finally {
                    Utilities.CloseSocket(socket);
                    socket = null;
                }
                if (!killed) {
                    Utilities.WaitFor(RetryInterval);
                }
            }
        }

        protected void close_source() {
            Utilities.CloseSocket(socket);
        }
    }

    /** Accepts clients and reads each one's lines on its own daemon thread. */
    private static class ListenSource extends SignalerSource {

        private final ServerSocket server;
        private final List clients = new ArrayList();

        ListenSource(Signaler signaler, ServerSocket server) {
            super(signaler, "SignalListen:" + server.getLocalSocketAddress());
            this.server = server;
        }

        public void run() {
            while (!killed) {
                try {
                    final Socket s = server.accept();
                    synchronized (clients) {
                        if (killed) {
                            Utilities.CloseSocket(s);
                            break;
                        }
                        clients.add(s);
                    }
                    Thread t = new LoggerThread(new Runnable() {
                        public void run() {
                            try {
                                ReadLines(ListenSource.this, s);
                            }
                            catch (Exception e) {
                                // the client went away or the source was killed
                            }
                            finally {
                                Utilities.CloseSocket(s);
                                synchronized (clients) {
                                    clients.remove(s);
                                }
                            }
                        }
                    }, getName() + "<-" + Utilities.SockAddrString(s));
                    t.setDaemon(true);
                    t.start();
                }
                catch (Exception e) {
                    if (!killed) {
                        Logger.LogWarning("Signal listen source " + getName() + ": " + e);
                        Utilities.WaitFor(RetryInterval);
                    }
                }
            }
        }

        protected void close_source() {
            try {
                server.close();
            }
            catch (Exception e) {
                // quiet
            }
            synchronized (clients) {
                for (int i = 0; i < clients.size(); ++i) {
                    Utilities.CloseSocket((Socket) clients.get(i));
                }
                clients.clear();
            }
        }
    }

    /** Dispatches each line of the socket until its end or the source is killed. */
    private static void ReadLines(SignalerSource source, Socket s) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
        String text;
        while (!source.killed && ((text = in.readLine()) != null)) {
            source.signal(text);
        }
    }
}
