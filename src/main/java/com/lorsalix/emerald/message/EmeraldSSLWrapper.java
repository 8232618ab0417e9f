package com.lorsalix.emerald.message;

import com.lorsalix.util.Logger;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.SocketFactory;
import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * SSL for socket transports, from an EmeraldParsing parameter set (alias SSL):
 * keystore, keystore_pw (the key store, and its password, also used for the keys), truststore,
 * truststore_pw (the trust store; without one the JVM's default trust applies), client_auth
 * (true: a server requires client certificates). Stores are read as KeyStore.getDefaultType().
 * As a socket wrapper it layers SSL over a connected socket (wrapSocket); as a socket maker it
 * creates an SSL server socket (createServerSocket). Completed handshakes are logged.
 */
public class EmeraldSSLWrapper extends Logger implements HandshakeCompletedListener {

    /** Factory of client sockets, from the context. */
    protected SocketFactory sf;
    /** The SSL context made from the stores. */
    protected SSLContext context;
    /** True when a server requires client certificates. */
    protected boolean client_auth;

    protected String keystore;
    protected String keystore_pw;
    protected String truststore;
    protected String truststore_pw;

    /**
     * Reads the parameters through handle_remaining_params and makes the SSL context.
     * @throws EmeraldException when a store cannot be read or the context made
     */
    public EmeraldSSLWrapper(EmeraldParsing params) throws EmeraldException {
        handle_remaining_params(params);
        try {
            KeyManager[] km = null;
            if (keystore != null) {
                KeyManagerFactory kmf =
                    KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(load_store(keystore, keystore_pw), password(keystore_pw));
                km = kmf.getKeyManagers();
            }
            TrustManager[] tm = null;
            if (truststore != null) {
                TrustManagerFactory tmf =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(load_store(truststore, truststore_pw));
                tm = tmf.getTrustManagers();
            }
            context = SSLContext.getInstance("TLS");
            context.init(km, tm, null);
            sf = context.getSocketFactory();
        } catch (Exception e) {
            throw new EmeraldException("SSL setup failed: " + e);
        }
    }

    /**
     * Pulls the wrapper's parameters and logs any left unrecognized. Subclasses pull their own
     * first, then call this.
     */
    protected void handle_remaining_params(EmeraldParsing params) {
        keystore = params.pullString("keystore", null);
        keystore_pw = params.pullString("keystore_pw", null);
        truststore = params.pullString("truststore", null);
        truststore_pw = params.pullString("truststore_pw", null);
        client_auth = Boolean.valueOf(params.pullString("client_auth", "false")).booleanValue();
        params.log_unrecognized(this);
    }

    protected static char[] password(String pw) {
        return (pw == null) ? null : pw.toCharArray();
    }

    protected static KeyStore load_store(String file, String pw) throws Exception {
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        InputStream in = new FileInputStream(file);
        try {
            ks.load(in, password(pw));
        } finally {
            in.close();
        }
        return ks;
    }

    /**
     * Layers SSL over a connected socket. A client starts the handshake at once, so a refused
     * handshake fails here; a server handshakes on its first read.
     * @param client_mode true for the connecting side
     */
    public Socket wrapSocket(Socket sock, boolean client_mode) throws IOException {
        SSLSocket s;
        if (client_mode) {
            s = (SSLSocket) ((SSLSocketFactory) sf).createSocket(
                sock, sock.getInetAddress().getHostAddress(), sock.getPort(), true);
        } else {
            s = (SSLSocket) ((SSLSocketFactory) sf).createSocket(sock, null, true);
            s.setNeedClientAuth(client_auth);
        }
        s.setUseClientMode(client_mode);
        s.addHandshakeCompletedListener(this);
        if (client_mode) {
            try {
                s.startHandshake();
            } catch (IOException e) {
                s.close();
                throw e;
            }
        }
        return s;
    }

    /**
     * Creates an SSL server socket on port, bound to host (null for all).
     */
    public ServerSocket createServerSocket(int port, InetAddress host) throws IOException {
        SSLServerSocket ss = (SSLServerSocket)
            context.getServerSocketFactory().createServerSocket(port, 50, host);
        ss.setNeedClientAuth(client_auth);
        return ss;
    }

    /**
     * Logs a completed handshake.
     */
    public void handshakeCompleted(HandshakeCompletedEvent event) {
        logInformative("SSL handshake completed: " + event.getCipherSuite() + " with "
                       + event.getSocket().getInetAddress());
    }

    /**
     * Nothing to release; subclasses with threads or sockets stop them.
     */
    public void shutdown() {
    }

    public String toString() {
        return getClass().getName().substring(getClass().getName().lastIndexOf('.') + 1)
            + "(keystore=" + keystore + " truststore=" + truststore + " client_auth=" + client_auth
            + ")";
    }
}
