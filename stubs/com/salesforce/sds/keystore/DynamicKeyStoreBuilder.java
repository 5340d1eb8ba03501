// Stand-in for the dynamic keystore library, which no registry serves.
package com.salesforce.sds.keystore;

/**
 * Collects the monitored directory, the CA file and whether a thread watches the directory.
 */
public class DynamicKeyStoreBuilder {
    private String m_monitoredDirectory;
    private String m_caFile;
    private boolean m_startThread;

    public DynamicKeyStoreBuilder withMonitoredDirectory(String monitoredDirectory) {
        m_monitoredDirectory = monitoredDirectory;
        return this;
    }

    public DynamicKeyStoreBuilder withCAFile(String caFile) {
        m_caFile = caFile;
        return this;
    }

    public DynamicKeyStoreBuilder withStartThread(boolean startThread) {
        m_startThread = startThread;
        return this;
    }

    public DynamicKeyStore build() throws Exception {
        return new DynamicKeyStore(m_monitoredDirectory, m_caFile, m_startThread);
    }
}
