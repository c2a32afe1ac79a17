/*
 * Static Base64 helpers that pass every call to one shared Base64Encoder, adding in-memory
 * buffering and exception translation. The byte-array and String forms collect output in a
 * ByteArrayOutputStream and return its bytes. The stream forms write straight to the caller's
 * stream and return the encoder's count.
 */
package com.vellevio.tpm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Base64
{
    /**
     * One instance serves every call, because the encoder keeps its working values in local
     * variables.
     */
    private static final Base64Encoder ENCODER = new Base64Encoder();

     public static int encodeTo(
        byte[]      data,
        OutputStream out)
        throws IOException
    {
        return ENCODER.encodeToStream(data, 0, data.length, out);
    }

     public static byte[] encodeToBytes(
        byte[]      data)
    {
        // This is the exact encoded size, used as the initial capacity: every started 3-byte group
        // becomes 4 characters, so 4 bytes give (4+2)/3*4 = 8.
        int             len = (data.length + 2) / 3 * 4;
        ByteArrayOutputStream   bOut = new ByteArrayOutputStream(len);

        try
        {
            ENCODER.encodeToStream(data, 0, data.length, bOut);
        }
        catch (IOException e)
        {
            throw new RuntimeException("exception encoding base64 string: " + e);
        }

        return bOut.toByteArray();
    }

     public static int encodeRange(
        byte[]    data,
        int         off,
        int         length,
        OutputStream out)
        throws IOException
    {
        return ENCODER.encodeToStream(data, off, length, out);
    }

     public static byte[] decodeBytes(
        byte[]    data)
    {
        // This is only a capacity hint, because padding shrinks the result: the 8 characters
        // "TWFuTQ==" reserve 6 bytes but yield 4.
        int             len = data.length / 4 * 3;
        ByteArrayOutputStream   bOut = new ByteArrayOutputStream(len);

        try
        {
            ENCODER.decodeToStream(data, 0, data.length, bOut);
        }
        catch (IOException e)
        {
            throw new RuntimeException("exception decoding base64 string: " + e);
        }

        return bOut.toByteArray();
    }

     public static byte[] decodeStringToBytes(
        String      data)
        throws IOException
    {
        ByteArrayOutputStream   bOut = new ByteArrayOutputStream();

        // An empty string returns an empty array at once; unchecked exceptions raised while
        // decoding are rethrown as IOException.
        if (data.length() == 0)
        {
            return bOut.toByteArray();
        }

        try
        {
            ENCODER.decodeStringToStream(data, bOut);
        }
        catch (RuntimeException e)
        {
            throw new IOException(e.toString());
        }

        return bOut.toByteArray();
    }

     public static byte[] decodeString(
        String      data)
    {
        int             len = data.length() / 4 * 3;
        ByteArrayOutputStream   bOut = new ByteArrayOutputStream(len);

        try
        {
            ENCODER.decodeStringToStream(data, bOut);
        }
        catch (IOException e)
        {
            throw new RuntimeException("exception decoding base64 string: " + e);
        }

        return bOut.toByteArray();
    }
}
