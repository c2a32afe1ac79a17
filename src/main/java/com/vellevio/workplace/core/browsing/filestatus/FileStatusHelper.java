package com.vellevio.workplace.core.browsing.filestatus;

import android.content.Context;
import android.content.Intent;

import com.vellevio.android.utilslibrary.service.ServiceCompat;
import com.vellevio.workplace.core.browsing.FileInfo;
import com.vellevio.workplace.core.browsing.path.Path;

import java.sql.SQLException;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

/**
 * Helpers for keeping track of long running file operations (file statuses) in the DB
 * and notifying the UI about them.
 */
public class FileStatusHelper {

    /**
     * Method for inserting new FileStatus item to the DB.
     */
    public static long insertFileStatus(
            Context context,
            String shellAction,
            Path path,
            boolean isFolder,
            ArrayList<String> sourceFilenames
    ) throws SQLException {
        FileStatusJobIDRepository repository = FileStatusJobIDRepository.getInstance();
        Path parentPath = path.getParentPath();
        String fileName = path.getName();
        // The row keeps parent path and name apart so loadFileStatuses can find it by listed
        // folder.
        long newRowId = repository.insertJob(
                context,
                shellAction,
                parentPath.toString(),
                fileName,
                isFolder,
                joinNames(sourceFilenames)
        );
        // SQLiteDatabase.insert returns -1 on failure; the UI event is posted only after a
        // successful insert.
        if (newRowId == -1) {
            throw new SQLException("File status could not be inserted.");
        }
        // isFolder becomes isBusy, which createBusyFileInfo maps to 0 or -1 just as
        // loadFileStatuses maps isFolder.
        EventBus.getDefault().post(new AddBusyFileInfoEvent(path, isFolder));
        return newRowId;
    }

    /**
     * Method for resolving completed FileStatus item and posting result to UI.
     * Sleeps for 1 second before posting the event.
     */
    public static void resolveFileStatus(Context context, String jobID) {
        FileStatusJobIDRepository repository = FileStatusJobIDRepository.getInstance();
        // The parent path must be read before the row is deleted.
        String parentPath = repository.queryParentPath(context, jobID);
        repository.deleteByJobId(context, jobID);
        // Blocks the calling thread for a second, so this must not run on the main thread.
        sleepOneSecond();
        EventBus.getDefault().post(new FileStatusResolvedEvent(parentPath));
    }

    /**
     * Method for resolving failed FileStatus item and posting result to UI.
     * Sleeps for 1 second before posting the event.
     */
    public static void failFileStatus(Context context, String jobID) {
        FileStatusJobIDRepository repository = FileStatusJobIDRepository.getInstance();
        // The item must be read before its row is deleted.
        FileStatusJobIDRepository.FileStatusItem fileStatusItem = repository.queryItem(context, jobID);
        repository.deleteByJobId(context, jobID);
        sleepOneSecond();
        EventBus.getDefault().post(new FileStatusFailedEvent(context, fileStatusItem));
    }

    /**
     * Method for deleting a FileStatus item by its row id from the DB.
     * @return Number of affected rows.
     */
    public static int deleteFileStatus(
            Context context,
            long rowId
    ) {
        FileStatusJobIDRepository repository = FileStatusJobIDRepository.getInstance();
        int result = repository.deleteById(context, rowId);
        // This delay also applies on updateFileStatus's failure path.
        sleepOneSecond();
        return result;
    }

    /**
     * Method for setting the job ID of the FileStatus item with the given row id and starting
     * the FileStatusService for it. Deletes the item if it could not be updated.
     * @throws SQLException
     */
    public static void updateFileStatus(
            Context context,
            long rowId,
            String jobID
    ) throws SQLException {
        FileStatusJobIDRepository repository = FileStatusJobIDRepository.getInstance();
        int updatedRows = repository.updateJobId(
                context,
                rowId,
                jobID
        );
        // updateJobId returns -1 for a missing row and 0 when nothing changed. Both cases drop the
        // row and throw, and the service starts only after a real update.
        if (updatedRows <= 0) {
            int deletedRows = deleteFileStatus(
                    context,
                    rowId
            );
            throw new SQLException("File status could not be updated. " +
                    "Rows updated: " + updatedRows + ". " +
                    deletedRows + " rows were be deleted.");
        } else {
            Intent intent = new Intent(context, FileStatusService.class);
            intent.putExtra(FileStatusService.jobIdExtra, jobID);
            ServiceCompat.start(context, intent);
        }
    }

