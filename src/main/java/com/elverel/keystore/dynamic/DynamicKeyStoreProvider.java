/*
 * Registers a Bouncy Castle security provider once, when the class is initialized, then builds a
 * DynamicKeyStore from the monitored directory and CA file in DynamicKeyStoreProperties. The
 * static block tries the FIPS provider first and falls back to the regular one, so the class is
 * unusable unless one of them loads. Each constructor call builds a new keystore, and failures
 * surface as RuntimeException.
 */
package com.elverel.keystore.dynamic;

import com.salesforce.sds.keystore.DynamicKeyStore;
import com.salesforce.sds.keystore.DynamicKeyStoreBuilder;

import java.security.Provider;
import java.security.Security;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Create a provider of Dynamic key store 
 */
class DynamicKeyStoreProvider {
    private DynamicKeyStore m_keystore;
    private static final Logger LOGGER = LoggerFactory.getLogger(DynamicKeyStoreProvider.class);

    static {
        LOGGER.info("DynamicKeyStoreProvider: static");
        // Providers are loaded by class name through reflection, so neither Bouncy Castle jar is
        // needed at compile time; any Throwable, such as a missing class, moves on to the
        // fallback.
        try {
            // Did we load BCFIPS?
            Class<?> bcfipsClass = Class.forName("org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider");
            Security.addProvider((Provider) bcfipsClass.getDeclaredConstructor().newInstance());
            LOGGER.info("DynamicKeyStoreProvider: Added BouncyCastleFipsProvider");
        } catch (Throwable t) {
            // Nope, not FIPs. Let's try BC
            try {
                // If this also fails, the RuntimeException thrown from the static block makes
                // class initialization fail, so the class cannot be used afterwards.
                LOGGER.info("DynamicKeyStoreProvider: Adding BouncyCastleProvider");
                Class<?> bcClass = Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider");
                Security.addProvider((Provider) bcClass.getDeclaredConstructor().newInstance());
                LOGGER.info("FedRampUtil: Added BouncyCastleProvider");
            } catch (Throwable th) {
                // We failed, but not in a beautiful way
                throw new RuntimeException("DynamicKeyStoreProvider: Looking for BCFIPS or BC. Both failed to load. Dependency problem?", th);
            }
        }
    }

    public DynamicKeyStoreProvider(DynamicKeyStoreProperties properties) {
        try {
            LOGGER.info("creating DynamicKeyStoreProvider");
            // Catching Throwable turns any builder failure into a RuntimeException, so
            // construction fails rather than leaving the keystore field unset.
            m_keystore = new DynamicKeyStoreBuilder().withMonitoredDirectory(properties.getMonitoredDir()).withCAFile(properties.getCaCertFile()).withStartThread(true).build();
        } catch (Throwable e) {
            LOGGER.error("Exception creating FedRamp dynamic keystore:" + e);
            throw new RuntimeException(e);
        }
        LOGGER.info(String.format("DynamicKeyStoreProvider created with certFile:%s monitored direcroty:%s", properties.getCaCertFile(), properties.getMonitoredDir()));
    }

    public DynamicKeyStore getKeystore() {
        return m_keystore;
    }
}
