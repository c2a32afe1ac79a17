package com.vellevio.android.httplibrary.multipart;

import java.io.UnsupportedEncodingException;

/**
 * Builds multipart/form-data pieces that all share one fixed boundary.
 */
public class Multipart {

	protected static final String NEWLINE = "\r\n";
	public static final String CHARSET = "utf-8";
    protected static final String HEADER_CONTENT_TYPE = "Content-Type";
    protected static final String HEADER_CONTENT_ENCODING = "Content-Encoding";
    protected static final String HEADER_CONTENT_LENGTH = "Content-Length";

	protected static final String BOUNDARY = "----------------CEE79FBC5322EF9F";
	/**
	 * Has two fewer leading dashes than BOUNDARY. In the body each delimiter is "--" plus the
	 * boundary parameter, so this value belongs in the Content-Type header and BOUNDARY in the
	 * body.
	 */
	public static final String BOUNDARY_SHORT = "--------------CEE79FBC5322EF9F";
	protected final static String BOUNDARY_LINE = BOUNDARY + NEWLINE;
	/**
	 * The closing delimiter adds "--" after the boundary. The leading CRLF ends the preceding
	 * part's data.
	 */
	protected static String FOOTER = NEWLINE + BOUNDARY + "--" + NEWLINE + NEWLINE;
	
	/**
	 * Get the footer for a multipart message, which is the closing boundary line.
	 * @return	The footer as a byte array.
     */
	protected static byte[] getFooterBytes() {
		return toBytes(FOOTER, CHARSET);
	}

    /**
     * Convert a string to a byte array.
     * @param str   The string to convert.
     * @param charset_name  The character set to use.
     * @return  The string as a byte array in the given character set.
     *          If the charset is unsupported the platform's default charset is used.
     */
	protected static byte[] toBytes(String str, String charset_name) {
		try {
			return str.getBytes(charset_name);
		} catch (UnsupportedEncodingException e) {
			return str.getBytes();
		}
	}

    /**
     * Add a form field name and value to a string builder.
     * If you pass in the string builder from {@link MultipartFile#appendPartHeaders(StringBuilder builder)},
     * you can add custom form fields before the attached file.
     * @param name  Field name to use.  This is used to identify the field.
     * @param value Field value to include.
     * @param builder   String builder to add this field to.
     */
	protected void appendField(String name, String value, StringBuilder builder) {
		// Each field is a delimiter line, a disposition header, a blank line, the value, then
		// CRLF.
		builder.append(BOUNDARY_LINE);
		builder.append("Content-Disposition: form-data; name=\"" + name + "\"" + NEWLINE);
		builder.append(NEWLINE);
		builder.append(value);
		builder.append(NEWLINE);
	}
}
