/*
 * Lets a fragment consume a back press before its activity handles it.
 */
package com.vellevio.workplace.core.preview;

public interface BackPressManager {
    boolean handleBackPress();
}
