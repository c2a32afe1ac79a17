/*
 * Robolectric tests that parse a TPM resource file and check what it holds. Before each test,
 * firstTPMTestuser1.tpm is parsed into the shared tpm field. The tests then open its client
 * certificate as a PKCS#12 key store, check its server and user name, and verify other TPM files'
 * raw bytes against its signer certificate. The two signature tests only print the result of
 * TPMValidator.verify and catch every exception, so they pass whatever it returns.
 */
package com.vellevio.tpm.test;

import com.vellevio.tpm.Base64;
import com.vellevio.tpm.StreamCopier;
import com.vellevio.tpm.TPM;
import com.vellevio.tpm.TPMHandler;
import com.vellevio.tpm.TPMValidator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Test classes for TPM parsing and instantiation.
 *
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TPMTest {
    public TPM tpm;

    @Before
    public void loadTpm(){
        // getResourceAsStream resolves the name relative to this class's package and returns null
        // if the resource is absent.
        InputStream is = TPMTest.class.getResourceAsStream("firstTPMTestuser1.tpm");
        tpm = TPMHandler.parseStream(is);
    }

    @Test
    public void testKeyStoreOpens(){
        try {
            // The first encode and decode cancel out, so the bytes from getClientCertificate are
            // treated as Base64 text of the PKCS#12 store and decoded once into ccStore.
            String cc = new String(Base64.encodeToBytes(tpm.getClientCertificate()));
            String ccStoreBase64 = new String (Base64.decodeStringToBytes(cc ));
            byte[] ccStore = Base64.decodeBytes(ccStoreBase64.getBytes());
            KeyStore ccKeyStore = KeyStore.getInstance("pkcs12");
            // A failure in decoding, parsing or the password check lands in the catch below and
            // fails the test.
            ccKeyStore.load(new ByteArrayInputStream(ccStore), "<keystore-password>".toCharArray());
        } catch (Exception e){
            e.printStackTrace();
            Assert.fail("Failed to open key store");
        }
    }


    @Test
    public void testServerAndUser(){
        // Both expected values come from the file parsed in loadTpm, not from anything this test
        // reads.
        Assert.assertEquals("https://server.example:443", tpm.getServer());
        Assert.assertEquals("user1@server.example", tpm.getUsername());
    }

    @Test
    public void testSignatureUser3(){
        // This reads a second resource as the payload, but checks it against the signer
        // certificate of the TPM loaded in loadTpm.
        InputStream is = TPMTest.class.getResourceAsStream("firstTPMTestuser3.tpm");
        OutputStream outputStream = new ByteArrayOutputStream();
        try {
            StreamCopier c = new StreamCopier();
            c.copy(is, outputStream);
            byte[] payload = ((ByteArrayOutputStream)outputStream).toByteArray();
            // The verification outcome is only printed and never asserted.
            System.out.println("TPM signature valid: " + TPMValidator.verify(payload, tpm.getSignerCertificate()));
         } catch (Exception e) {
            e.printStackTrace();
        } finally {

            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Test
    public void testSignatureUser1(){
        // Same steps as testSignatureUser3, with secondTPMTestuser1.tpm as the payload.
        InputStream is = TPMTest.class.getResourceAsStream("secondTPMTestuser1.tpm");
        OutputStream outputStream = new ByteArrayOutputStream();
        try {
            StreamCopier c = new StreamCopier();
            c.copy(is, outputStream);
            byte[] payload = ((ByteArrayOutputStream)outputStream).toByteArray();
            System.out.println("TPM signature valid: " + TPMValidator.verify(payload, tpm.getSignerCertificate()));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
