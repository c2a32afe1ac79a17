/*
 * Stand-in for the livefront Bridge library: the app's own code that writes an object's state
 * into a Bundle and reads it back; Bridge decides where that Bundle is kept.
 */
package com.livefront.bridge;

import android.os.Bundle;

public interface SavedStateHandler {
    void saveInstanceState(Object target, Bundle state);

    void restoreInstanceState(Object target, Bundle state);
}
