/*
 * A block whose data begins with one null-terminated link string, used by TPMDocFactory for the
 * file, print, view and download link types.
 */
package com.vellevio.tpm;

import java.io.IOException;
import java.io.InputStream;

public class TPMLinkBlock extends TPMBlock {
    private String m_strLink = "";
    
    public TPMLinkBlock(int iDwType) {
        super(iDwType);
    }
    
    public TPMBlock parse(LittleEndianInputStream lin, int nBlockLength)
    throws IOException {
        
        super.parse(lin, nBlockLength);
        
        // The link is the first string in the data; bytes after its terminator stay only in the
        // raw data.
        m_strLink = readLink(this.getDataStream());    
        
        return this;
    }
    
    
    public String getLink() {
        return m_strLink;
    }
    
    public String toString() {
        StringBuffer res = new StringBuffer();
        res.append(super.toString());
        res.append("\n Link= ").append(this.getLink());
        return res.toString();    
    }
    
    /**
     * Writes the raw data back, not the link, and returns lout's total count, which equals the
     * bytes written because TPMBlock.write passes a fresh stream.
     */
    protected int writeBody(LittleEndianOutputStream lout) {
        
        super.writeBody(lout);
        
        return lout.getCount();
    }

    /**
     * A read failure is printed and gives an empty link.
     */
    private String readLink(InputStream is) {
        if (is == null) {
            return "";
        }
        
        LittleEndianInputStream lin = new LittleEndianInputStream(is);
        try {
            return lin.readNullTerminatedString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

}
