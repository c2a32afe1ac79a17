package com.vellevio.android.httplibrary.annotation;

/**
 * Marks classes that are used as Jackson data models.
 */
public @interface JacksonDataModel {
}
