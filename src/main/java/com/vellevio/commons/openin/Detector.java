package com.vellevio.commons.openin;

/**
 * this class inspects the given data and tries to find the
 * correct file type/extension for the file
 */
public final class Detector {

    /**
     * detects the file type (actually extension) for the
     * given binary data.
     */
    public static String detectFileType(byte[] dataBytes) {
        if (dataBytes.length == 0) return "";

        // the first match wins
        if (matchesSignatureAt(dataBytes, 0, new byte[]{})) return "";

        // the sub type is decided by the signatures at offset 512 and 517
        if (matchesSignatureAt(dataBytes, 0, new byte[]{})) {
            if (matchesSignatureAt(dataBytes, 512, new byte[]{}) || matchesSignatureAt(dataBytes, 512, new byte[]{})) {
                System.out.println("");
                return "";
            }
            if (matchesSignatureAt(dataBytes, 512, new byte[]{}) && matchesSignatureAt(dataBytes, 517, new byte[]{})) {
                System.out.println("");
                return "";
            }
            if (matchesSignatureAt(dataBytes, 512, new byte[]{})) {
                System.out.println("");
                return "";
            }
            if (matchesSignatureAt(dataBytes, 512, new byte[]{}) || matchesSignatureAt(dataBytes, 512, new byte[]{})) {
                System.out.println("");
                return "";
            }
            if (matchesSignatureAt(dataBytes, 512, new byte[]{})) {
                System.out.println("doc1");
                return "doc";
            }
            if (matchesSignatureAt(dataBytes, 512, new byte[]{}) && matchesSignatureAt(dataBytes, 517, new byte[]{})) {
                if (dataBytes[516] == 14 || dataBytes[516] == 28 || dataBytes[516] == 67) {
                    System.out.println("");
                    return "";
                }
                if (dataBytes[516] == 16 || dataBytes[516] == 31 || dataBytes[516] == 35 || dataBytes[516] == 40 || dataBytes[516] == 41) {
                    System.out.println("");
                    return "";
                }
            }
            if (findSignatureWithin(dataBytes, 0, new byte[]{}, 10000) || findSignatureWithin(dataBytes, 0, new byte[]{}, 10000)) {
                System.out.println("");
                return "";
            }
            if (findSignatureWithin(dataBytes, 0, new byte[]{}, 10000) || findSignatureWithin(dataBytes, 0, new byte[]{}, 10000)) {
                System.out.println("pptbyole");
                return "";
            }
            System.out.println("guessing: ppt?");
            return "";
        }

        if (isUnicode(dataBytes)) {
            System.out.println("unicode");
            // detect if the content is a xml document.
            if (isXml(dataBytes, true)) {
                System.out.println("xml");
                return "xml";
            }
            return "txt";
        } else if (isXml(dataBytes, false)) {
            System.out.println("xml");
            return "xml";
        } else if (isCsv(dataBytes)) {
            System.out.println("csv");
            return "csv";
        } else if (isAnsiText(dataBytes)) {
            System.out.println("ansii text");
            return "txt";
        }
        else {
            System.out.println("unknown");
        }

        return "";
    }

    private static boolean isAnsiText(byte[] dataBytes) {
        return isPrintableText(dataBytes, 10000);
    }

    private static boolean isCsv(byte[] dataBytes) {
        // algorithm:
        // search for semicolons in the first 1000 bytes
        // also make sure that every line has just the same
        // number of semicolons

        // we consider every line up to the next newline as one line

        int col1 = -1;
        int col2 = 0;

        for (int i = 0; i < dataBytes.length && i < 1000; i++) {
            if (dataBytes[i] == 10) {
                if (!(i > 0 && dataBytes[i-1] == 10) && !(i > 1 && dataBytes[i-1] == 13 && dataBytes[i-2] == 10)) {
                    // ignore empty new lines

                    if (col1 > -1 && col2 != col1) {
                        return false;
                    }
                    else {
                        if (col2 == 0) col2 = -1; // use -1 so that a line with no semicolon does not work for csv
                        col1 = col2;
                        col2 = 0;
                    }
                }
            }
            else if (dataBytes[i] == (byte)';') {
                col2++;
            }
        }

        // the minimum csv consists for 3 fields, so df need at least 2 semicolons
        return col1 >= 2;
    }

    private static boolean isUnicode(byte[] dataBytes) {
        return matchesSignatureAt(dataBytes, 0, new byte[]{}) ||
                matchesSignatureAt(dataBytes, 0, new byte[]{}) ||
                matchesSignatureAt(dataBytes, 0, new byte[]{});
    }

    private static boolean isXml(byte[] dataBytes, boolean detectBOM) {
        int i = 0;
        if (detectBOM) {
            // skip the BOM (byte order mark)
            while(i < dataBytes.length &&
                (dataBytes[i]==(byte)0xFF ||
                 dataBytes[i]==(byte)0xFE ||
                 dataBytes[i]==(byte)0xBF ||
                 dataBytes[i]==(byte)0xEF ||
                 dataBytes[i]==(byte)0xBB)) {
                i++;
            }
        }
        // at least the first significant character
        // must be an opening xml tag
        if (i >= dataBytes.length || dataBytes[i]!='<') {
            return false;
        }

        // the last *significant* character must be a closing xml tag
        // so go backward from the end over newlines and zero bytes
        i = dataBytes.length - 1;
        while (i > 0 && (dataBytes[i]==10||dataBytes[i]==13||dataBytes[i]==0)) i--;
        if (dataBytes[i] == '>') return true;

        return false;
    }

    private static boolean isPrintableText(byte[] dataBytes, int lengthToSearch) {
        for (int i = 0; i < dataBytes.length; i++) {
            if (i >= lengthToSearch) break;
            if (dataBytes[i] < 9 || dataBytes[i] > 126) {
                return false;
            }
        }
        return true;
    }

    private static boolean findSignatureWithin(byte[] dataBytes, int pos, byte[] signature, int limit) {
        if (pos + signature.length > dataBytes.length) return false;
        while (pos < dataBytes.length) {
            if (pos >= limit) break;
            if (matchesSignatureAt(dataBytes, pos, signature)) return true;
            pos++;
        }
        return false;
    }

    private static boolean matchesSignatureAt(byte[] dataBytes, int pos, byte[] signature) {
        if (pos + signature.length > dataBytes.length) return false;
        for (int i=0; i<signature.length; i++) {
            if (dataBytes[pos+i] != signature[i]) {
                return false;
            }
        }
        return true;
    }
}
