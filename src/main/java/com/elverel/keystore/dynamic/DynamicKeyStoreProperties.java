/*
 * Holds the two string settings, the directory to monitor and the CA certificate file, that
 * DynamicKeyStoreProvider passes to the keystore builder.
 */
package com.elverel.keystore.dynamic;

public class DynamicKeyStoreProperties {
    private String m_monitoredDir;
    private String m_caCertFile;

    public DynamicKeyStoreProperties(String monitoredDir, String caCertFile) {
        m_monitoredDir = monitoredDir;
        m_caCertFile = caCertFile;
    }

    public String getMonitoredDir() {
        return m_monitoredDir;
    }

    public String getCaCertFile() {
        return m_caCertFile;
    }

}
