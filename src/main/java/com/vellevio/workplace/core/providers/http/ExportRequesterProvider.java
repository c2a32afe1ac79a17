/*
 * Declares a factory that creates an ExportRequester from a given Android Context.
 */
package com.vellevio.workplace.core.providers.http;

import android.content.Context;

import com.vellevio.android.httplibrary.request.export.ExportRequester;

public interface ExportRequesterProvider {
    ExportRequester createExportRequester(Context context);
}
