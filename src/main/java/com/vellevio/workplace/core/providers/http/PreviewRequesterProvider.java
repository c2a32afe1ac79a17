/*
 * Declares a factory that creates a PreviewRequester from a given Android Context.
 */
package com.vellevio.workplace.core.providers.http;

import android.content.Context;

import com.vellevio.android.httplibrary.request.preview.PreviewRequester;

public interface PreviewRequesterProvider {
    PreviewRequester createPreviewRequester(Context context);
}