    /**
     * Function loads the file statuses of the given path from the DB and adds them to the fileList.
     */
    public static void loadFileStatuses(
            Context context,
            Path path,
            ArrayList<FileInfo> fileList
    ) {
        FileStatusJobIDRepository repository = FileStatusJobIDRepository.getInstance();
        String parentPath = path.toString();
        ArrayList<FileStatusJobIDRepository.FileStatusItem> fileStatusItems =
                repository.queryItemsByParentPath(context, parentPath);

        for (FileStatusJobIDRepository.FileStatusItem item : fileStatusItems) {
            // Names are checked against fileList as it grows, so two pending jobs with the same
            // estimated name get distinct names.
            String estimatedFilename = FileStatusHelper.uniqueFilename(
                    fileList, item.getEstimatedFilename()
            );
            FileInfo newFileInfo = new FileInfo(
                    Path.valueOf(path, estimatedFilename),
                    System.currentTimeMillis(),
                    0,
                    false,
                    item.isFolder() ? 0 : -1,
                    0,
                    -1,
                    true);
            fileList.add(newFileInfo);
        }
    }

    /**
     * Returns the lowercase desired file name, with "(n)" inserted before the extension if
     * needed, so that it does not collide with any display name in the fileList.
     */
    public static String uniqueFilename(
        ArrayList<FileInfo> fileList, String desiredFileName
    ) {
        ArrayList<String> existingDisplayNames = new ArrayList<String>();
        for (FileInfo existingFileInfo : fileList) {
            existingDisplayNames.add(existingFileInfo.getDisplayName().toLowerCase());
        }

        // Matching ignores case and the result is always lowercase. "Report.pdf" with "report.pdf"
        // and "report(1).pdf" listed gives "report(2).pdf", and "notes" gives "notes(1)".
        desiredFileName = desiredFileName.toLowerCase();
        // The counter goes before the extension, or at the end if there is none.
        int extensionIndex = desiredFileName.lastIndexOf(".");
        if (extensionIndex < 0) {
            extensionIndex = desiredFileName.length();
        }
        String currentPossibleFilename = desiredFileName;
        int counter = 0;
        while (existingDisplayNames.contains(currentPossibleFilename)) {
            counter++;
            currentPossibleFilename = desiredFileName.substring(
                    0, extensionIndex)
                    + "(" + counter + ")"
                    + desiredFileName.substring(extensionIndex);
        }
        return currentPossibleFilename;
    }

    /**
     * Deletes expired file statuses and restarts the FileStatusService for the remaining job IDs,
     * unless the service is still active.
     */
    public static void cleanupFileStatuses(Context context) {
        // Do not clean up file statuses if service is still active.
        if (FileStatusService.isActive()) {
            return;
        }

        // Drop expired entries, then start the service anew for the remaining job IDs.
        FileStatusJobIDRepository repository = FileStatusJobIDRepository.getInstance();
        // This removes rows older than a day and rows without a job ID, so only rows with a job ID
        // are restarted.
        repository.deleteExpired(context);
        ArrayList<String> ids = repository.queryAllJobIds(context);
        // The service is not started when nothing remains.
        if (!ids.isEmpty()) {
            Intent serviceIntent = new Intent(context, FileStatusService.class);
            serviceIntent.putExtra(FileStatusService.jobIdListExtra, ids);
            ServiceCompat.start(context, serviceIntent);
        }
    }

    /**
     * Creates a placeholder FileInfo for a file that is still being produced.
     */
    public static FileInfo createBusyFileInfo(
            ArrayList<FileInfo> fileList,
            AddBusyFileInfoEvent event
    ) {
        String originalFileName = event.getPath().getName();
        String uniqueFilename = FileStatusHelper.uniqueFilename(
                fileList,
                originalFileName
        );
        return new FileInfo(
                Path.valueOf(event.getParentPath(), uniqueFilename),
                System.currentTimeMillis(),
                0,
                false,
                event.isBusy() ? 0 : -1,
                0,
                -1,
                true
        );
    }

    /**
     * For example, ["a.txt", "b.txt"] gives "a.txt, b.txt", and an empty list gives "".
     */
    private static String joinNames(ArrayList<String> names) {
        StringBuilder stringBuilder = new StringBuilder();
        int namesCount = names.size();
        for (int i = 0; i < namesCount; i++) {
            stringBuilder.append(names.get(i));
            if (i < namesCount - 1) {
                stringBuilder.append(", ");
            }
        }
        return stringBuilder.toString();
    }

    private static void sleepOneSecond() {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            // An interrupt only ends the wait early; the caller carries on.
            e.printStackTrace();
        }
    }
}
