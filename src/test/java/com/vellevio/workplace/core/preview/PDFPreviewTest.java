/*
 * Exercises the PDF preview. Before each test, PreviewHelper's static cache folder is rewritten to
 * lie under Path's cache root. The test then saves a password-protected one-page PDF beside the
 * server's Report.pdf. Because the PDF engine refuses its licence under test, behindLicenceCheck
 * puts PDFPreviewFragment into the preview activity directly. The report must be downloaded into
 * the cache, show two pages, find two matches for a word and move to page 2 on the second match.
 * The locked file must ask for its password, ask again after a wrong one, and open after the right
 * one.
 */
package com.vellevio.workplace.core.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.browsing.FileInfo;
import com.vellevio.workplace.core.browsing.path.Path;
import com.vellevio.workplace.core.preview.dialog.PDFPasswordDialogFragment;
import com.vellevio.workplace.core.preview.ui.PDFPreviewFragment;
import com.vellevio.workplace.core.preview.utils.PreviewHelper;
import com.vellevio.workplace.core.preview.widget.PageNumberView;
import com.vellevio.workplace.core.preview.widget.SearchResultView;
import com.vellevio.workplace.core.utils.AccessRights;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;

import sun.misc.Unsafe;

@RunWith(RobolectricTestRunner.class)
public class PDFPreviewTest extends PreviewTestBase {

    /**
     * Path and PreviewHelper each keep the files folder of the first test that loads them, and the
     * download goes nowhere unless the cache folder lies in Path's: put it there.
     */
    @Before
    public void cacheFolderInPathsFilesFolder() throws Exception {
        // Runs PreviewHelper's static initializer first, so it cannot overwrite the value written
        // below.
        Class.forName(PreviewHelper.class.getName());
        Field cacheDir = PreviewHelper.class.getDeclaredField("CACHE_DIR");
        // Writes the new folder straight into the static field's storage through Unsafe, using the
        // field's base object and offset.
        Unsafe unsafe = ReflectionHelpers.getStaticField(Unsafe.class, "theUnsafe");
        // The new cache folder is a subfolder of Path.AbstractLocal's CACHE_ROOT.
        unsafe.putObject(unsafe.staticFieldBase(cacheDir), unsafe.staticFieldOffset(cacheDir),
                ReflectionHelpers.getStaticField(Path.AbstractLocal.class, "CACHE_ROOT") + ".radaeeCache/");
    }

    @Test
    public void pdfIsDownloadedOpenedAndSearchedAndAPasswordIsAskedAgainWhenWrong() throws Exception {
        // Try-with-resources closes the document once it is saved. The user password given here is
        // the one the dialog must accept later, and the owner password is never typed.
        try (PDDocument pdf = new PDDocument()) {
            pdf.addPage(new PDPage());
            pdf.protect(new StandardProtectionPolicy("owner", "secret", new AccessPermission()));
            pdf.save(new File(server.getRoot(), "Documents/Locked.pdf"));
        }
        Activity browsing = logOn();
        settle();
        open(browsing, "Documents");
        // Both entries are read from the list while it shows Documents, since the fragments built
        // below need their FileInfo.
        FileInfo report = fileInfo(browsing, "Report.pdf");
        FileInfo locked = fileInfo(browsing, "Locked.pdf");
        // Opens the preview activity for Report.pdf. Its own PDF fragment does not get past the
        // licence, so the fragment is replaced below.
        PreviewActivity preview = preview(browsing, "Report.pdf");

        // The engine's licence is refused, so the fragment is set up here as the activity would.
        View view = behindLicenceCheck(preview, report);
        settle();
        // The PDF view becomes visible only once the download has finished and the document has
        // opened.
        await(() -> view.findViewById(R.id.pdf_view).getVisibility() == View.VISIBLE);
        // The downloaded copy must sit at PreviewHelper's cache path for the report, which lies in
        // the folder set before the test.
        assertTrue(new File(PreviewHelper.getCachePath(report.getPath())).isFile());
        // Report.pdf is expected to have two pages.
        assertEquals(2, ((PageNumberView) view.findViewById(R.id.page_number_view)).getPageNumber());

        // Submits the query at once, so the search starts without a separate submit.
        SearchView search = (SearchView) shadowOf(preview).getOptionsMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("sample", true);
        SearchResultView results = view.findViewById(R.id.search_result_view);
        // Result indexes count from 1, so index 1 means the first match is shown.
        await(() -> results.getCurrentSearchResultIndex() == 1);
        assertEquals(2, results.getMaxSearchResultsCount());
        results.findViewById(R.id.next_search_result).performClick();
        await(() -> results.getCurrentSearchResultIndex() == 2);
        // The second match lies on page 2, and the page view follows it.
        assertEquals(2, ((PageNumberView) view.findViewById(R.id.page_number_view)).getCurrentPage());

        // Replaces the report's fragment in the same activity with one for the locked file.
        View lockedView = behindLicenceCheck(preview, locked);
        // answer returns the question shown before it types the password. The first prompt is the
        // plain one, and after the wrong password the dialog asks again.
        assertEquals(context.getString(R.string.prv_enter_password), answer(preview, "wrong"));
        assertEquals(context.getString(R.string.prv_enter_password_again), answer(preview, "secret"));
        await(() -> lockedView.findViewById(R.id.pdf_view).getVisibility() == View.VISIBLE);
        // The locked PDF was saved with a single page.
        assertEquals(1, ((PageNumberView) lockedView.findViewById(R.id.page_number_view)).getPageNumber());
    }

    private View behindLicenceCheck(PreviewActivity preview, FileInfo info) throws Exception {
        // Builds the fragment as the activity would, with an empty map and the flags and rights
        // shown.
        PDFPreviewFragment fragment = PDFPreviewFragment.newInstance(info, true, new HashMap<>(), true, new AccessRights(7));
        // As on a device, the service gets the download only once the fragment is resumed and listens for its end.
        synchronized (lock) {
            // commitNow adds the fragment at once, so its view already exists for getView below.
            preview.getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitNow();
        }
        return fragment.getView();
    }

    /** Types a password into the password dialog and confirms it; returns the dialog's question. */
    private String answer(PreviewActivity preview, String password) throws Exception {
        // Lets pending work run before the test waits for the password dialog.
        settle();
        await(() -> preview.getSupportFragmentManager().findFragmentByTag(PDFPasswordDialogFragment.className) != null);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) preview.getSupportFragmentManager()
                .findFragmentByTag(PDFPasswordDialogFragment.className)).getDialog();
        // The question is read before the password is typed, because confirming may bring up the
        // next prompt.
        String question = ((TextView) dialog.findViewById(R.id.tv_description)).getText().toString();
        ((EditText) dialog.findViewById(R.id.page_field)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Gives the main looper 100 ms to dismiss the dialog and start the check of the password.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return question;
    }

    /**
     * Returns the FileInfo behind the named row. names must list rows in the list's order, because
     * the name's index is used as the list position.
     */
    private static FileInfo fileInfo(Activity browsing, String name) {
        ListView list = browsing.findViewById(R.id.browser_list);
        return (FileInfo) list.getItemAtPosition(names(browsing).indexOf(name));
    }
}
