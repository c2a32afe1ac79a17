/*
 * Maps file names to a preview type and manages an on-disk cache of files under the app's files
 * directory. Each source path is turned into a cache file name by hashing its string form. The
 * file lives in CACHE_DIR, and the source's modification time is kept in CacheTimestampRepository
 * under the same name. isCacheValid needs both the file and a matching stored timestamp, and
 * removeCacheEntry drops both.
 */
package com.vellevio.workplace.core.preview.utils;

import android.content.Context;
import android.util.Base64;

import com.vellevio.android.utilslibrary.generic.GenericUtils;
import com.vellevio.commons.application.App;
import com.vellevio.workplace.core.browsing.path.LocalPathNotRecognizedException;
import com.vellevio.workplace.core.browsing.path.Path;
import com.vellevio.workplace.core.preview.database.CacheTimestampRepository;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PreviewHelper {
    public static final int UNKNOWN_TYPE = -1;
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_PDF = 2;

    /**
     * Resolved when the class loads, through App's context, so that context must exist before this
     * class is first used.
     */
    private final static String CACHE_DIR = App.getContext().getFilesDir().getAbsolutePath() + "/cortado/.radaeeCache/";

    /**
     * Keys are lowercase extensions without a dot and are matched exactly against whatever
     * GenericUtils.getLastSegment returns.
     */
    private static final Map<String, Integer> EXTENSION_TYPES;
    static {
        Map<String, Integer> types = new HashMap<String, Integer>();
        types.put("bmp", TYPE_IMAGE);
        types.put("gif", TYPE_IMAGE);
        types.put("jpeg", TYPE_IMAGE);
        types.put("jpg", TYPE_IMAGE);
        types.put("jpe", TYPE_IMAGE);
        types.put("png", TYPE_IMAGE);
        types.put("ico", TYPE_IMAGE);
        types.put("pdf", TYPE_PDF);

        EXTENSION_TYPES = Collections.unmodifiableMap(types);
    }

    /**
     * A missing folder is created and false is returned without any lookup. Otherwise the entry is
     * valid only if the file exists and the stored time is positive and equal: stored 1700 with
     * given 1700 gives true, and given 1800 gives false.
     */
    public static boolean isCacheValid(Context context, Path fileToLoad, long lastModificationDate) {
        File cacheFile;

        File folder = new File(CACHE_DIR);
        if (!folder.exists()) {
            folder.mkdirs();
            return false;
        } else {
            cacheFile = new File(folder, getCacheFileName(fileToLoad));
        }

        CacheTimestampRepository repository = CacheTimestampRepository.getInstance(context);
        long lastTimeStamp = repository.getTimestamp(getCacheFileName(fileToLoad));

        return cacheFile.exists() && lastTimeStamp > 0 && lastTimeStamp == lastModificationDate;
    }

    public static String getCachePath(Path fileToLoad) {
        return new File(CACHE_DIR, getCacheFileName(fileToLoad)).getAbsolutePath();
    }

    /**
     * Extensions not in the map give UNKNOWN_TYPE (-1), so the result is never null.
     */
    public static Integer getFileType(Path path) {
        String extension = GenericUtils.getLastSegment(path.getName());
        Integer type = EXTENSION_TYPES.get(extension);

        return type != null ? type : UNKNOWN_TYPE;
    }

    public static Path getCacheDirPath() throws LocalPathNotRecognizedException {
        return Path.AbstractLocal.fromFullPath(CACHE_DIR);
    }

    /**
     * Hashes the path string with SHA-256, passes the digest through a String in the platform
     * charset, and encodes it as URL-safe Base64 without wrapping so that no '/' appears in the
     * name. It then appends ".pdf" and returns null if SHA-256 is unavailable.
     */
    public static String getCacheFileName(Path fileToLoad) {
        String fileName = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(fileToLoad.toString().getBytes());
            fileName = Base64.encodeToString(new String(md.digest()).getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
            fileName += ".pdf";
        } catch(NoSuchAlgorithmException e) {
            // ignored
        }
        return fileName;
    }

    /**
     * The repository row is deleted even when no cache file exists.
     */
    public static void removeCacheEntry(Context context, String cacheFileName) {
        File cacheFile = new File(CACHE_DIR, cacheFileName);
        if (cacheFile.exists()) {
            cacheFile.delete();
        }
        CacheTimestampRepository repository = CacheTimestampRepository.getInstance(context);
        repository.deleteByFilename(cacheFileName);
    }
}
