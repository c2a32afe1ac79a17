/*
 * Abstracts the current time in milliseconds, so a clock other than the system one can be
 * supplied.
 */
package com.vellevio.workplace.core.time;

public interface TimeSource {
    long currentTimeMillis();
}
