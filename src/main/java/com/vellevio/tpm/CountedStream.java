/*
 * Wraps an InputStream and keeps a running count of the bytes actually consumed through read and
 * skip, which getCount returns.
 */
package com.vellevio.tpm;

import java.io.IOException;
import java.io.InputStream;

class CountedStream
{
    private int count=0;
    private InputStream inputStream;

    CountedStream(InputStream inputStream)
    {
        this.inputStream = inputStream;
    }

    public int read(byte buf[]) throws IOException {
        int readCount = inputStream.read(buf);
        // End of stream (-1) and zero-length reads leave the count unchanged.
        if(readCount > 0)
            count += readCount;
        return readCount;
    }

    public int read() throws IOException {
        int byteCount = inputStream.read();
        if(byteCount >= 0)
        {
            count++;
        }
        return byteCount;
    }

    long skip(long bytesVal) throws IOException
    {
        long skipByteCount = inputStream.skip(bytesVal);
        if(skipByteCount > 0)
        {
            // Only positive skips are added, and the compound assignment narrows the long result
            // to int.
            count +=skipByteCount;
        }
        return skipByteCount;
    }

    public int getCount()
    {
        return this.count;
    }
}
