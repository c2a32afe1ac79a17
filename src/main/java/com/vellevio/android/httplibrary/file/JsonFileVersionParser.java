/*
 * Turns a JSON array of version objects into a list of FileVersion sorted by FileVersion's natural
 * order, attaching the caller's folder and name to each entry.
 */
package com.vellevio.android.httplibrary.file;

import com.vellevio.android.utilslibrary.generic.GenericUtils;
import com.vellevio.android.utilslibrary.logging.Logz;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonFileVersionParser {

    private static final String TAG = GenericUtils.getClassSimpleName(JsonFileVersionParser.class);

    private static final String NAME_KEY = "name";

    private static final String DATE_KEY = "date";
    private static final String VERSION_KEY = "version";
    private static final String CREATOR_KEY = "creator";
    private static final String FULLNAME_KEY = "fullname";
    private static final String SIZE_KEY = "size";

    /**
     * Never returns null. A JSONException from malformed JSON or a missing or mistyped key stops
     * the loop and is logged as a warning, and the entries parsed before it are still sorted and
     * returned. For example, if the third object lacks "size", two versions come back.
     */
    public static ArrayList<FileVersion> parseFileVersions(String jsonString, String folder, String name) {
        ArrayList<FileVersion> versions = new ArrayList<FileVersion>();

        try {
            JSONArray array = new JSONArray(jsonString);
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = (JSONObject) array.get(i);

                long size = obj.getLong(SIZE_KEY);
                String fullpath = obj.getString(FULLNAME_KEY);
                String creator = obj.getString(CREATOR_KEY);
                int version = obj.getInt(VERSION_KEY);
                long date = obj.getLong(DATE_KEY);
                // This is the per-entry "name" from the JSON, kept apart from the name parameter;
                // both are passed to FileVersion.
                String NAME = obj.getString(NAME_KEY);

                FileVersion fileVersion = new FileVersion(folder, name, size, fullpath, creator, version, date, NAME);
                versions.add(fileVersion);
            }
        } catch (JSONException e) {
            Logz.logWarnThrowableTo(TAG, e, true, true);
        }

        // Sorting happens after the try block, so partial results after a failure are ordered as
        // well.
        Collections.sort(versions);

        return versions;
    }
}
