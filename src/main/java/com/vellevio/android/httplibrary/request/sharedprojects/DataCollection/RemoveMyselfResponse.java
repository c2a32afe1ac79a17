/*
 * Holds one string result made by the static create factory, which stores the given value
 * unchanged so getValue can return it.
 */
package com.vellevio.android.httplibrary.request.sharedprojects.DataCollection;

public class RemoveMyselfResponse
{
    String value;

    public String getValue()
    {
        return value;
    }

    public static RemoveMyselfResponse create(String value)
    {
        RemoveMyselfResponse removeMyselfResponse = new RemoveMyselfResponse();
        removeMyselfResponse.value = value;
        return removeMyselfResponse;
    }
}
