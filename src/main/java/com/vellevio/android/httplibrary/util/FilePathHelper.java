/*
 * Rewrites remote paths into backslash form, with optional removal of one leading and one trailing
 * backslash and with colons turned into underscores; toForwardSlashes only swaps backslashes for
 * forward slashes.
 */
package com.vellevio.android.httplibrary.util;

public class FilePathHelper
{
	
	private static final String LOG_TAG = "FilePathHelper";
	
	public static String normalizeWindowsPath(String remotePath, boolean stripTrailingSlash, boolean stripLeadingSlash)
	{
        remotePath = remotePath.replace('/', '\\');
        
		if(remotePath.endsWith("\\"))
    	{
    		if (stripTrailingSlash)
    		{
    			remotePath = remotePath.substring(0, remotePath.length()-1);
    		}
    	}
		
		if (remotePath.startsWith("\\") && stripLeadingSlash)	
		{
			remotePath = remotePath.substring(1);
		}
		
        // For "/a/b:c/" with both flags set, "\a\b:c\" becomes "\a\b:c", then "a\b:c", then
        // "a\b_c"; at most one separator is removed at each end.
        return remotePath.replaceAll(":", "_");
	}
	
	public static String toForwardSlashes(String windowsPath)
	{
	    windowsPath = windowsPath.replace('\\', '/');
	    return windowsPath;
	}

}
