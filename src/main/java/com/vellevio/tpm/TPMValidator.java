/*
 * Checks that TPM data carries a valid signature from a given certificate. verify parses the
 * certificate bytes as X.509, and verifySignature lets SplittedTPM divide the data into signed
 * part and signature, then checks them with SHA1withRSA. Every failure, from empty input to a bad
 * certificate or any exception, is logged or printed and reported as false.
 */
package com.vellevio.tpm;

import com.vellevio.android.utilslibrary.logging.Logz;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class TPMValidator {

    private static final String logTag = "TPMValidator";

    /**
     * Verifies signaturChain for tpm data.
     * An exception will be caught and logged, so in doubt the result (true/false) must be interpreted.
     *
     * @param data byte[]
     * @param signatureChain byte[]
     * @return true if verification succeded, false otherwise
     */

    public static boolean verify(byte[] data, byte[] signatureChain) {
        if (data == null || signatureChain == null || data.length == 0 || signatureChain.length == 0) {
            Logz.logDebug(logTag, "no data - signatureChain");
            return false;
        }
        InputStream is = new ByteArrayInputStream(signatureChain);
        X509Certificate cer;
        try {
            // generateCertificate reads one certificate from the stream, so only the first in
            // signatureChain is used.
            cer = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(is);
            return verifySignature(data, cer);
        } catch (CertificateException e) {
            e.printStackTrace();
            return false;
        }

    }

    private static boolean verifySignature(byte[] data, X509Certificate signer) {
        if (data == null || signer == null || data.length == 0) {
            Logz.logDebug(logTag, "no data - signatureChain - 2");
            return false;
        }

        SplittedTPM tpm = new SplittedTPM(data);

        // A missing signature part, or one only a single byte long, counts as unsigned.
        if (tpm.afterSignature == null || tpm.afterSignature.length == 1) {
            Logz.logDebug(logTag, "no sig");
            return false;
        }

        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(signer.getPublicKey());
            // Only the bytes before the signature are hashed; afterSignature is the signature
            // checked against them.
            sig.update(tpm.beforeSignature);
            boolean check = sig.verify(tpm.afterSignature);

            Logz.logDebug(logTag, "check: " + check);
            return check;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

}
