package com.vellevio.tpm;

import com.vellevio.android.utilslibrary.generic.GenericUtils;
import com.vellevio.android.utilslibrary.logging.Logz;

import java.io.IOException;
import java.util.Enumeration;

/**
 * Very simpleminded INI reader that expects strings to be UTF.
 * Every property is read as a string.
 * 
 */
public class TPJIniReader {

	private final String logTag = GenericUtils.getClassSimpleName(TPJIniReader.class);
    /**
     * Maps each section name to its own list of key/value entries.
     */
    private IIniBaseList sections;
    private boolean ignoreCase = false;
    /**
     * Lines without '=' are stored under this prefix plus the line number, such as "=7". getString
     * with a null key looks up this prefix alone.
     */
    private String defaultKey = "=";
    private boolean requireEquals = false;

    /**
     * Custom comment prefixes may be used
     * in derived classes or by assigning
     * the prefixes directly to the object
     * before load() is called.
     */
    String cmtPrefix[] = {";"};

    public TPJIniReader() {
    }

    /**
     * The load() methods parse the passed data, store the case flag
     * and tell the reader if it should complain about input lines
     * that do not contain an equals-sign.
     */
    public TPJIniReader(String iniData, boolean ignoreCase) throws IOException {
        load(iniData, ignoreCase, false);
    }

    public TPJIniReader(String iniData, boolean ignoreCase, boolean requireEquals) throws IOException {
        load(iniData, ignoreCase, requireEquals);
    }

    public final void load(String iniData, boolean ignoreCase) throws IOException {
        load(iniData, ignoreCase, false);
    }

    public final void load(String iniData, boolean ignoreCase, boolean requireEquals) throws IOException {
        load(iniData, ignoreCase, requireEquals, cmtPrefix);
    }

    /**
     * All state is reset on each load. The prefixes passed here replace the field, so later loads
     * use them too.
     */
    public final void load(String iniData, boolean ignoreCase, boolean requireEquals, String cmtPrefix[]) throws IOException {
        this.ignoreCase = ignoreCase;
        this.requireEquals = requireEquals;
        sections = createSectionList();
        this.cmtPrefix = cmtPrefix;
        TPJStringStream iniDataStream = new TPJStringStream(iniData);
        parseLines(iniDataStream);
    }

