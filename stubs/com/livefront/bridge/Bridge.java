/*
 * Stand-in for the livefront Bridge library: keeps an object's saved state in memory instead of
 * in the (size-limited) saved-instance-state Bundle. saveInstanceState has the SavedStateHandler
 * write the target's state into a fresh Bundle, keeps that Bundle under a random id and puts only
 * the id into the outgoing Bundle; restoreInstanceState looks the id up and hands the kept Bundle
 * to the handler. clear forgets which id belongs to the target, so its next save gets a new one;
 * Bundles already handed out by id stay readable.
 */
package com.livefront.bridge;

import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

public final class Bridge {

    private static final String KEY_ID = "com.livefront.bridge.Bridge.id";

    private static SavedStateHandler handler;
    private static final Map<String, Bundle> STATES = new HashMap<>();
    private static final Map<Object, String> IDS = new WeakHashMap<>();

    private Bridge() {
    }

    /** Sets the handler that writes and reads the saved state; the state is kept in memory only. */
    public static synchronized void initialize(Context context, SavedStateHandler savedStateHandler) {
        Bridge.handler = savedStateHandler;
    }

    private static SavedStateHandler requireHandler() {
        if (handler == null) {
            throw new IllegalStateException("Bridge.initialize(Context, SavedStateHandler) has not been called");
        }
        return handler;
    }

    public static synchronized void saveInstanceState(Object target, Bundle state) {
        SavedStateHandler savedStateHandler = requireHandler();
        Bundle kept = new Bundle();
        savedStateHandler.saveInstanceState(target, kept);
        String id = IDS.get(target);
        if (id == null) {
            id = UUID.randomUUID().toString();
            IDS.put(target, id);
        }
        STATES.put(id, kept);
        state.putString(KEY_ID, id);
    }

    public static synchronized void restoreInstanceState(Object target, Bundle state) {
        SavedStateHandler savedStateHandler = requireHandler();
        String id = state == null ? null : state.getString(KEY_ID);
        Bundle kept = id == null ? null : STATES.get(id);
        if (kept != null) {
            IDS.put(target, id);
        }
        savedStateHandler.restoreInstanceState(target, kept);
    }

    public static synchronized void clear(Object target) {
        IDS.remove(target);
    }
}
