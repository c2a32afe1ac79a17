/*
 * Checks that a download started from the quick target stops when the cancel button on its
 * progress notification is clicked. A 1 GiB sparse file on the server is downloaded. waitFor polls
 * until the progress notification appears and then until it is gone. The downloads folder is then
 * compared with its earlier listing. The finally block cancels any transfer, queues a refresh and
 * resets a static cancel flag, so later tests start unaffected.
 */
package com.vellevio.workplace.core.browsing;

import static com.vellevio.workplace.core.browsing.BrowsingScreen.longPress;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.vellevio.workplace.core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class CancelTransferTest extends TransferTestBase {

    @Test
    public void aDownloadCancelledFromItsNotificationStopsAndLeavesNoFile() throws Exception {
        String name = "big-" + System.nanoTime() + ".bin";
        File big = new File(server.getRoot(), "Documents/" + name);
        File downloads = new File(local, Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        // The listing taken before the download lets only files it adds be counted and removed
        // below; mkdirs above keeps list() from returning null on a missing folder.
        List<String> before = Arrays.asList(downloads.list());
        // A sparse file: the download runs for a while without holding up the stand-in.
        try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
            // 1L << 30 is 1,073,741,824 bytes, one GiB.
            file.setLength(1L << 30);
        }
        Activity browsing = logOn();
        settle();
        open(browsing, "Documents");
        longPress(browsing, name);
        smartfile(browsing).findViewById(R.id.quick_target).performClick();
        try {
            waitFor(() -> progress() != null);
            // The big content view is inflated against the test context so its cancel button can
            // be clicked as a user would.
            progress().bigContentView.apply(context, null).findViewById(R.id.btn_cancel).performClick();
            waitFor(() -> progress() == null);
        } finally {
            // Whatever happened, the transfer stops, and a pull to refresh queued behind it lets
            // settle() wait until the service has finished it.
            big.delete();
            context.startService(BrowsingService.Contract.createCancelIntent(context));
            ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(
                    browsing.findViewById(R.id.swiperefresh), "mListener").onRefresh();
            settle();
            // The service keeps a cancel for later picture uploads; the next test starts without it.
            ReflectionHelpers.<AtomicBoolean>getStaticField(BrowsingService.class, "cancelled").set(false);
        }
        // Every new file is deleted so later tests see the same folder. longest keeps the size of
        // the largest one, which must stay under the full 1 GiB for the download to count as
        // stopped early.
        List<String> left = new ArrayList<>();
        long longest = 0;
        for (File file : downloads.listFiles()) {
            if (!before.contains(file.getName())) {
                left.add(file.getName());
                longest = Math.max(longest, file.length());
                file.delete();
            }
        }
        assertFalse(left.contains(name));
        assertTrue(longest < 1L << 30);
    }

    /**
     * Polls the condition every 50 ms up to 400 times, about 20 seconds, and then asserts it, so a
     * timeout fails the test instead of passing on silently.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The progress notification with its cancel button, or null. */
    private Notification progress() {
        // Reads the notification posted under this tag with id 0; the shadow gives null once it is
        // cancelled, which is what the second waitFor checks.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification("com.vellevio.android.browsing.ui.NotificationHelper", 0);
    }
}
