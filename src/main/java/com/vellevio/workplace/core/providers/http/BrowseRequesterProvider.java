/*
 * Declares a factory that creates a BrowseRequester from a given Android Context.
 */
package com.vellevio.workplace.core.providers.http;

import android.content.Context;

import com.vellevio.android.httplibrary.request.browse.BrowseRequester;

public interface BrowseRequesterProvider {
    BrowseRequester createBrowseRequester(Context context);
}
