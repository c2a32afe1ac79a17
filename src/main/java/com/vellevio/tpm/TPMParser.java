/*
 * Reads the config text as INI data and copies fixed keys from the Corporate and certificate
 * sections into a new TPM. Missing keys fall back to empty strings. The result is null when the
 * input is null or cannot be loaded, or when it names neither a username nor a server.
 */
package com.vellevio.tpm;

import java.io.IOException;

/*
 * Converts the config string of a TPMDoc into a TPM.
 */
final class TPMParser {
    final private static int ENABLED_VALUE = 1;
    final private static int DISABLED_VALUE = 0;

    final private String corporateSection = "Corporate";
    final private String externKey = "Extern";
    final private String usernameKey = "Username";
    final private String passwordKey = "Password";
    final private String disallowPwSaveKey = "DisallowPWSave";
    final private String clientIdKey = "ClientID";

    final private String certificateSection = "Certificate";
    final private String clientCertificateSection = "ClientCertificate";
    final private String signerCertificateSection = "SignerCertificate";

    final private String certKey = "Cert";

    final TPM parse(final String input) {
        if (input == null) {
            return null;
        }

        final TPJIniReader reader = new TPJIniReader();
        try {
            reader.load(input, false);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        TPM model = new TPM();

        model.setServer(reader.getString(corporateSection, externKey, ""));
        model.setUsername(reader.getString(corporateSection, usernameKey, ""));
        model.setPassword(reader.getString(corporateSection, passwordKey, ""));
        // The default is the model's own setting mapped to 1 or 0; only the value 1 enables it, so
        // a stored 2 means disabled.
        model.setDisallowPasswordSave(reader.getInt(corporateSection, disallowPwSaveKey, model.isDisallowPasswordSave() ? ENABLED_VALUE : DISABLED_VALUE) == ENABLED_VALUE);

        model.setClientId(reader.getString(corporateSection, clientIdKey, ""));

        // All three certificate sections use the same key, Cert.
        model.setCertificate(reader.getString(certificateSection, certKey, ""));

        model.setClientCertificate(reader.getString(clientCertificateSection, certKey, ""));

        model.setSignerCertificate(reader.getString(signerCertificateSection, certKey, ""));

        // username or server are needed
        if (model.getUsername().length() == 0 && model.getServer().length() == 0) {
            // The exception is built only for its stack trace and is not thrown; the caller just
            // gets null.
            IllegalArgumentException e = new IllegalArgumentException("No valid servername in tpm");
            e.printStackTrace();
            return null;
        }

        return model;
    }
}
