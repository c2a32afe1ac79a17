/*
 * Shows a progress message while a reset runs and closes itself when a ResetDoneEvent arrives. The
 * launching intent supplies the text and decides whether the screen subscribes to the default
 * EventBus. When it subscribes, it registers in onResume and unregisters in onPause, and because
 * the subscription is sticky, an event posted while the screen was paused is still delivered on
 * the next resume.
 */
package com.vellevio.workplace.core.settings.reset;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.vellevio.workplace.core.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Activity to indicate to the user that a reset was executed.
 */
public class ResetActivity extends Activity {

    public static final String EXTRA_INFO = "extraInfo";
    public static final String EXTRA_REGISTER_EVENTBUS = "extraRegisterEventbus";
    private boolean registerEventbus = false;

    private String getInfoText() {
        String infoText = getIntent().getStringExtra(EXTRA_INFO);
        // Falls back to the generic reset text when the launching intent carries no info extra.
        if (infoText == null) {
            infoText = getString(R.string.set_reset_dialog_content);
        }
        return infoText;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.progress_info_activity);
        ((TextView) findViewById(R.id.infoText)).setText(getInfoText());
        registerEventbus = getIntent().getBooleanExtra(EXTRA_REGISTER_EVENTBUS, false);
    }

    @Override
    protected void onPause() {
        if (registerEventbus) {
            EventBus.getDefault().unregister(this);
        }
        super.onPause();
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onResetDoneEvent(ResetDoneEvent resetDoneEvent) {
        // Removing the sticky copy keeps a later ResetActivity from closing as soon as it
        // registers.
        EventBus.getDefault().removeStickyEvent(ResetDoneEvent.class);
        this.finish();
    }

    @Override
    protected void onResume() {
        if (registerEventbus) {
            EventBus.getDefault().register(this);
        }
        super.onResume();
    }
}
