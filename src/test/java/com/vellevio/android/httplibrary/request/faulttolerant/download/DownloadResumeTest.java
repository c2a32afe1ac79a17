/*
 * Runs FaultTolerantDownloadManager against the test file server after log-on and breaks downloads
 * off by stopping the manager from its own progress callback. The first test writes a 6 MiB file
 * and stops at 40 %. It expects the next start to report its first progress at 40 or more and to
 * produce identical bytes. After a second break and a change to the server file, it expects a
 * fresh start at 0, saved under a second name. The second test has a folder download poll an
 * asynchronous zip job until the server starts refusing with a license error. download resets the
 * shared fields, then blocks on a latch until onMessage or onError.
 */
package com.vellevio.android.httplibrary.request.faulttolerant.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vellevio.account.ccs.CCSAccountManager;
import com.vellevio.android.httplibrary.exception.ServerLicenseException;
import com.vellevio.android.httplibrary.request.faulttolerant.NetworkUpdateCallback;
import com.vellevio.workplace.core.AppTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadResumeTest extends AppTestBase {

    /**
     * Written by the callback on the manager's thread and read by the test after the latch.
     * CountDownLatch orders the write before the read that follows await.
     */
    private Exception error;
    /**
     * -1 until the first progress report of the current download, so a resumed run shows the
     * percentage it started from.
     */
    private int firstProgress;

    @Test
    public void aBrokenDownloadResumesAtItsBytesUnlessTheServerFileChanged() throws Exception {
        logOn();
        File remote = new File(server.getRoot(), "Documents/big.bin");
        byte[] data = content(1);
        Files.write(remote.toPath(), data);
        // The nanoTime suffix gives each run its own folder, so no leftover partial file from an
        // earlier run can be resumed.
        File target = new File(context.getCacheDir(), "downloads-" + System.nanoTime());
        target.mkdirs();

        // Broken off at 40 %: the next start goes on from the bytes already on the device.
        download(target, 40);
        // Stopping the manager ends the download through onError with this cancelled-by-user
        // message, not through onMessage.
        assertEquals("Download was cancelled by user", error.getMessage());
        download(target, 101);
        // A first report of 40 or more shows the second run continued from the bytes kept on the
        // device instead of starting from zero.
        assertTrue("resumed at " + firstProgress, firstProgress >= 40);
        assertArrayEquals(data, Files.readAllBytes(new File(target, "big.bin").toPath()));

        // Broken off again, then the server file changes: the download starts again from 0.
        download(target, 40);
        byte[] changed = content(2);
        Files.write(remote.toPath(), changed);
        // The modification time is moved a minute ahead so the server file reads as changed even
        // if the new write fell in the same second.
        assertTrue(remote.setLastModified(System.currentTimeMillis() + 60_000));
        Thread.sleep(1100); // the new temporary file is named after the second it starts in
        download(target, 101);
        assertEquals(0, firstProgress);
        // The changed file is saved as "big - 1.bin" because the first complete download already
        // left big.bin in the folder.
        assertArrayEquals(changed, Files.readAllBytes(new File(target, "big - 1.bin").toPath()));
    }

    @Test
    public void aFolderWhoseStatusRequestFailsReportsThatRequestsError() throws Exception {
        logOn();
        server.setAsyncJobs(true);
        File target = new File(context.getCacheDir(), "downloads-" + System.nanoTime());
        target.mkdirs();

        // The zip job answers "running" once; the client asks again after 5 s, and then the
        // server refuses with a license error.
        new Thread(() -> {
            try {
                // Two seconds falls inside the client's five-second wait, so the license error is
                // in place before the second status request.
                Thread.sleep(2000);
            } catch (InterruptedException ignored) {
            }
            server.setLicenseError(2);
        }).start();
        // The folder Documents under the root \ is downloaded. A percentage never reaches 101, so
        // the callback never stops this run.
        download(target, "\\", "Documents", 101);
        assertTrue(String.valueOf(error), error instanceof ServerLicenseException);
    }

    private static byte[] content(int seed) {
        // 6 MiB from a seeded Random: the same seed always gives the same bytes, and seeds 1 and 2
        // give different files.
        byte[] data = new byte[6 * 1024 * 1024];
        new Random(seed).nextBytes(data);
        return data;
    }

    /** Downloads \Documents\big.bin into the folder, stopped once its progress reaches stopAt percent. */
    private void download(File folder, int stopAt) throws InterruptedException {
        download(folder, "\\Documents", "big.bin", stopAt);
    }

    private void download(File folder, String remoteFolder, String name, int stopAt) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        error = null;
        firstProgress = -1;
        // A one-element array lets the anonymous callback reach the manager, which is assigned
        // only after the callback is built.
        FaultTolerantDownloadManager[] manager = new FaultTolerantDownloadManager[1];
        manager[0] = new FaultTolerantDownloadManager(context, new NetworkUpdateCallback() {
            @Override
            public void onProgress(int progress) {
                // Only the first report of each download is kept.
                if (firstProgress < 0) {
                    firstProgress = progress;
                }
                // stop is called from inside the progress callback, so the download breaks off
                // while bytes are still arriving.
                if (progress >= stopAt) {
                    manager[0].stop();
                }
            }

            @Override
            public void onMessage(String message) {
                done.countDown();
            }

            @Override
            public void onError(Exception exception) {
                error = exception;
                done.countDown();
            }
        }, CCSAccountManager.getInstance());
        manager[0].startDownload(remoteFolder, name, folder.getPath(), name, null, false);
        // Waits up to 60 s for onMessage or onError; if neither comes, the assertion fails.
        assertTrue(done.await(60, TimeUnit.SECONDS));
    }
}
