/*
 * Builds a TLS SSLContext for the server side from one keystore URL and password. The store is
 * loaded with the JDK default keystore type and handed to the default KeyManagerFactory.
 */
package de.cm.osm2po.service.security;

import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class SecurityHelpers {

    private SecurityHelpers() {
    }

    /**
     * @param keystore a PKCS12 or JKS keystore, e.g. the default resource osm2po.int beside this
     *                 class
     * @param pass     the password of the keystore and its key
     */
    public static SSLContext createSSLContextTLS(URL keystore, String pass) throws Exception {
        char[] password = pass.toCharArray();
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        // try-with-resources closes the stream even when load fails, for instance on a wrong
        // password or an unreadable format.
        try (InputStream is = keystore.openStream()) {
            ks.load(is, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The same password unlocks both the store and the key inside it.
        kmf.init(ks, password);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // null trust managers and a null random source make the JDK use its defaults; only the key
        // managers come from the keystore.
        sslContext.init(kmf.getKeyManagers(), null, null);
        return sslContext;
    }
}
