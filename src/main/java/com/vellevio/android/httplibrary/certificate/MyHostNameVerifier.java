/*
 * Implements a HostnameVerifier that keeps the wrapped default verifier's decision when it
 * accepts. Otherwise it accepts the session only if the peer's first certificate matches the
 * pinned bytes. It reuses CortadoTrustManager.isCertificateChainTrusted on a one-element chain, so
 * this fallback needs no signature link and does not look at the hostname.
 */
package com.vellevio.android.httplibrary.certificate;

import android.util.Log;

import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

public class MyHostNameVerifier implements HostnameVerifier {
    private final String TAG = MyHostNameVerifier.class.getSimpleName();
    private HostnameVerifier defaultVerifier;
    private byte[] pinnedCertificateBytes;

    public MyHostNameVerifier(HostnameVerifier defaultVerifier, byte[] pinnedCertificateBytes) {
        this.defaultVerifier = defaultVerifier;
        this.pinnedCertificateBytes = pinnedCertificateBytes;
    }

    @Override
    public boolean verify(String hostname, SSLSession session) {

        if (defaultVerifier.verify(hostname, session)) {
            return true;
        }

        // An unverified peer is only logged; the chain stays null and the method returns false.
        Certificate[] certchain = null;
        try {
            certchain = session.getPeerCertificates();
        } catch (SSLPeerUnverifiedException pue) {
            Log.d(TAG, "HNV - PUE " + pue);
        }

        if (certchain == null || certchain.length < 1) {
            Log.d(TAG, "HNV - NC");
            return false;
        }

        X509Certificate[] serverChainCerts = new X509Certificate[certchain.length];
        // The first entry's type gates the copy, and a later non-X509 entry is caught as a
        // ClassCastException and rejected.
        if (certchain[0] instanceof X509Certificate) {
            try {
                for (int i = 0; i < certchain.length; i++) {
                    serverChainCerts[i] = (X509Certificate) certchain[i];
                }
            } catch (ClassCastException cce) {
                Log.d(TAG, "HNV - CCE");
                return false;
            }
        } else {
            return false;
        }

        try {
            // Only the leaf is checked, so a pin that matches only an intermediate or root
            // certificate never succeeds here.
            X509Certificate[] serverLeafCert = new X509Certificate[]{serverChainCerts[0]};
            if (CortadoTrustManager.isCertificateChainTrusted(serverLeafCert, pinnedCertificateBytes)) {
                Log.d(TAG, "HNV - INT");
                return true;
            }
        } catch (CertificateException e) {
            Log.d(TAG, "HNV - CE " + e);
            return false;
        }

        Log.d(TAG, "HNV - NV");
        return false;
    }
}
