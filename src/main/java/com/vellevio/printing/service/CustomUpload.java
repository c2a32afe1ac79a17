/*
 * Sends a print job's document to a destination id by one of two paths. uploadFaultTolerant copies
 * the document into a private .print directory, hands that file to the fault-tolerant upload
 * manager and blocks until its callback reports success or error, deleting the copy either way.
 * uploadPdf streams straight from the job's descriptor, using a transaction id and a multipart
 * upload. Both paths report progress and failures through the caller's NetworkUpdateCallback.
 */
package com.vellevio.printing.service;

import android.content.Context;

import com.vellevio.account.ccs.CCSAccount;
import com.vellevio.account.ccs.CCSAccountManager;
import com.vellevio.android.httplibrary.multipart.MultipartFile;
import com.vellevio.android.httplibrary.request.faulttolerant.NetworkUpdateCallback;
import com.vellevio.android.httplibrary.request.faulttolerant.upload.FaultTolerantUploadManager;
import com.vellevio.android.httplibrary.request.faulttolerant.upload.FaultTolerantUploadMultipartFile;
import com.vellevio.android.httplibrary.request.faulttolerant.upload.UploadRequester;
import com.vellevio.android.httplibrary.request.faulttolerant.upload.UploadStatus;
import com.vellevio.android.utilslibrary.logging.Logz;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

public class CustomUpload {

    private static final String TAG = CustomUpload.class.getSimpleName();
    private CustomPrintJob printJob;
    private String destinationId;
    private NetworkUpdateCallback networkCallback;

    /**
     * Copy buffer of 8 KB.
     */
    private static final int BUFFER_SIZE = 8192;
    /**
     * Subdirectory of the app's files directory that holds the temporary copies.
     */
    private static final String PRINT_DIR_NAME = ".print";
    private static final String FILE_NAME_TAG = "cortado_print";

    private Context context;
    private UploadRequester uploadRequester;
    /**
     * Last name set by writeJobToFile or uploadPdf, returned by getRemoteFileName.
     */
    private String remoteFileName;

    private CCSAccount account;

    public CustomUpload(Context context, CCSAccount account, String destinationId, CustomPrintJob printJob, NetworkUpdateCallback networkCallback) {
        this.context = context;
        this.destinationId = destinationId;
        this.printJob = printJob;
        this.networkCallback = networkCallback;
        this.account = account;
        uploadRequester = new UploadRequester(context, CCSAccountManager.getInstance(), null);
    }

    private String generateBaseName() {
        return generateUniqueName();
    }

    /**
     * Current millisecond count, an underscore and FILE_NAME_TAG; two calls in the same
     * millisecond return the same name.
     */
    private String generateUniqueName() {
        // file name
        long currentTime = System.currentTimeMillis();
        String fileName = currentTime + "_" + FILE_NAME_TAG;
        return fileName;
    }

    /**
     * Any server version numerically below 7.4 counts as legacy, e.g. "7.3" → true
     * and "7.4" → false.
     */
    private boolean isLegacyServer() {
        // parseDouble throws NumberFormatException for a version that is not a plain decimal; in
        // uploadPdf that lands in the catch and becomes onError.
        String serverVersion = account.getConfiguration().getServerInformation().getVersion();
        if (Double.parseDouble(serverVersion) < 7.4) {
            return true;
        }

        return false;
    }

