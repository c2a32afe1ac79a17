/*
 * Hands out ids from one shared counter that starts at 1 and wraps back to 1 after
 * Integer.MAX_VALUE, so NO_ID is never returned.
 */
package com.vellevio.workplace.core.browsing.utils;

public class IdGenerator {

    public static final int NO_ID = -1;

    private static int counter = 1;

    public synchronized static int nextId() {

        int id = counter;
        counter = counter < Integer.MAX_VALUE ? counter + 1 : 1;
        return id;
    }
}
