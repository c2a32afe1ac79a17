/*
 * Reads an InputStream line by line into text. readLines uses a named encoding and the platform
 * line separator; readToString uses the default charset and \n. Both return null when reading
 * fails.
 */
package com.vellevio.workplace.core.utils;

import com.vellevio.android.utilslibrary.generic.GenericUtils;
import com.vellevio.android.utilslibrary.logging.Logz;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public final class LinereaderHelper {

    private static final String TAG = GenericUtils.getClassSimpleName(LinereaderHelper.class);

    private LinereaderHelper() {} //util class should not have public or default constructor

    /**
     * This is able to read languages with utf-8 characters too.
     * You have to pass a encoding string in the following way: "ISO-8859-1", "UTF-8" or something similar
     */
    @SuppressWarnings("WeakerAccess")
	public static StringBuffer readLines(InputStream inputStream, String encoding) {

        StringBuffer out = new StringBuffer(1000);
        String s;

        // A null stream returns null, as do an unknown encoding name and any read error.
        if (inputStream == null)
            return null;

        BufferedReader br;

        try {
            br = new BufferedReader(new InputStreamReader(inputStream, encoding));
        } catch (UnsupportedEncodingException e1) {
            Logz.logError(TAG, "Encoding suxx!");
            return null;
        }

        String linesep;

        try {

            s = br.readLine();

            // Every line, including the last, is followed by this separator, so original
            // terminators such as \r\n are replaced. A missing or empty property falls back to \n.
            linesep = System.getProperty("line.separator");

            if (linesep == null || linesep.length() == 0)
                linesep = "\n";

            while (s != null) {
                out.append(s);
                out.append(linesep);
                s = br.readLine();
            }

        } catch (IOException e) {
            Logz.logError(TAG, "There is no exception! :p");

            // Text read before the failure is discarded. The stream is not closed here, so closing
            // it is left to the caller.
            return null;
        }

        return out;
    }

    @SuppressWarnings("WeakerAccess")
    public static String readToString(InputStream inputStream) {
        // No charset is given, so bytes are decoded with the platform default.
        BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder sb = new StringBuilder();
        
        String line;
        
        try {
            line = br.readLine();
            
            while(line != null) {
                sb.append(line).append("\n");
                line = br.readLine();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
            
        } finally {
            // Closing the reader also closes inputStream, on success and on failure alike.
            try {
                br.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        return sb.toString();
    }
}
