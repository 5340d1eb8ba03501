// Stand-in for the dynamic keystore library, which no registry serves.
package com.salesforce.sds.keystore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.KeyStoreBuilderParameters;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Key and certificate chain read from the PEM files of a monitored directory, trusting the
 * certificates of a CA file. Its one SSL context presents the key last read.
 */
public class DynamicKeyStore {
    private static final Logger LOGGER = LoggerFactory.getLogger(DynamicKeyStore.class);
    private static final Pattern PEM = Pattern.compile("-----BEGIN (PRIVATE KEY|CERTIFICATE)-----([^-]+)-----END");
    private static final KeyStore.PasswordProtection PROTECTION = new KeyStore.PasswordProtection(new char[0]);

    private final File m_dir;
    private final KeyStore m_keys = KeyStore.getInstance("PKCS12");
    private final SSLContext m_context = SSLContext.getInstance("TLS");
    private String m_state;

    DynamicKeyStore(String monitoredDir, String caFile, boolean startThread) throws Exception {
        m_dir = new File(monitoredDir);
        m_state = state();
        m_keys.load(null);
        m_keys.setEntry("key", load(), PROTECTION);
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null);
        for (Object cert : parse(new File(caFile))) {
            trusted.setCertificateEntry("ca" + trusted.size(), (Certificate) cert);
        }
        // The PKIX key manager reads m_keys at each handshake.
        KeyManagerFactory keys = KeyManagerFactory.getInstance("PKIX");
        keys.init(new KeyStoreBuilderParameters(KeyStore.Builder.newInstance(m_keys, PROTECTION)));
        TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
        trust.init(trusted);
        m_context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        if (startThread) {
            Thread watcher = new Thread(this::watch, "DynamicKeyStore " + monitoredDir);
            watcher.setDaemon(true);
            watcher.start();
        }
    }

    public SSLContext getSSLContext() {
        return m_context;
    }

    /** Reloads the directory when it changes; while it can't be read, the last good key stays. */
    private void watch() {
        while (true) {
            try {
                Thread.sleep(1000);
                String state = state();
                if (!state.equals(m_state)) {
                    m_state = state;
                    m_keys.setEntry("key", load(), PROTECTION);
                    SSLSessionContext sessions = m_context.getClientSessionContext();
                    Collections.list(sessions.getIds()).forEach(id -> sessions.getSession(id).invalidate());
                    LOGGER.info("Reloaded key and certificate from {}", m_dir);
                }
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                LOGGER.warn("Keeping the last good key of {}: {}", m_dir, e.toString());
            }
        }
    }

    private String state() {
        StringBuilder state = new StringBuilder();
        for (File file : files()) {
            state.append(file).append(file.lastModified());
        }
        return state.toString();
    }

    private File[] files() {
        return Objects.requireNonNull(m_dir.listFiles(File::isFile), "No directory " + m_dir);
    }

    private KeyStore.PrivateKeyEntry load() throws Exception {
        List<Object> found = parse(files());
        PrivateKey key = (PrivateKey) found.stream().filter(PrivateKey.class::isInstance).findFirst()
                .orElseThrow(() -> new IOException("No private key in " + m_dir));
        return new KeyStore.PrivateKeyEntry(key, found.stream().filter(Certificate.class::isInstance).toArray(X509Certificate[]::new));
    }

    private static List<Object> parse(File... files) throws Exception {
        List<Object> found = new ArrayList<>();
        Arrays.sort(files);
        for (File file : files) {
            Matcher pem = PEM.matcher(Files.readString(file.toPath()));
            while (pem.find()) {
                byte[] der = Base64.getMimeDecoder().decode(pem.group(2));
                found.add(pem.group(1).equals("CERTIFICATE") ? CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der)) : key(der));
            }
        }
        return found;
    }

    private static PrivateKey key(byte[] der) throws Exception {
        try {
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
        } catch (InvalidKeySpecException e) {
            return KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(der));
        }
    }
}
