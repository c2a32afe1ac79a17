package com.vellevio.workplace.core.sharedprojects;

/**
 * Checks a shared project name typed by the user before it is sent to the server.
 */
public class SharedProjectNameValidator
{
    /**
     * A name is valid when it holds at least one character other than white space; null is not
     * valid.
     */
    public static boolean isValid(String name)
    {
        if (name == null)
        {
            return false;
        }

        return name.trim().length() > 0;
    }
}
