/*
 * Holds the raw text of a move-back reply; fromString stores the string unchanged and getValue
 * returns it.
 */
package com.vellevio.android.httplibrary.request.sharedprojects.DataCollection;

public class MoveProjectBackResponse
{
    String value;

    public String getValue()
    {
        return value;
    }

    public static MoveProjectBackResponse fromString(String s)
    {
        MoveProjectBackResponse moveProjectBackResponse = new MoveProjectBackResponse();
        moveProjectBackResponse.value = s;
        return moveProjectBackResponse;
    }
}
