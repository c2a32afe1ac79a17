/*
 * Holds the raw text of a move reply; fromString stores the given string unchanged for getValue.
 */
package com.vellevio.android.httplibrary.request.sharedprojects.DataCollection;

public class MoveProjectResponse
{
    String value;

    public String getValue()
    {
        return value;
    }

    public static MoveProjectResponse fromString(String s)
    {
        MoveProjectResponse moveProjectResponse = new MoveProjectResponse();
        moveProjectResponse.value = s;
        return moveProjectResponse;
    }

}
