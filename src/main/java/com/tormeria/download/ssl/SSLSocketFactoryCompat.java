/*
 * Wraps the socket factory of a TLS SSLContext that checks servers with MyX509TrustManager. Each
 * createSocket variant gets its socket from that factory and, for an SSLSocket, enables TLSv1, 1.1
 * and 1.2 before returning it. Cipher-suite queries pass through unchanged, and construction
 * failures are rethrown as IllegalStateException.
 */
package com.tormeria.download.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * The default TLS socket factory with TLS 1.1 and 1.2 switched on, which Android 4.4 and below
 * leave off.
 */
public class SSLSocketFactoryCompat extends SSLSocketFactory {
    private static final String[] PROTOCOLS = {"TLSv1", "TLSv1.1", "TLSv1.2"};
    private final SSLSocketFactory delegate;

    public SSLSocketFactoryCompat() {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered; null SecureRandom takes the
            // default source.
            context.init(null, new TrustManager[]{new MyX509TrustManager()}, null);
            delegate = context.getSocketFactory();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * setEnabledProtocols throws IllegalArgumentException for a name the socket does not support,
     * so PROTOCOLS must stay within what the platform offers; non-SSL sockets are returned as they
     * are.
     */
    private Socket enable(Socket socket) {
        if (socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(PROTOCOLS);
        }
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an already connected socket, such as one opened through a proxy;
        // autoClose closes that socket along with the TLS one.
        return enable(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enable(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enable(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enable(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enable(delegate.createSocket(address, port, localAddress, localPort));
    }
}
