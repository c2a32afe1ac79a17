/*
 * Exercises opening a TPM profile file through the app's VIEW handler. A valid profile prefills
 * and locks the server and user fields on the log-on screen, and the file is deleted. Non-TPM
 * data, or a profile with an empty config block, is refused with a toast. Profiles come either
 * from test resources or from tpmWithConfig, which packs a config block into a deflated blocks
 * section behind a fixed header. The second test logs on from a built profile, opens it again, and
 * watches the account list drop to none and return to one.
 */
package com.vellevio.workplace.core.configuration.tpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.vellevio.account.login.LoginActivity;
import com.vellevio.tpm.Base64;
import com.vellevio.tpm.LittleEndianOutputStream;
import com.vellevio.tpm.TPMHandler;
import com.vellevio.workplace.core.AppTestBase;
import com.vellevio.workplace.core.NullTolerantShadowAccountManager;
import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.browsing.BrowsingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NullTolerantShadowAccountManager.class)
public class TPMConfigurationTest extends AppTestBase {

    /**
     * Reads a fixture from the classpath under /com/vellevio/tpm/test/; a missing name gives null,
     * which fails at the first read.
     */
    private static InputStream resource(String name) {
        return TPMConfigurationTest.class.getResourceAsStream("/com/vellevio/tpm/test/" + name);
    }

    /**
     * Each call writes profile.tpm into a fresh temporary directory, so repeated copies never
     * clash and each one can be checked for deletion.
     */
    private static File copy(byte[] tpm) throws Exception {
        File file = new File(Files.createTempDirectory("download").toFile(), "profile.tpm");
        Files.write(file.toPath(), tpm);
        return file;
    }

    /** Opens the file as a file manager does, and follows the screens the app opens. */
    private Activity open(File file) throws Exception {
        // The VIEW intent carries a file URI, and the resolved activity's name is set so that
        // launch reaches the app's handler for it.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
        view.setClassName(context, context.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        return follow(launch(view));
    }

    /** An unsigned TPM file for the stand-in, in the layout TPMHandler reads. */
    private static byte[] tpmFor(String address, String user, byte[] signerCertificate) throws Exception {
        // The config is INI-style text with CRLF line ends: a Corporate section naming the address
        // and user, and a SignerCertificate section holding the given certificate in Base64.
        byte[] config = ("[Corporate]\r\nExtern=" + address + "\r\nUsername=" + user + "\r\n\r\n[SignerCertificate]\r\nCert="
                + new String(Base64.encodeToBytes(signerCertificate)) + "\r\n").getBytes("UTF-8");
        return tpmWithConfig(config);
    }

    private static byte[] tpmWithConfig(byte[] config) throws Exception {
        // name.getCount() is the byte length of the written block name and is used in the header
        // sums below.
        LittleEndianOutputStream name = new LittleEndianOutputStream();
        name.writeCString("Config");
        LittleEndianOutputStream blocks = new LittleEndianOutputStream();
        // Four header ints (16 bytes) come first. The first value is the total block size (16 +
        // name bytes + config bytes) and the last is where the config starts (16 + name bytes);
        // for example, a 7-byte name and a 50-byte config give 73 and 23.
        for (int value : new int[] {16 + name.getCount() + config.length, 11, 16, 16 + name.getCount()}) {
            blocks.writeInt(value);
        }
        blocks.write(name.getBuffer().toByteArray());
        blocks.write(config);
        // Twenty zero bytes close the blocks section after the config.
        blocks.write(new byte[20]);
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        // try-with-resources closes the deflater, which finishes the stream; without the close,
        // the compressed bytes read below would be incomplete.
        try (DeflaterOutputStream out = new DeflaterOutputStream(zipped)) {
            out.write(blocks.getBuffer().toByteArray());
        }
        LittleEndianOutputStream tpm = new LittleEndianOutputStream();
        // The last header value is the uncompressed byte count of the blocks section; the other
        // values are written as they stand.
        for (int value : new int[] {5066836, 1, 50, 0, 0, 0, 0, 1, 0, 48, 50, blocks.getCount()}) {
            tpm.writeInt(value);
        }
        tpm.writeShort(0);
        tpm.write(zipped.toByteArray());
        return tpm.getBuffer().toByteArray();
    }

    @Test
    public void openingATpmFilePrefillsTheLogOnAndDeletesTheFile() throws Exception {
        // The fixture is copied so that the app deletes the copy and not the resource.
        File file = copy(resource("firstTPMTestuser1.tpm").readAllBytes());
        Activity login = open(file);

        assertTrue(login instanceof LoginActivity);
        assertFalse(file.exists());
        EditText serverField = login.findViewById(R.id.server);
        EditText userField = login.findViewById(R.id.username);
        // The fixture's server and user fill the fields, and both fields are disabled so those
        // values cannot be edited.
        assertEquals("server.example:443", serverField.getText().toString());
        assertEquals("user1@server.example", userField.getText().toString());
        assertFalse(serverField.isEnabled());
        assertFalse(userField.isEnabled());
        // The file's client certificate asks for its password.
        assertEquals(View.VISIBLE, login.findViewById(R.id.clientCertPasswordWrapper).getVisibility());

        // A file that is no TPM is refused with a hint, and deleted too.
        file = copy("no profile".getBytes());
        open(file);
        assertEquals(context.getString(R.string.tpm_no_valid_tpm), ShadowToast.getTextOfLatestToast());
        assertFalse(file.exists());

        // So is a TPM whose config block holds no data.
        ShadowToast.reset();
        // The earlier toast was reset, so the same text seen below must come from this open.
        open(copy(tpmWithConfig(new byte[0])));
        assertEquals(context.getString(R.string.tpm_no_valid_tpm), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTpmWhoseSignatureFailsForTheTpmAccountForcesTheAccountsRemoval() throws Exception {
        // parseStream reads the fixture, and its signer certificate goes unchanged into the built
        // profile.
        byte[] signer = TPMHandler.parseStream(resource("firstTPMTestuser1.tpm")).getSignerCertificate();
        // The built profile points at the server with the base class's user, so the log-on can
        // succeed against it.
        Activity login = open(copy(tpmFor(server.getBaseUrl(), USER, signer)));
        ((EditText) login.findViewById(R.id.password)).setText(PASSWORD);
        login.findViewById(R.id.loginButton).performClick();
        assertTrue(follow(login) instanceof BrowsingActivity);
        AccountManager accountManager = AccountManager.get(context);
        // An account made from a profile is marked "tpm" under keyConfigurationType.
        assertEquals("tpm", accountManager.getUserData(accountManager.getAccounts()[0], "keyConfigurationType"));
        List<Integer> accountCounts = new ArrayList<>();
        // The listener records the account count on each change; with updateImmediately false
        // there is no initial call, so only later changes are recorded.
        accountManager.addOnAccountsUpdatedListener(accounts -> accountCounts.add(accounts.length), null, false);

        // The profile comes again; unsigned, it does not verify with the signer the account keeps.
        login = open(copy(tpmFor(server.getBaseUrl(), USER, signer)));
        // Opening the profile again leads back to the log-on screen even though an account exists.
        assertTrue(login instanceof LoginActivity);
        ((EditText) login.findViewById(R.id.password)).setText(PASSWORD);
        login.findViewById(R.id.loginButton).performClick();
        assertTrue(follow(login) instanceof BrowsingActivity);
        // Removal, then re-creation: one update with no accounts, followed by one with the new
        // account.
        assertEquals(List.of(0, 1), accountCounts);
    }
}
