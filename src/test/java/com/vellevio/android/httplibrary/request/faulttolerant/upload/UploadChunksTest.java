/*
 * Uploads files into \pdf on the test file server with FaultTolerantUploadManager and breaks
 * uploads off from the progress callback to see what the server keeps. A file of 7 MiB plus 5
 * bytes is stopped at 43 %, leaving one whole 3 MiB chunk in the server's upload folder. It is
 * then sent again to completion, which must rebuild the file exactly and leave no parts behind. A
 * file just over 2 GiB checks that chunks stay at 3 MiB once the size passes the int range.
 */
package com.vellevio.android.httplibrary.request.faulttolerant.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.vellevio.account.ccs.CCSAccountManager;
import com.vellevio.android.httplibrary.exception.ClosedByUserException;
import com.vellevio.android.httplibrary.request.faulttolerant.NetworkUpdateCallback;
import com.vellevio.workplace.core.AppTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UploadChunksTest extends AppTestBase {

    @Test
    public void chunksOfThreeMiBAndAfterABreakTheRestFromTheBytesTheServerHolds() throws Exception {
        logOn();
        // 7 MiB + 5 is 7,340,037 bytes; in 3 MiB chunks that is two full chunks of 3,145,728 and a
        // last one of 1,048,581.
        byte[] data = new byte[7 * 1024 * 1024 + 5];
        new Random(7).nextBytes(data);
        File file = new File(context.getCacheDir(), "big.bin");
        Files.write(file.toPath(), data);
        File parts = new File(server.getRoot(), ".fileserver/uploads");

        // Broken off while the second chunk is sent: the server holds the first chunk whole.
        assertTrue(upload(file, 43) instanceof ClosedByUserException);
        // The part file holds exactly one whole chunk; the partly sent second chunk is not kept.
        assertEquals(3 * 1024 * 1024, parts.listFiles()[0].length());

        // The same file again resumes the stored transaction after those bytes.
        assertNull(upload(file, 101));
        assertArrayEquals(data, Files.readAllBytes(new File(server.getRoot(), "pdf/big.bin").toPath()));
        // Once the upload completes, the upload folder holds no parts.
        assertEquals(0, parts.listFiles().length);
    }

    @Test
    public void aFileOverTwoGiBGoesInChunksOfThreeMiB() throws Exception {
        logOn();
        File file = new File(context.getCacheDir(), "huge.bin");
        try (RandomAccessFile huge = new RandomAccessFile(file, "rw")) {
            // setLength gives a file of 2^31 + 5 = 2,147,483,653 bytes, six more than
            // Integer.MAX_VALUE, without writing its content.
            huge.setLength((1L << 31) + 5);
        }
        File parts = new File(server.getRoot(), ".fileserver/uploads");

        // Broken off at the first progress report, after 1 % of the file: whole chunks arrived.
        assertTrue(upload(file, 0) instanceof ClosedByUserException);
        assertEquals(6 * 3 * 1024 * 1024, parts.listFiles()[0].length());
    }

    /** Uploads the file into \pdf, stopped once its progress reaches stopAt percent; returns its error. */
    private Exception upload(File file, int stopAt) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // One-element arrays let the anonymous callback store the error and reach the manager,
        // which is assigned only after the callback exists.
        Exception[] error = new Exception[1];
        FaultTolerantUploadManager[] manager = new FaultTolerantUploadManager[1];
        manager[0] = new FaultTolerantUploadManager(context, new NetworkUpdateCallback() {
            @Override
            public void onProgress(int progress) {
                if (progress >= stopAt) {
                    manager[0].stopUpload();
                }
            }

            @Override
            public void onMessage(String message) {
                done.countDown();
            }

            @Override
            public void onError(Exception exception) {
                error[0] = exception;
                done.countDown();
            }
        }, CCSAccountManager.getInstance());
        // The local folder and name come from the file, and the file keeps the same name on the
        // server under \pdf.
        manager[0].startUpload(file.getParent(), file.getName(), "\\pdf", file.getName(), null, 3);
        assertTrue(done.await(60, TimeUnit.SECONDS));
        // Null when the upload ended through onMessage, otherwise the exception passed to onError.
        return error[0];
    }
}
