package com.vellevio.commons.openin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public final class LinereaderHelper
{
	private LinereaderHelper()
	{}
	
	/**
	 * reads all lines from an inputstream and returns the concatenated lines
	 * @param is the stream to read
	 * @param streamEncoding the encoding of the stream
	 * @return the lines, or null if the stream could not be read
	 */
	public static StringBuffer readAllLines(InputStream is, String streamEncoding)
	{
		StringBuffer sb = new StringBuffer(1000);
		
		if (is == null)
		{
			return null;
		}
		
		BufferedReader br = null;
		try
		{
			br = new BufferedReader(new InputStreamReader(is, streamEncoding));
		}
		catch (UnsupportedEncodingException e1)
		{
			return null;
		}
		try
		{
			String line = br.readLine();
			
			String lineTerminator = System.getProperty("line.separator");
			if (lineTerminator == null || lineTerminator.length() == 0)
			{
				lineTerminator = "\n";
			}
			
			while (line != null)
			{
				sb.append(line);
				sb.append(lineTerminator);
				
				line = br.readLine();
			}
		}
		catch (IOException e)
		{
			return null;
		}
		
		
		return sb;
	}
}
