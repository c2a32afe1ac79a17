/*
 * Implements an X509TrustManager that checks each chain against a system trust manager first and,
 * only if that rejects it, against an optional custom manager. The custom manager is built from a
 * key store, from one certificate's bytes or from an array of certificates. Each constructor pairs
 * createSystemTrustManager with one builder, and the builders put their input into an in-memory
 * key store and share createTrustManagerFromKeyStore. The custom manager can be null, for example
 * for empty bytes or a null key store, and the check methods then rethrow the system manager's
 * rejection.
 */
package com.vellevio.android.httplibrary.certificate;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class DualTrustManager implements X509TrustManager {
    private final String TAG = DualTrustManager.class.getSimpleName();
    private final X509TrustManager systemTrustManager;
    private final X509TrustManager customTrustManager;
    private final String caAlias = "cortadoCA";

    /**
     * A null key store leaves the custom manager null, and factory errors propagate out of this
     * constructor.
     */
    public DualTrustManager(KeyStore keyStore, boolean loadFromFile) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        systemTrustManager = createSystemTrustManager(loadFromFile);
        customTrustManager = createTrustManagerFromKeyStore(keyStore);
    }

    public DualTrustManager(byte[] cert, boolean loadFromFile) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        systemTrustManager = createSystemTrustManager(loadFromFile);
        customTrustManager = createTrustManagerFromBytes(cert);
    }

    public DualTrustManager(X509Certificate[] cert, boolean loadFromFile) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        systemTrustManager = createSystemTrustManager(loadFromFile);
        customTrustManager = createTrustManagerFromCertificates(cert);
    }

    private X509TrustManager createTrustManagerFromBytes(byte[] cert) {
        X509TrustManager result = null;
        try {
            // Null or empty bytes give no custom manager. A certificate that fails to parse is
            // printed and also gives null.
            if (cert == null || cert.length < 1) {
                return result;
            }
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            ks.load(null, null);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            ByteArrayInputStream stream = new ByteArrayInputStream(cert);
            X509Certificate certificate = (X509Certificate) cf.generateCertificate(stream);

            try {
                stream.close();
            } catch (IOException ignored) {
            }
            // Stores the single certificate as a trusted entry under caAlias in a fresh in-memory
            // store.
            ks.setCertificateEntry(caAlias, certificate);
            result = createTrustManagerFromKeyStore(ks);
        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    private X509TrustManager createTrustManagerFromCertificates(X509Certificate[] certs) {
        X509TrustManager customTrustManager = null;
        KeyStore ks;
        try {
            ks = KeyStore.getInstance(KeyStore.getDefaultType());
            ks.load(null, null);
            // Gives each certificate its own alias, caAlias followed by its index, because entries
            // under one alias would replace each other.
            for (int i = 0; i < certs.length; i++) {
                X509Certificate cert = certs[i];
                ks.setCertificateEntry(caAlias + i, cert);
            }
            customTrustManager = createTrustManagerFromKeyStore(ks);
        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
            e.printStackTrace();
        }
        return customTrustManager;
    }

    private X509TrustManager createTrustManagerFromKeyStore(KeyStore ks) throws KeyStoreException, NoSuchAlgorithmException {
        if (ks != null) {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            // Uses only the factory's first trust manager, cast to X509TrustManager; the loop only
            // logs each accepted issuer.
            X509TrustManager trustManager = (X509TrustManager) tmf.getTrustManagers()[0];
            for (X509Certificate cert : trustManager.getAcceptedIssuers()) {
                Log.d(TAG, "ACCEPT CUSTOM: " + cert.getIssuerDN());
            }
            return trustManager;

        } else {
            return null;
        }
    }

    private X509TrustManager createSystemTrustManager(boolean useFile) throws IOException,
            KeyStoreException, NoSuchAlgorithmException, CertificateException {

        KeyStore ks = null;
        // With useFile false, the factory is initialised with a null store and so uses the
        // platform's default anchors; with true, it gets a freshly created empty key store
        // instead.
        if (useFile) {

            ks = KeyStore.getInstance(KeyStore.getDefaultType());
            ks.load(null, null);
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        return (X509TrustManager) tmf.getTrustManagers()[0];
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        Log.d(TAG, "checkClientTrusted " + authType);
        // Logging iterates the chain before any check, so a null chain throws NullPointerException
        // here.
        for (X509Certificate cert : chain) {
            Log.d(TAG, "" + cert.getIssuerDN());
        }

        // Consults the custom manager only after the system manager rejects; if the custom manager
        // also rejects, its exception is the one thrown.
        try {
            systemTrustManager.checkClientTrusted(chain, authType);
        } catch (CertificateException e) {
            if (customTrustManager != null) {
                customTrustManager.checkClientTrusted(chain, authType);
            } else {
                throw e;
            }
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        Log.d(TAG, "checkServerTrusted " + authType);
        for (X509Certificate cert : chain) {
            Log.d(TAG, "" + cert.getIssuerDN());
        }
        try {
            systemTrustManager.checkServerTrusted(chain, authType);
            Log.d(TAG, "System Trust");
        } catch (CertificateException e) {

            // Uses the same fallback order as the client check, and a null custom manager rethrows
            // the system rejection unchanged.
            if (customTrustManager != null) {
                customTrustManager.checkServerTrusted(chain, authType);
                Log.d(TAG, "Client Trust");
            } else {
                throw e;
            }
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Returns the system issuers first and then the custom ones; without a custom manager the
        // result is a copy of the system list.
        X509Certificate[] systemAcceptedIssuers = systemTrustManager.getAcceptedIssuers();

        X509Certificate[] clientAcceptIssuers = new X509Certificate[]{};
        if (customTrustManager != null) {

            clientAcceptIssuers = this.customTrustManager.getAcceptedIssuers();
        }
        X509Certificate[] bothIssuers = new X509Certificate[systemAcceptedIssuers.length + clientAcceptIssuers.length];
        System.arraycopy(systemAcceptedIssuers, 0, bothIssuers, 0, systemAcceptedIssuers.length);
        System.arraycopy(clientAcceptIssuers, 0, bothIssuers, systemAcceptedIssuers.length, clientAcceptIssuers.length);


        return bothIssuers;
    }
}
