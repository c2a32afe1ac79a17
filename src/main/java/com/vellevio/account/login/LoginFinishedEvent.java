/*
 * Carries the Intent produced when a login finishes to whoever receives this event.
 */
package com.vellevio.account.login;

import android.content.Intent;

public class LoginFinishedEvent {
    private Intent intent;

    public LoginFinishedEvent(Intent intent) {
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }
}
