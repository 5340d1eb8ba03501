/*
 * Exposes an SSLSocketFactory whose sockets use the SSL context of a DynamicKeyStore. The
 * constructor first builds a DynamicKeyStoreProvider from the given properties, then takes the
 * socket factory from its keystore once and keeps it as the delegate. Every socket-creating method
 * and both cipher-suite queries forward unchanged to that delegate, so all TLS behaviour comes
 * from the keystore's context.
 */
package com.elverel.keystore.dynamic;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StartTLSDynamicSocketFactory extends SSLSocketFactory {

    private final SSLSocketFactory m_delegate;

    private final Logger m_logger = LoggerFactory.getLogger(StartTLSDynamicSocketFactory.class);
    
    /**
     * Keeps the provider, and through it the keystore built here, referenced for the life of this
     * factory.
     */
    DynamicKeyStoreProvider m_dynamicKeyStoreProvider;
    
    public StartTLSDynamicSocketFactory(DynamicKeyStoreProperties properties) {
        m_logger.info("Create StartTLSDynamicSocketFactory");
        m_dynamicKeyStoreProvider = new DynamicKeyStoreProvider(properties);
        m_delegate = getSSLSocketFactory(m_dynamicKeyStoreProvider);
    }

    /**
     * Any exception from the keystore or its SSL context is logged and rethrown unchecked, so the
     * constructor fails instead of continuing without a delegate.
     */
    private final SSLSocketFactory getSSLSocketFactory(DynamicKeyStoreProvider provider) {
        try {
            m_logger.info("Calling getSSLSocketFactory");
            return provider.getKeystore().getSSLContext().getSocketFactory();
        } catch (Exception e) {
            m_logger.error("Eexception getting SSLSocketFactory for mTLS email connection\n"+e);
            throw new RuntimeException(e);
        }
    }


    @Override
    public Socket createSocket() throws IOException {
        return m_delegate.createSocket();
    }

    /**
     * Layers TLS over an already connected socket, the form used to upgrade a plain connection
     * after a STARTTLS exchange; autoClose decides whether closing the TLS socket also closes s.
     */
    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return m_delegate.createSocket(s, host, port, autoClose);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return m_delegate.createSocket(address, port, localAddress, localPort);
    }

    @Override 
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return m_delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return m_delegate.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return m_delegate.createSocket(host, port);
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return m_delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return m_delegate.getSupportedCipherSuites();
    }
}
