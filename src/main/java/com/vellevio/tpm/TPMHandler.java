/*
 * Entry points that turn a TPM stream or byte array into a TPM: the stream is read fully into
 * memory and closed, then the bytes go to TPMFactory with the default ZipHelper. ZipHelper is the
 * compression hook TPMDocFactory calls; this default inflates zlib data and cannot compress.
 */
package com.vellevio.tpm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;

public class TPMHandler {

    private final String logTag = TPMHandler.class.getSimpleName();

    /**
     * Read inputStream, parse content, create and return TPM, close inputStream.
     * Not capable to check validity of TPMs. Use @see TPMValidator for this.
     */
    public static TPM parseStream(InputStream is) {
        byte[] data = readAll(is);
        return parseBytes(data);
    }

    /**
     * The stream is closed in the finally block whether or not copying succeeds, and close errors
     * are only printed.
     */
    private static byte[] readAll(InputStream is) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            new StreamCopier().copy(is, baos);
            return baos.toByteArray();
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

    /**
     * Parse TPM from byte array, create and return it.
     * Not capable to check validity of TPMs. Use @see TPMValidator for this.
     */
    public static TPM parseBytes(byte[] data) {

        TPM parsedTPM = TPMFactory.create(new ByteArrayInputStream(data), new ZipHelper());

        return parsedTPM;
    }

    /**
     * Subclass and override compress to make TPMDocFactory.write usable; this version always
     * throws.
     */
    public static class ZipHelper {
        public byte[] compress(byte[] in, int length) throws IOException {
            throw new IOException("not supported");
        }

        /**
         * Inflates in steps of up to 8192 bytes and stops at length bytes or at the end of the
         * inflated data; length 100 gives at most 100 bytes even if more data follows.
         */
        public byte[] decompress(byte[] in, int length) throws IOException {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            InputStream is = new InflaterInputStream(new ByteArrayInputStream(in));
            byte[] buffer = new byte[8192];
            int remaining = length;
            try {
                int n;
                while (remaining > 0 && (n = is.read(buffer, 0, Math.min(buffer.length, remaining))) != -1) {
                    bos.write(buffer, 0, n);
                    remaining -= n;
                }
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return bos.toByteArray();
        }
    }

}