    /**
     * Returns true if string line looks like a comment.
     * This is called while loading, which may happen from
     * the constructor, so overriding versions must not rely
     * on properties of derived classes having been set yet.
     * @param line the line we're checking for comment-ness
     * @param sectionName what's the name of the section
     * we're currently in. Empty if we're outside of any
     * section.
     * @param lineno in case you need stats: Which
     * line in the document does this belong to.
     */
    protected boolean isComment(String line, String sectionName, int lineno) {
        // Lines are trimmed before this check, so blank and whitespace-only lines count as
        // comments.
        if (line.equals("")) return true;
        for (int i=0; i<cmtPrefix.length; i++) {
            if (line.startsWith(cmtPrefix[i])) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns true if string line looks like the start of a new section.
     * Just in case you need stats: line number is passed along.
     * Throws if line looks like a new section header but isn't.
     */
    protected boolean isSectionHeader(String line, String sectionName, int lineno) throws IOException {
        // A '[' without a closing ']' is an error, not a key/value line.
        if (line.startsWith("[")) {
            if (line.endsWith("]")) {
                return true;
            } else {
                Logz.logDebug(logTag, "] expected in section header - line: "+String.valueOf(lineno));
                throw new IOException("] expected in section header - line: "+String.valueOf(lineno));
            }
        }
        return false;
    }

    /**
     * Splits a line into key and value at the first '='. A line
     * without '=' is rejected if requireEquals is set, otherwise it
     * is stored under the default key followed by its line number.
     * @param line complete line of input.
     * @param sectionName name of the section this pair is to be put in.
     * @param lineno for stats only: Which line number is this pair on
     * @return an IniPair containing the parsed key & value pair.
     */
    protected TPJIniPair parsePair(String line, String sectionName, int lineno) throws IOException {
        TPJIniPair retval = new TPJIniPair();
        int pos = line.indexOf('=');
        if (pos<0) {
            if (requireEquals) {
            	Logz.logDebug(logTag, "key/value pair without = in line "+String.valueOf(lineno));
                throw new IOException("key/value pair without = in line "+String.valueOf(lineno));
            } else {
                retval.key = defaultKey+String.valueOf(lineno);
                retval.value = line;
            }
        } else {
            // Only the first '=' splits the line, so "a=b=c" gives key "a" and value "b=c".
            retval.key = line.substring(0, pos).trim();
            retval.value = line.substring(pos+1).trim();
        }
        return retval;
    }

    /**
     * Creates the list backing the sections and their entries.
     */
    private final IIniBaseList createSectionList() {
        return new TPJIniSortedList();
    }

    /**
     * Lines before any header go to the section named "". Section names are lowercased; keys keep
     * their case.
     */
    private final void parseLines(TPJStringStream inStream) throws IOException {
        String sectionName = "";
        int lineno = 0;

        while (true) {
            String line = inStream.nextLine();
            if (line == null) {
                return;
            }
            lineno++;
            line = line.trim();
            if (isComment(line, sectionName, lineno)) {
                continue;
            } else if (isSectionHeader(line, sectionName, lineno)) {
                sectionName = line.substring(1, line.length()-1).toLowerCase();
                continue;
            }
            if (sectionName==null) {
            	Logz.logDebug(logTag, "[section] header expected - line "+String.valueOf(lineno));
                throw new IOException("[section] header expected - line "+String.valueOf(lineno));
            }
            TPJIniPair parsedPair = parsePair(line, sectionName, lineno);
            IIniBaseList thisSection;
            // Section lookup ignores case.
            thisSection = (IIniBaseList) sections.get(sectionName, true);
            if (thisSection==null) {
                (sections).put(sectionName, (thisSection = createSectionList()));
            }
            // put appends, so a repeated key is stored twice and lookups return the first
            // occurrence.
            thisSection.put(parsedPair.key, parsedPair.value);
        }
    }

    /**
     * Non-overridden GetString passes default value and defaultIgnoreCase.
     */
    public final String getString(String section, String key, String defaultValue) {
        return getString(section, key, defaultValue, true);
    }

    /**
     * Section lookup always ignores case; the ignoreCase flag applies only to the key. A missing
     * section or key yields defaultValue.
     */
    public final String getString(String section, String key, String defaultValue, boolean ignoreCase) {
        IIniBaseList sectionData;
        sectionData = (IIniBaseList) sections.get(section, true);
        if (sectionData!=null) {
            String val;
            val = (String)sectionData.get((key==null)?defaultKey:key, ignoreCase);
            if (val != null) {
                return val;
            }
        }
        return defaultValue;
    }

    /**
     * A value that is present but not numeric throws NumberFormatException rather than returning
     * defaultValue.
     */
    public final long getLong(String section, String key, long defaultValue) {
        String stringVal = getString(section,key,null);
        if (stringVal!=null) {
            return Long.parseLong(stringVal);
        } else {
            return defaultValue;
        }
    }

    public final int getInt(String section, String key, int defaultValue) {
        String stringVal = getString(section,key,null);
        if (stringVal!=null) {
            return Integer.parseInt(stringVal);
        } else {
            return defaultValue;
        }
    }

    /**
     * Any value other than "true", in any case, gives false, including "1" or "yes".
     */
    public final boolean getBoolean(String section, String key, boolean defaultValue) {
        String stringVal = getString(section,key,null);
        if (stringVal!=null) {
            return (stringVal.equalsIgnoreCase("true"));
        } else {
            return defaultValue;
        }
    }

    /**
     * An unknown section gives an empty enumeration, never null.
     */
    public final Enumeration getKeys(String sectionName) {
        IIniBaseList section = (IIniBaseList)sections.get(sectionName, true);
        if (section!=null) {
            return section.keys();
        } else {
            return createSectionList().keys();
        }
    }

}
