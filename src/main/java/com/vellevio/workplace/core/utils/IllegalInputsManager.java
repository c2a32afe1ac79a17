package com.vellevio.workplace.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands a map of illegal inputs (lower-case name to error message) from one screen to another
 * through a preferences file instead of intent extras: the sender stores the map and passes only
 * the returned preferences name, the receiver reads the map back once.
 */
public class IllegalInputsManager {

    private static final String PREFS_NAME_PREFIX = "illegalInputs_";

    private final Context context;

    public IllegalInputsManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Stores the illegal inputs of the given folder, replacing any stored before for it.
     *
     * @return the preferences name to hand to {@link #parseIllegalInputs(String)}
     */
    public String storeIllegalInputs(final String folderName, final HashMap<String, String> illegalInputs) {
        final String prefName = PREFS_NAME_PREFIX + Integer.toHexString(String.valueOf(folderName).hashCode());
        SharedPreferences.Editor editor = context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit().clear();
        for (Map.Entry<String, String> entry : illegalInputs.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.commit();
        return prefName;
    }

    /**
     * Reads the illegal inputs stored under the given preferences name and clears them, so a
     * second call returns an empty map. An empty name gives an empty map.
     */
    public HashMap<String, String> parseIllegalInputs(final String prefName) {
        HashMap<String, String> values = new HashMap<>();
        if (prefName == null || prefName.isEmpty()) {
            return values;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : sharedPreferences.getAll().entrySet()) {
            if (entry.getValue() instanceof String) {
                values.put(entry.getKey(), (String) entry.getValue());
            }
        }
        sharedPreferences.edit().clear().apply();
        return values;
    }
}