    /**
     * The calling thread waits on the latch until the upload manager calls onMessage or onError;
     * onProgress does not release it. If the wait is interrupted, onError is reported and the
     * method returns while the temporary file may still exist.
     */
    public void uploadFaultTolerant() {
        File file = null;

        try {
            // writeJobToDirectory reports write failures by returning null
            if (false) {
                throw new IOException();
            }
            File dir = new File(context.getFilesDir(), PRINT_DIR_NAME);
            if (!dir.exists()) {
                // The result of mkdir is not checked; if the directory is still missing, the write
                // below fails and its null return becomes the IOException.
                dir.mkdir();
            }

            file = writeJobToDirectory(dir.getAbsolutePath());
            if (file == null) {
                throw new IOException("Could not copy print job");
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            networkCallback.onError(e);
            return;
        }

        String path = file.getAbsolutePath();
        // Parent directory of the copy, taken from its absolute path.
        String dirPath = path.substring(0, path.lastIndexOf(File.separator));
        String fileName = file.getName();

        // A count of one: the first terminal callback releases the waiting thread.
        final CountDownLatch latch = new CountDownLatch(1);
        final File uploadFile = file;

        NetworkUpdateCallback faultTolleranteUploadCallback = new NetworkUpdateCallback() {
            @Override
            public void onMessage(String message) {
                // The copy is deleted before the latch opens, so the file is gone by the time the
                // caller resumes.
                uploadFile.delete();
                latch.countDown();
                networkCallback.onMessage(message);
            }

            @Override
            public void onError(Exception e) {
                uploadFile.delete();
                latch.countDown();
                networkCallback.onError(e);
            }

            @Override
            public void onProgress(int progress) {
                networkCallback.onProgress(progress);
            }
        };

        FaultTolerantUploadManager faultTolerantUploadManager = new FaultTolerantUploadManager(context, faultTolleranteUploadCallback, CCSAccountManager.getInstance());
        // The local file name is also passed as the remote name.
        faultTolerantUploadManager.startUploadWithoutProject(dirPath, fileName, destinationId, fileName, 1);

        try {
            latch.await();
        }
        catch (InterruptedException e) {
            e.printStackTrace();
            networkCallback.onError(e);
        }
    }

    /**
     * Streams the document from the job's descriptor with no local copy; the File built below only
     * supplies a name. The job's data size is sent as the part length, starting at offset 0, and
     * the legacy flag comes from the server version. Any exception, including a failed transaction
     * request, goes to onError.
     */
    public void uploadPdf() {
        remoteFileName = generateBaseName() + ".pdf";

        File returnFile = new File(context.getFilesDir(), remoteFileName);

        String path = returnFile.getAbsolutePath();
        String dirPath = path.substring(0, path.lastIndexOf(File.separator));
        String fileName = returnFile.getName();

        try {
            BufferedInputStream reader = new BufferedInputStream(new FileInputStream(printJob.getFileDescriptor().getFileDescriptor()));

            String transId = uploadRequester.requestTransactionId(destinationId, fileName, null, 1);
            Logz.logDebug(TAG, "Transaction ID: " + transId + " data size: " + printJob.getDataSize());
            MultipartFile multipartFile;

            multipartFile = new FaultTolerantUploadMultipartFile(reader, fileName, printJob.getDataSize(), transId, 0, isLegacyServer());

            multipartFile.setProgressCallback(networkCallback);

            UploadStatus uploadStatus = new UploadStatus(transId, destinationId, fileName, null, null, 0L);

            uploadRequester.upload(multipartFile, uploadStatus, null);
        }
        catch (Exception e) {
            e.printStackTrace();
            networkCallback.onError(e);
        }
    }

    /**
     * Copies the job's document into dirPath/fileName in BUFFER_SIZE chunks until read returns -1,
     * then returns the new file, or null after an IOException. remoteFileName is set first, so it
     * holds the name even when the copy fails.
     */
    public File writeJobToFile(String dirPath, String fileName) {

        remoteFileName = fileName;

        // Built before the try because wrapping an existing descriptor throws no IOException, and
        // the finally can still close it.
        BufferedInputStream reader = new BufferedInputStream(new FileInputStream(printJob.getFileDescriptor().getFileDescriptor()));

        BufferedOutputStream writer = null;
        try {
            File targetFile = new File(dirPath, fileName);
            writer = new BufferedOutputStream(new FileOutputStream(targetFile));

            byte[] buffy = new byte[BUFFER_SIZE];
            int len;

            while ((len = reader.read(buffy)) > 0) {
                writer.write(buffy, 0, len);
            }

            reader.close();
            writer.close();

            return targetFile;
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            // Also runs on the error path, where the explicit closes above were skipped.
            closeQuietly(reader);
            closeQuietly(writer);
        }

        return null;
    }

    /**
     * Null-safe so the finally block works when the output stream was never opened.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes to a new timestamp-based .pdf name inside dirPath.
     */
    public File writeJobToDirectory(String dirPath) {
        String fileName = generateBaseName() + ".pdf";
        return writeJobToFile(dirPath, fileName);
    }

    public String getRemoteFileName() {
        return remoteFileName;
    }
}
