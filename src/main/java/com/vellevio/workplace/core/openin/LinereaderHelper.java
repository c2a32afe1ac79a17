package com.vellevio.workplace.core.openin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

/**
 * Helps to read all lines from an InputStream / an string which is encoded as bytes
 */
public final class LinereaderHelper {

	private LinereaderHelper() {
	}

	/**
	 * Reads all lines from an InputStream object and returns a StringBuffer object containing the given lines
	 * 
	 * @param inputStream inputStream object to get an bufferedReader from
	 * @param encoding encoding type to read the inputStream
	 * @return StringBuffer object with all the lines from the inputStream
	 */
	public static StringBuffer readLines(InputStream inputStream, String encoding) {
		StringBuffer outputToDisplay = new StringBuffer(1000);
		String thisLine;
		if (inputStream == null) {
			return null;
		}
		try {
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, encoding));
			thisLine = bufferedReader.readLine();
			String seperator = System.getProperty("line.separator");
			if (seperator == null || seperator.length() == 0) {
				seperator = "\n";
			}
			while (thisLine != null) {
				outputToDisplay.append(thisLine).append(seperator);
				thisLine = bufferedReader.readLine();
			}
		} catch (UnsupportedEncodingException unsupportedEncodingException) {
			return null;
		} catch (IOException e) {
			return null;
		}

		return outputToDisplay;
	}
}
