/*
 * A block of type 7 listing page names. Its data is a run of null-terminated strings that parse
 * splits into a list and writeBody writes back one after another; getPageCount and indexOfPage
 * answer queries on that list.
 */
package com.vellevio.tpm;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

public class TPMDirectoryBlock extends TPMBlock {
    private Vector m_vPages = new Vector();

    public TPMDirectoryBlock() {
        super(7);
    }

    /**
     * Compares ignoring case and returns the first matching index, or -1.
     */
    public int indexOfPage(String strPage) {
        String cur;
        for (int n = 0; n < m_vPages.size(); n++) {
            cur = (String) m_vPages.elementAt(n);

            if (strPage.equalsIgnoreCase(cur)) {
                return n;
            }
        }

        return -1;
    }

    public int getPageCount() {
        return m_vPages.size();
    }

    public String toString() {

        StringBuffer res = new StringBuffer();
        res.append(super.toString());

        res.append("\n Pages= ");
        // comma seperated page names

        for (int n = 0; n < m_vPages.size(); n++) {
            res.append((String) m_vPages.elementAt(n));
            res.append(",");
        }

        return res.toString();

    }

    /**
     * Returns lout's whole count, which equals the bytes written here because TPMBlock.write
     * passes a fresh stream.
     */
    protected int writeBody(LittleEndianOutputStream lout) {

        String strPage;
        for (Enumeration pageEnum = m_vPages.elements(); pageEnum.hasMoreElements();) {
            strPage = (String) pageEnum.nextElement();
            lout.writeCString(strPage);
        }

        return lout.getCount();
    }

    protected TPMBlock parse(LittleEndianInputStream lin, int nBlockLength) throws IOException {

        super.parse(lin, nBlockLength);

        m_vPages = readPages(getDataStream(), getData() != null ? getData().length : 0);

        return this;
    }

    /**
     * Reads strings until the position reaches iLen, at least once even when iLen is 0. Empty
     * strings are dropped, and an IOException ends the loop but keeps the pages read so far; data
     * a\0\0b\0 with iLen 5 gives the list a, b.
     */
    protected Vector readPages(InputStream isPages, int iLen) {
        LittleEndianInputStream lin = new LittleEndianInputStream(isPages);
        String strPage;
        Vector vPages = new Vector();

        try {

            do {
                strPage = lin.readNullTerminatedString();
                if (strPage.length() > 0) {
                    vPages.addElement(strPage);
                }
            } while (lin.getPosition() < iLen);

        } catch (IOException e) {
            System.err.println(e);
        }
        return vPages;
    }
}
