/*
 * Inspects a zip stream's entry names to pick a more specific MIME type than plain zip. A
 * "mimetype" entry found before [Content_Types].xml returns its text directly. Otherwise the
 * presence of [Content_Types].xml and an entry starting with "word" select an extension, which
 * MimeMapper turns into a MIME type.
 */
package com.vellevio.commons.openin;

import android.content.Context;

import com.vellevio.android.utilslibrary.generic.GenericUtils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUncompressor
{
	/**
	 * tries to find a better mimetype for the given zip package, like
	 * detect a opendocument type or a openxml package.
	 * 
	 * @param context
	 * @param stream
	 * @return
	 */
	public static String detectZipMimeType(Context context, InputStream stream)
	{
		ZipInputStream zis = null;
		try
		{
			zis = new ZipInputStream(stream);
			ZipEntry entry = null;
			
			String type = null;
			
			// OPEN DOCUMENT, OPEN XML
			boolean hasContentXml = false;
			while ((entry = zis.getNextEntry()) != null)
			{
				// Once [Content_Types].xml has been seen, later "mimetype" entries are ignored and
				// only the name prefixes are checked.
				if (!hasContentXml && entry.getName().equals("[Content_Types].xml"))
				{
					hasContentXml = true;
					System.out.println("hasContentXml");
					continue;
				}
				if (!hasContentXml && entry.getName().equals("mimetype"))
				{
					// Reads the entry's bytes from the current position in zis. Each returned line
					// gets a line terminator appended.
					return LinereaderHelper.readAllLines(zis, "utf-8").toString();
				}
				if (entry.getName().startsWith("word"))
				{
					type = "word";
				}
				else if (entry.getName().startsWith(""))
				{
					type = "";
				}
				else if (entry.getName().startsWith(""))
				{
					type = "";
				}
			}
			// Without [Content_Types].xml or a recognized prefix, the answer falls back to the
			// generic zip type.
			if (!hasContentXml || type == null)
			{
				return "application/zip";
			}

            String extension = "";
            if (type.equals("word")) {
                extension = "";
            } else if (type.equals("")) {
                extension = "";
            } else if (type.equals("")) {
                extension = "";
            }
			
			// When the extension has no mapping, findMimeType returns "none".
			return MimeMapper.findMimeType(context, extension);
		}
		catch (IOException e)
		{
			// no valid zip file...
			e.printStackTrace();
			// An IOException while reading entries also falls back to the generic zip type.
			return "application/zip";
		}
		finally
		{
            // Closing zis also closes the stream the caller passed in.
            GenericUtils.closeQuietly(new Closeable[]{zis});
		}
	}
}
