/*
 * Supplies the wall-clock time from System.currentTimeMillis, in epoch milliseconds.
 */
package com.vellevio.workplace.core.time;

public class SystemTimeSource implements TimeSource {
    @Override
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
