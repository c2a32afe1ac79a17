/*
 * Base for actions that end an activity: execute asks the subclass for an Intent built with the
 * stored activity, then passes both to GenericUtils.finishWithResult.
 */
package com.vellevio.workplace.core.action;

import android.app.Activity;
import android.content.Intent;

import com.vellevio.android.utilslibrary.generic.GenericUtils;

public abstract class FinishingAction implements Action {

    private final Activity activity;

    protected abstract Intent createIntent(Activity context);

    protected FinishingAction(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void execute() {
        Intent intent = createIntent(activity);
        GenericUtils.finishWithResult(activity, intent);
    }

}
