/*
 * Implements an X509TrustManager that first defers to platform trust managers and, for servers
 * they reject, accepts a chain that contains a pinned certificate or public key. The constructor
 * picks a TrustManagerFactory by trying the default store, then the AndroidCAStore key store, then
 * the file named by javax.net.ssl.trustStore. It keeps the first one whose managers report any
 * accepted issuer. checkServerTrusted runs those managers before the static
 * isCertificateChainTrusted, which relies on isChainLinkedTo and bytesEqual and which
 * MyHostNameVerifier also calls.
 */
package com.vellevio.android.httplibrary.certificate;

import android.util.Log;

import com.vellevio.android.utilslibrary.logging.Logz;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CortadoTrustManager implements X509TrustManager {
    private static final String TAG ="CortadoTrustManager";

    private final byte[] certificateBytes;
    private final TrustManager[] trustManagers;
    private TrustManager systemTrustManager;

    /**
     * @param cert the X509 certificate as a byte array
     * @throws java.io.IOException
     * @throws java.security.KeyStoreException
     * @throws java.security.NoSuchAlgorithmException
     * @throws java.security.cert.CertificateException
     */
    public CortadoTrustManager(byte[] cert) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {

        // A null pin is stored as an empty array, so later length reads and comparisons never see
        // null. With an empty pin, the pin fallback in checkServerTrusted can never match.
        if (cert != null) {
            certificateBytes = cert;
        } else {
            certificateBytes = new byte[0];
        }
        isValidCertificate(certificateBytes);
        TrustManagerFactory tmf = createDefaultTrustManagerFactory();
        // A factory counts as usable only when one of its X509 managers reports at least one
        // accepted issuer. The last fallback is kept whether or not it has any.
        if (!hasAcceptedIssuers(tmf)) {
            tmf = createAndroidCaTrustManagerFactory();
        }

        if (!hasAcceptedIssuers(tmf)) {
            tmf = createTrustStoreTrustManagerFactory();
        }

        trustManagers = tmf.getTrustManagers();

    }

    private boolean isValidCertificate(byte[] certificateBytes) {
        boolean isValid = true;
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            final ByteArrayInputStream is = new ByteArrayInputStream(certificateBytes);
            final X509Certificate erw = (X509Certificate) cf.generateCertificate(is);
            is.close();
        } catch (Exception e) {
            Logz.logDebug(TAG, "CERT invalid: " + e);
            e.printStackTrace();
            isValid = false;
        }

        return isValid;
    }

    private TrustManagerFactory createDefaultTrustManagerFactory() throws KeyStoreException, NoSuchAlgorithmException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null key store makes the factory use its default trust anchors.
        tmf.init((KeyStore) null);
        return tmf;
    }

    private TrustManagerFactory createTrustStoreTrustManagerFactory() throws IOException,
            KeyStoreException, NoSuchAlgorithmException, CertificateException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Reads the trust store path and password from system properties. A missing password
        // becomes empty, while a missing path makes the FileInputStream constructor throw.
        String filePath = System.getProperty("javax.net.ssl.trustStore");
        String clientPassword = System.getProperty("javax.net.ssl.trustStorePassword");
        KeyStore myTrustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        if (clientPassword == null) {
            clientPassword = "";
        }
        final InputStream trustStoreStream = new FileInputStream(filePath);
        try {

            myTrustStore.load(trustStoreStream, clientPassword.toCharArray());
            tmf.init(myTrustStore);
        } finally {
            try {
                trustStoreStream.close();
            } catch (Exception ignored) {

            }
        }
        return tmf;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {

        // Accepts as soon as any manager accepts the chain; a CertificateException is thrown only
        // when every manager rejects it or there are none.
        for (int i = 0; i < trustManagers.length; i++) {
            try {
                ((X509TrustManager) trustManagers[i]).checkClientTrusted(chain, authType);
                return;
            } catch (CertificateException e) {
                // Ignore
            }
        }
        // no trust manager accepted the chain
        throw new CertificateException();
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Any exception from a platform manager, not only a CertificateException, counts as a
        // rejection and moves on to the next manager.
        for (int i = 0; i < trustManagers.length; i++) {
            try {

                ((X509TrustManager) trustManagers[i]).checkServerTrusted(chain, authType);

                Logz.logDebug(TAG, "CST orig");
                return;
            } catch (Exception e) {
                // Ignore
            }
        }
        // Once every platform manager has rejected the chain, the pin decides. Both else branches
        // throw the same exception and differ only in what they log. A null or empty chain makes
        // isCertificateChainTrusted throw instead.
        if (isCertificateChainTrusted(chain, certificateBytes)) {
            return;
        } else {
            if (certificateBytes != null && certificateBytes.length > 0) {
                Logz.logDebug(TAG, "CERT AMO invalid cert, but existing");
                throw new CertificateException();
            } else {

                Logz.logDebug(TAG, "CERT AMO !Exc");
                throw new CertificateException();
            }
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Concatenates the accepted issuers of every selected manager in array order.
        X509Certificate[] all = new X509Certificate[0];
        for (int i = 0; i < trustManagers.length; i++) {
            X509Certificate[] add = ((X509TrustManager) trustManagers[i]).getAcceptedIssuers();
            all = concatCertificates(all, add);
        }
        return all;
    }

    private TrustManagerFactory createAndroidCaTrustManagerFactory() throws KeyStoreException, NoSuchAlgorithmException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The AndroidCAStore key store holds the device's CA certificates, and its load failures
        // are rethrown as KeyStoreException.
        KeyStore ks = KeyStore.getInstance("AndroidCAStore");
        try {
            ks.load(null, null);
        } catch (IOException | CertificateException e) {
            throw new KeyStoreException(e);
        }
        tmf.init(ks);
        return tmf;
    }

    /**
     * Returns false for a null factory or for one with no managers; otherwise it defers to
     * containsIssuers.
     */
    private boolean hasAcceptedIssuers(TrustManagerFactory tmf) {
        boolean hasIssuers = false;
        if (tmf == null)
            return hasIssuers;

        TrustManager[] dummyTrustManager = tmf.getTrustManagers();
        if (dummyTrustManager == null || dummyTrustManager.length < 1)
            return hasIssuers;

        hasIssuers = containsIssuers(dummyTrustManager);

        return hasIssuers;
    }

    /**
     * Returns true at the first X509TrustManager with a non-empty issuer list and skips managers
     * of other types.
     */
    private boolean containsIssuers(TrustManager[] trustManagers) {
        boolean hasIssuers = false;
        if (trustManagers == null || trustManagers.length < 1)
            return hasIssuers;

        for (TrustManager tm : trustManagers) {
            if (tm instanceof X509TrustManager) {
                X509TrustManager x509tm = (X509TrustManager) tm;
                if (x509tm.getAcceptedIssuers().length > 0) {
                    hasIssuers = true;
                    break;
                }
            }
        }
        return hasIssuers;
    }


    /**
     * Matches if a chain entry equals the pin as a parsed certificate, as its DER bytes, or as
     * its encoded public key, and every entry before it is signed by the entry that follows it.
     * A pin may therefore be a whole certificate or just a public key.
     * orig must not be null, since its length is read first. A null or empty chain throws instead
     * of returning false.
     */
    public static boolean isCertificateChainTrusted(X509Certificate[] chain, byte[] orig) throws CertificateException {
        Log.d(TAG, "checking against orig " + orig.length);
        // Parse errors are only logged, which leaves origCert null so that the loop falls back to
        // byte comparisons.
        X509Certificate origCert = null;

        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            final ByteArrayInputStream is = new ByteArrayInputStream(orig);
            origCert = (X509Certificate) cf.generateCertificate(is);
            is.close();
        } catch (Exception e) {
            Log.d(TAG, "CAC error " + e.toString(), e);
        }

        if (chain == null || chain.length == 0) {
            Log.d(TAG, "chain l0");
            throw new CertificateException();
        } else {
            // Walks the chain from the leaf at index 0. The first entry that matches decides the
            // result, even when its linkage check fails, so later matching entries are never
            // tried.
            for (int i = 0; i < chain.length; i++) {
                X509Certificate chainCert = chain[i];
                if (origCert != null && origCert.equals(chainCert)) {
                    Log.d(TAG, "CST 3");
                    return isChainLinkedTo(chain, i);
                } else {
                    byte[] chainCertBytes = chainCert.getEncoded();
                    byte[] chainCertBytes2 = chainCert.getPublicKey().getEncoded();

                    if (bytesEqual(orig, chainCertBytes)) {
                        Log.d(TAG, "CST 4");
                        return isChainLinkedTo(chain, i);
                    } else if (bytesEqual(orig, chainCertBytes2)) {
                        Log.d(TAG, "CST 5");
                        return isChainLinkedTo(chain, i);
                    }
                }
            }
        }

        Log.d(TAG, "CST false");
        return false;
    }

    /**
     * Verifies that each entry before index is signed by the next entry's public key. Example: a
     * match at index 2 checks chain[0] against chain[1] and chain[1] against chain[2], while a
     * match at index 0 returns true with no check. Any verification error gives false.
     */
    private static boolean isChainLinkedTo(X509Certificate[] chain, int index) {
        try {
            for (int k = 0; k < index; k++) {
                chain[k].verify(chain[k + 1].getPublicKey());
            }
            return true;
        } catch (Exception e) {
            Log.d(TAG, "CST link " + e.toString(), e);
            return false;
        }
    }

    /**
     * Null arrays and arrays of different lengths are unequal, and two empty arrays count as
     * equal.
     */
    private static boolean bytesEqual(byte[] a1, byte[] a2) {
        boolean equal = false;

        if (a1 == null || a2 == null || (a1.length != a2.length)) {
            return equal;
        }

        equal = true;
        for (int i = 0; i < a2.length; i++) {
            if (a1[i] != a2[i]) {
                equal = false;
                break;
            }
        }
        return equal;
    }

    /**
     * Returns a new array holding first's entries followed by second's; neither array may be null.
     */
    private X509Certificate[] concatCertificates(X509Certificate[] first,
                                                 X509Certificate[] second) {
        X509Certificate[] result = new X509Certificate[first.length
                + second.length];
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }
}
