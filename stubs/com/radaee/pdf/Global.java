/*
 * Stand-in for the Radaee PDF SDK's Global class: the SDK's process-wide settings and its licence
 * activation. This stand-in holds no licence and activates nothing: Init always refuses.
 */
package com.radaee.pdf;

import android.content.ContextWrapper;

public final class Global {

    public static boolean debug_mode = false;

    private Global() {
    }

    /** Licence activation; always refused (false). */
    public static boolean Init(ContextWrapper act, int licenseType, String companyName, String mail, String serial) {
        return false;
    }
}
