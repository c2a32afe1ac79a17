/*
 * Declares a factory that creates a FileRequester from a given Android Context.
 */
package com.vellevio.workplace.core.providers.http;

import android.content.Context;

import com.vellevio.android.httplibrary.request.files.FileRequester;

public interface FileRequesterProvider {
    FileRequester createFileRequester(Context context);
}
