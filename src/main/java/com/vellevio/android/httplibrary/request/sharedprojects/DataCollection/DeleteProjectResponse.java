/*
 * Holds the raw text of a delete reply without parsing it; fromString stores the given string as
 * is, null included.
 */
package com.vellevio.android.httplibrary.request.sharedprojects.DataCollection;

public class DeleteProjectResponse
{
    String value;

    public String getValue()
    {
        return value;
    }

    public static DeleteProjectResponse fromString(String s)
    {
        DeleteProjectResponse deleteProjectResponse = new DeleteProjectResponse();
        deleteProjectResponse.value = s;
        return deleteProjectResponse;
    }
}
