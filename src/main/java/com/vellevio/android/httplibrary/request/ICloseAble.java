/*
 * Declares one no-argument close method for implementing types to provide.
 */
package com.vellevio.android.httplibrary.request;

public interface ICloseAble {
    void close();
}
