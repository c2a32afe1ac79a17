package com.vellevio.android.httplibrary.certificate;

/**
 * Fixes for the SecureRandom of Android 4.1 to 4.3 (API 16 to 18), whose generator could be
 * badly seeded. The app runs on API 21 and up (the manifest's minSdkVersion), where the
 * platform's generator needs no fix, so there is nothing to apply.
 */
public final class PRNGFixes {

    private PRNGFixes() {
    }

    public static void applyFixes() {
    }
}
