/*
 * Declares a factory that creates a SmartFilingRequester from a given Android Context.
 */
package com.vellevio.workplace.core.providers.http;

import android.content.Context;

import com.vellevio.android.httplibrary.request.smartfiling.SmartFilingRequester;

public interface SmartFilingRequesterProvider {
    SmartFilingRequester createSmartFilingRequester(Context context);
}
