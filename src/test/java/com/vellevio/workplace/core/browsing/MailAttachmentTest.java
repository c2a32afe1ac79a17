/*
 * Opens the share screen for a server file from the context action, fills in recipients, subject
 * and body, and sends it as mail through the stub server. A malformed address must block sending
 * with a message, and two valid recipients must give two mails. A file that is too large, or that
 * has a refused extension, must disable the form and show why.
 */
package com.vellevio.workplace.core.browsing;

import static com.vellevio.workplace.core.browsing.BrowsingScreen.contextAction;
import static com.vellevio.workplace.core.browsing.BrowsingScreen.longPress;
import static com.vellevio.workplace.core.browsing.BrowsingScreen.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import android.app.Activity;
import android.app.Application;
import android.widget.EditText;

import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.browsing.share.attachment.ShareActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;

import fileserver.StubFileServer;

@RunWith(RobolectricTestRunner.class)
public class MailAttachmentTest extends BrowsingTestBase {

    @Test
    public void mailsAFileToSeveralRecipientsAndTellsWhyAFileCannotBeSent() throws Exception {
        try (RandomAccessFile big = new RandomAccessFile(new File(server.getRoot(), "Documents/big.txt"), "rw")) {
            // 26 * 1024 * 1024 = 27,262,976 bytes, over the 25 that the size message below is
            // formatted with.
            big.setLength(26L * 1024 * 1024);
        }
        // Contact suggestions need READ_CONTACTS; typed addresses are sent either way.
        shadowOf((Application) context).grantPermissions(Manifest.permission.READ_CONTACTS);
        Activity browsing = logOn();
        settle();
        open(browsing, "Documents");

        Activity share = compose(browsing, "Welcome.txt");
        ((EditText) share.findViewById(R.id.et_share_to)).setText("bob@example.com, carol@example");
        ((EditText) share.findViewById(R.id.et_share_subject)).setText("Welcome");
        ((EditText) share.findViewById(R.id.et_share_write_text)).setText("Please read.");
        menu(share, R.id.action_mail_and_share);
        // The second address has no top-level domain, so the invalid-address text is shown.
        assertEquals(context.getString(R.string.shr_invalid_email_address), text(share, R.id.tv_share_forbidden));

        ((EditText) share.findViewById(R.id.et_share_to)).setText("bob@example.com, Carol <carol@example.com>");
        menu(share, R.id.action_mail_and_share);
        assertSame(browsing, follow(share));
        List<StubFileServer.Mail> mails = server.getMails();
        assertEquals(2, mails.size());
        assertEquals("carol@example.com", mails.get(1).to);
        assertEquals("Welcome", mails.get(1).subject);
        assertEquals("Welcome.txt", mails.get(1).attachmentName);

        assertForbidden(compose(browsing, "big.txt"), context.getString(R.string.shr_forbidden_size, 25));
        assertForbidden(compose(browsing, "archive.zip"), context.getString(R.string.shr_forbidden_extension));
    }

    private Activity compose(Activity browsing, String name) throws Exception {
        longPress(browsing, name);
        contextAction(browsing, R.id.action_mail_and_share);
        Activity share = follow(browsing);
        assertSame(ShareActivity.class, share.getClass());
        return share;
    }

    private void assertForbidden(Activity share, String message) throws Exception {
        assertEquals(message, text(share, R.id.tv_share_forbidden));
        assertFalse(share.findViewById(R.id.et_share_to).isEnabled());
        // Finishing the share screen and following back to the browsing activity lets the next
        // compose start from the listing.
        share.finish();
        follow(share);
    }

    /**
     * Finds a text view under the activity's content root through the view-based text helper.
     */
    private static String text(Activity activity, int id) {
        return text(activity.findViewById(android.R.id.content), id);
    }
}
