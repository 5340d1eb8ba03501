/*
 * Each test makes fresh self-signed EC identities for a client and a server with the openssl
 * command line tool, so openssl must be on the PATH. The server socket comes from the keystore
 * builder: it uses the server directory for its key and trusts only the client certificate. The
 * factory gets the mirror image: the client directory and the server certificate. The server
 * accepts and reads the peer's subject on a background thread while the test thread drives the
 * client side, and the two meet at peer.get().
 */
package com.elverel.keystore.dynamic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.salesforce.sds.keystore.DynamicKeyStoreBuilder;

import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.security.Security;
import java.util.Arrays;
import java.util.concurrent.FutureTask;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Mutual TLS through the factory to a server on 127.0.0.1 that requires a client certificate.
 */
class StartTLSDynamicSocketFactoryTest {
    /**
     * JUnit injects a new directory for each test instance and removes it afterwards.
     */
    @TempDir
    File m_dir;
    private SSLServerSocket m_server;
    private StartTLSDynamicSocketFactory m_factory;

    /**
     * Writes m_dir/name/key.pem and cert.pem with subject CN=name, then returns that folder's
     * path.
     */
    private String identity(String name) throws Exception {
        File dir = new File(m_dir, name);
        dir.mkdir();
        // waitFor keeps the keystore from reading the files before openssl has written them;
        // -nodes leaves the key unencrypted.
        new ProcessBuilder("openssl", "req", "-x509", "-newkey", "ec", "-pkeyopt", "ec_paramgen_curve:P-256", "-nodes",
                "-subj", "/CN=" + name, "-keyout", dir + "/key.pem", "-out", dir + "/cert.pem").start().waitFor();
        return dir.getPath();
    }

    @BeforeEach
    void start() throws Exception {
        String client = identity("client");
        String server = identity("server");
        // Port 0 asks for any free port and backlog 1 allows one pending connection. No watcher
        // thread is started, because startThread stays false.
        m_server = (SSLServerSocket) new DynamicKeyStoreBuilder().withMonitoredDirectory(server).withCAFile(client + "/cert.pem")
                .build().getSSLContext().getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // Without this the server asks for no certificate, and getPeerPrincipal in accept() would
        // throw.
        m_server.setNeedClientAuth(true);
        m_factory = new StartTLSDynamicSocketFactory(new DynamicKeyStoreProperties(client, server + "/cert.pem"));
    }

    /** Gives the client certificate's subject of the next connection. */
    private FutureTask<String> accept() {
        // getSession runs the server side of the handshake and blocks until it ends.
        FutureTask<String> peer = new FutureTask<>(() -> {
            try (SSLSocket socket = (SSLSocket) m_server.accept()) {
                return socket.getSession().getPeerPrincipal().getName();
            }
        });
        // accept blocks until the client connects, so it needs its own thread while the test
        // connects.
        new Thread(peer).start();
        return peer;
    }

    @Test
    void connectsWithTheCertificateOfTheMonitoredDirectory() throws Exception {
        FutureTask<String> peer = accept();
        try (SSLSocket socket = (SSLSocket) m_factory.createSocket("127.0.0.1", m_server.getLocalPort())) {
            socket.startHandshake();
            // get waits for the server thread; a failure there comes back as an
            // ExecutionException.
            assertEquals("CN=client", peer.get());
            assertTrue(Arrays.asList(m_factory.getDefaultCipherSuites()).contains(socket.getSession().getCipherSuite()));
        }
        // Checks that a provider named BC is registered once the factory has been built and used.
        assertNotNull(Security.getProvider("BC"));
    }

    @Test
    void upgradesAConnectedSocketAndClosesItWithTheTlsSocket() throws Exception {
        FutureTask<String> peer = accept();
        Socket plain = new Socket("127.0.0.1", m_server.getLocalPort());
        // With autoClose true, closing the TLS layer must also close the plain socket under it, as
        // checked below.
        Socket tls = m_factory.createSocket(plain, "localhost", m_server.getLocalPort(), true);
        ((SSLSocket) tls).startHandshake();
        assertEquals("CN=client", peer.get());
        tls.close();
        assertTrue(plain.isClosed());
    }

    @Test
    void refusesAMonitoredDirectoryWithoutKeyAndCertificate() {
        // m_dir holds folders only
        assertThrows(RuntimeException.class, () -> new StartTLSDynamicSocketFactory(new DynamicKeyStoreProperties(m_dir.getPath(), m_dir + "/server/cert.pem")));
    }
}
