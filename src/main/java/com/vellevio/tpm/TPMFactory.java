/*
 * Builds a TPM from a TPM stream by reading the document, taking the text of its config block and
 * handing it to TPMParser; null means reading failed or the parser rejected the text.
 */
package com.vellevio.tpm;

import java.io.IOException;
import java.io.InputStream;

public final class TPMFactory {
    private TPMFactory() {
        // not to be instantiated
    }

    public static TPM create(final InputStream inputStream, final TPMHandler.ZipHelper zipHelper) {
        String strConfig = readConfigString(inputStream, zipHelper);

        if (strConfig == null) {
            return null;
        }

        return new TPMParser().parse(strConfig);
    }

    /**
     * A document without a config block gives an empty string, not null.
     */
    static String readConfigString(final InputStream is, TPMHandler.ZipHelper zipHelper) {
        try {
            TPMDoc tmpDoc = TPMDocFactory.read(is, zipHelper);
            TPMConfigBlock configBlock = tmpDoc.getConfig();

            return configBlock.getConfig();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

}
