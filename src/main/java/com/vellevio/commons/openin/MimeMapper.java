package com.vellevio.commons.openin;

import android.content.Context;

import com.vellevio.android.utilslibrary.generic.GenericUtils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * maps between filetypes/extensions and mimetypes
 */
public class MimeMapper
{
    private static final String TAG = GenericUtils.getClassSimpleName(MimeMapper.class);
	/**
	 * singleton instance of the mapper
	 */
	private static MimeMapper instance;

	/**
	 * maps filetypes to mimetypes.
	 */
	private Properties mappingProperties = null;

    /**
     * maps mimetypes to filetypes.
     */
    private Properties reversedMappingProperties = null;

    /**
	 * constructor
	 */
	protected MimeMapper(InputStream mappings, InputStream mappingsRev)
	{
		mappingProperties = new Properties();
        reversedMappingProperties = new Properties();
		
		loadProperties(mappings, mappingProperties);
        loadProperties(mappingsRev, reversedMappingProperties);
	}

	/**
	 * finds the mimetype for given filetype.
	 * @param context
	 * @param extension
	 * @return
	 */
	public static String findMimeType(Context context, String extension)
	{
		return findMimeType(context, extension, "none");
	}

	/**
	 * finds the mimetype for given filetype.
	 * @param context
	 * @param extension
	 * @param defaultValue
	 * @return
	 */
	public static String findMimeType(Context context, String extension, String defaultValue)
	{
		MimeMapper inst = getInstance(context);
		String mimetype = inst.lookupMimeType(extension, defaultValue);
		
		return mimetype;
	}
	
	/**
	 * lookup and return the mimetype. Make sure that the instance has been loaded previously.
	 * @param extension
	 * @return
	 */
	public String lookupMimeType(String extension, String defaultValue)
	{
		String mimetype = null;

		// an entrie in mimetypes is mapped to lower characters
		mimetype = mappingProperties.getProperty(extension.toLowerCase());
		
		if (mimetype == null)
		{
			return defaultValue;
		}
		
		return mimetype;
	}

    /**
     * finds the extension for given mimetype.
     * @param context
     * @param mimeType
     * @return
     */
    public static String findExtension(Context context, String mimeType)
    {
        return findExtension(context, mimeType, "");
    }

    /**
     * finds the extension for given mimetype.
     * @param context
     * @param mimeType
     * @param defaultValue
     * @return
     */
    public static String findExtension(Context context, String mimeType, String defaultValue)
    {
        MimeMapper inst = getInstance(context);
        String extension = inst.lookupExtension(mimeType, defaultValue);

        return extension;
    }

    /**
     * lookup and return the filetype. Make sure that the instance has been loaded previously.
     * @param mimetype
     * @param defaultValue
     * @return
     */
    public String lookupExtension(String mimetype, String defaultValue)
    {
        String extension = null;

        extension = reversedMappingProperties.getProperty(mimetype);
        if (extension == null) {
            extension = reversedMappingProperties.getProperty(mimetype.toLowerCase());
        }

        if (extension == null)
        {
            return defaultValue;
        }

        return extension;
    }

    private void loadProperties(InputStream is, Properties p) {
        try {
            if (is != null) {
                p.load(is);
            }
        } catch (IOException e) {
            // cannot load for some reason
            // just ignore this
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
    }
	
	/**
	 * returns the singleton instance. If it has been loaded before, return this instance.
	 * @param context
	 * @return
	 */
	public static MimeMapper getInstance(Context context)
	{
		InputStream mappings = null, mappingsRev = null;
		try {
			mappings = context.getAssets().open("mimetype_mapping.properties");
			mappingsRev = context.getAssets().open("mimetype_mapping_reversed.properties");

			if (instance == null) {
				instance = new MimeMapper(mappings, mappingsRev);
			}

			return instance;

		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			GenericUtils.closeQuietly(new Closeable[]{mappings, mappingsRev});
		}
	}
}
