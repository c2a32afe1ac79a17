/*
 * Checks ShareActivity.parseRecipients, which turns a comma-separated recipient field into a
 * semicolon-joined list of bare addresses, or null when nothing is entered.
 */
package com.vellevio.workplace.core.browsing.share.attachment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.vellevio.android.httplibrary.exception.InvalidEmailException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RecipientParsingTest {

    @Test
    public void recipientsBecomeASemicolonListOfAddressesAndAnEntryWithoutOneIsRefused() throws Exception {
        ShareActivity share = new ShareActivity();
        // Surrounding spaces, empty entries between commas and display names are dropped; only the
        // address inside angle brackets is kept.
        assertEquals("bob@example.com;carol@example.com;dan@example.com",
                share.parseRecipients(" bob@example.com, \"Carol C.\" <carol@example.com>,, Dan <dan@example.com>, "));
        // A field with no entries, whether blank or holding only commas, yields null rather than
        // an empty string.
        assertNull(share.parseRecipients("  "));
        assertNull(share.parseRecipients(" , ,"));
        // An entry whose brackets hold no valid address, or two addresses separated only by a
        // space, throws InvalidEmailException.
        assertThrows(InvalidEmailException.class, () -> share.parseRecipients("bob@example.com, Carol <carol>"));
        assertThrows(InvalidEmailException.class, () -> share.parseRecipients("bob@example.com carol@example.com"));
    }
}
