/*
 * Installs process-wide TLS defaults for HttpsURLConnection: an optional PKCS12 client
 * certificate, a trust manager that can fall back to one pinned certificate and, when a pin is
 * given, a hostname verifier that also accepts that pin. configureSsl builds these, and
 * loadKeyManagers opens the client key store. Because the defaults are static, every later default
 * HTTPS connection uses the settings from the last successful call.
 */
package com.vellevio.android.httplibrary.certificate;

import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Sets the SSLContext and thus for all default https connections a
 * trust manager that can check a specific certificate
 */
public class CertificateChecker {
    private static final String TAG = "CertificateChecker";

    public static synchronized void configureSsl(byte[] pinnedCertBytes, byte[] clientCert, String clientCertPassword) throws IOException {
        TrustManager[] trustManager;
        try {
            KeyManager[] clientMan;

            // An absent or empty password becomes an empty char array. The client certificate is
            // loaded only when both its bytes and its password are non-empty; otherwise no key
            // managers are offered.
            char[] password = new char[0];
            if (!TextUtils.isEmpty(clientCertPassword)) {
                password = clientCertPassword.toCharArray();
            }
            if (clientCert != null && clientCert.length > 0 && clientCertPassword != null && clientCertPassword.length() > 0) {
                clientMan = loadKeyManagers(new ByteArrayInputStream(clientCert), password);
                Log.d(TAG, "CCERT - set");
            } else {
                clientMan = new KeyManager[0];
            }
            // Both branches build a DualTrustManager with loadFromFile false, and empty bytes
            // leave it with only the platform's default trust.
            trustManager = new TrustManager[]{pinnedCertBytes != null && pinnedCertBytes.length > 0
                    ? new DualTrustManager(pinnedCertBytes, false)
                    : new DualTrustManager(new byte[0], false)};
            PRNGFixes.applyFixes();
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(clientMan, trustManager, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

            if (pinnedCertBytes != null && pinnedCertBytes.length > 0) {
                // Wraps the current default verifier, which still gets the first decision.
                HttpsURLConnection.setDefaultHostnameVerifier(new MyHostNameVerifier(HttpsURLConnection.getDefaultHostnameVerifier(), pinnedCertBytes));
            }

        } catch (NoSuchAlgorithmException | KeyManagementException | CertificateException | KeyStoreException | UnrecoverableKeyException e) {
            // Crypto and key store failures are only logged, so a failure that comes before the
            // socket factory is set leaves the previous defaults in place. An IOException from
            // loading the client certificate propagates to the caller.
            Log.d(TAG, e.toString());
        }
    }

    private static KeyManager[] loadKeyManagers(InputStream inputStream, char[] password) throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        // The same password opens the PKCS12 store and recovers its keys.
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(inputStream, password);
        inputStream.close();
        keyManagerFactory.init(keyStore, password);
        KeyManager[] keyManagers = keyManagerFactory.getKeyManagers();
        return keyManagers;
    }
}
