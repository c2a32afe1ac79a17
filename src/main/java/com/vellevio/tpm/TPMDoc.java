package com.vellevio.tpm;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Represents a TPM file.
 */
public class TPMDoc {
    private int m_dwSerial;

    private byte[] m_pHash = new byte[16];

    private int m_dwVersion = 1;

    private String m_strPPOrigin = "";

    private int m_dwFlags;

    private TPMDirectoryBlock m_DirectoryBlock = new TPMDirectoryBlock();

    private TPMLinkBlock m_ViewBlock = new TPMLinkBlock(9);

    private TPMLinkBlock m_PrintBlock = new TPMLinkBlock(4);

    private TPMLinkBlock m_FileBlock = new TPMLinkBlock(8);

    private TPMConfigBlock m_ConfigBlock = new TPMConfigBlock();

    private Vector m_vDownloadLinkBlocks = new Vector();

    private Vector m_vImageBlocks = new Vector();

    private Vector m_vContent = new Vector();

    protected TPMDoc() {
    }

    /**
     * Set the header hash.
     * 
     * @param pHash
     *        the hash
     * @pre the hash data is 16 bytes long
     */
    public void setHash(byte[] pHash) {

        m_pHash = null;

        if (pHash == null || pHash.length != 16) {
            pHash = new byte[16];
        }

        m_pHash = pHash;

    }

    /**
     * Retrieves the content vector. Enumvector with object TPMBlock! For retrieving the data is maybe better to use the "toString()"-method of the block-Objects.
     */
    public Enumeration getContent() {
        return m_vContent.elements();
    }

    /**
     * Retrieves the directory block. Warning: this is the real object, which can be manipulated. For access to the filenames, it is easier to use the "toString()"-method of the directory-block.
     */
    protected TPMDirectoryBlock getDirectory() {
        return m_DirectoryBlock;
    }

    public String getFileLink() {
        return m_FileBlock.getLink();
    }

    /**
     * Retrieves the downloadlink vector. Enumvector with object TPMLinkBlock! For retrieving the data is maybe better to use the "toString()"-method of the block-Objects.
     */
    protected Enumeration getDownloadLinks() {
        return m_vDownloadLinkBlocks.elements();
    }

    /**
     * Retrieves the tpm flags.
     */
    public int getFlags() {
        return m_dwFlags;
    }

    /**
     * Retrieves the header hash.
     */
    public byte[] getHash() {
        return m_pHash;
    }

    /**
     * Retrieves the image vector. Enumvector with object TPMBlock! For retrieving the data is maybe better to use the "toString()"-method of the block-Objects.
     */
    protected Enumeration getImages() {
        return m_vImageBlocks.elements();
    }

    /**
     * Retrieves the PPOrigin.
     */
    public String getPPOrigin() {
        return m_strPPOrigin;
    }

    /**
     * Retrieves the file locationblock. is an meta-tag to retrieve the file: "getFileLink"-method
     */
    public TPMLinkBlock getFileLinkBlock() {
        return m_FileBlock;
    }

    /**
     * Retrieves the pagecount of the file.
     */
    public int getPageCount() {
        return m_DirectoryBlock.getPageCount();
    }

    /**
     * Retrieves the first view location. for: what is the first page to view at start
     */
    public String getViewLink() {
        return m_ViewBlock.getLink();
    }

    /**
     * Retrieves the printlocation.
     */
    public String getPrintLink() {
        return m_PrintBlock.getLink();
    }

    protected TPMLinkBlock getPrintLinkBlock() {
        return m_PrintBlock;

    }

    /**
     * Retrieves the tpm serial.
     */
    public int getSerial() {
        return m_dwSerial;
    }

    /**
     * Retrieves the tpm version.
     */
    public int getVersion() {
        return m_dwVersion;
    }

    /**
     * Indicates, if the file has content to view (at least one page).
     */
    public boolean hasContent() {
        return m_vContent.size() > 0;
    }

    /**
     * Indicates, if this document has a config block.
     */
    public boolean hasConfig() {
        return m_ConfigBlock.isParsed();
    }

    /**
     * Indicates, if the file has download-limks (container with a list of links).
     */
    public boolean hasDownloadLinks() {
        return m_vDownloadLinkBlocks.size() > 0;
    }

    /**
     * Indicates, if this document has a view link (an so is viewable at the beginning).
     */
    public boolean hasView() {
        return m_ViewBlock.isParsed();
    }

    public String toString() {
        StringBuffer res = new StringBuffer();

        res.append("\n m_dwVersion= ");
        res.append(m_dwVersion);

        res.append("\n m_pHash=");

        for (int i = 0; i < m_pHash.length; i++) { // hash bytes as integers
            res.append(m_pHash[i]);
        }

        res.append("\n m_dwSerial= ");
        res.append(m_dwSerial);

        res.append("\n m_dwFlags= ");
        res.append(m_dwFlags);

        res.append("\n m_strPPOrigin= ");
        res.append(m_strPPOrigin);

        if (m_DirectoryBlock.isParsed()) {
            res.append("\n Directory:\n");
            res.append(m_DirectoryBlock.toString());
        }

        if (m_ViewBlock.isParsed()) {
            res.append("\n View:\n");
            res.append(m_ViewBlock.toString());
        }

        if (m_PrintBlock.isParsed()) {
            res.append("\n Print:\n");
            res.append(m_PrintBlock.toString());
        }

        if (m_FileBlock.isParsed()) {
            res.append("\n File:\n");
            res.append(m_FileBlock.toString());
        }

        res.append("\n DownloadLinks:\n");
        for (int i = 0; i < m_vDownloadLinkBlocks.size(); i++) {
            res.append(m_vDownloadLinkBlocks.elementAt(i).toString());
        }

        res.append("\n Images:\n");
        for (int i = 0; i < m_vImageBlocks.size(); i++) {
            res.append(m_vImageBlocks.elementAt(i).toString());
        }

        res.append("\n Content:\n");
        for (int i = 0; i < m_vContent.size(); i++) {
            res.append(m_vContent.elementAt(i).toString());
        }

        return res.toString();
    }

    /**
     * Indicates, if this document has a print location.
     */
    public boolean hasPrint() {
        return m_PrintBlock.isParsed();
    }

    /**
     * Sets the view location block. Is at the same time in the download-link list.
     * 
     * @param viewLink
     *        The viewLink to set.
     */
    public void setViewLink(TPMLinkBlock viewLink) {
        m_ViewBlock = viewLink;
    }

    /**
     * Sets the file location block. Not at the same time in the download-link list.
     * 
     * @param fileLink
     *        The fileLink to set.
     */
    public void setFileLink(TPMLinkBlock fileLink) {
        m_FileBlock = fileLink;
    }

    /**
     * Sets the print location block. Not at the same time in the download-link list.
     * 
     * @param printLink
     *        The printLink to set.
     */
    public void setPrintLink(TPMLinkBlock printLink) {
        m_PrintBlock = printLink;
    }

    public void setPPOrigin(String strPPOrigin) {
        m_strPPOrigin = strPPOrigin;
    }

    public void setHeader(int dwSerial, int dwFlags, int dwVersion) {
        m_dwSerial = dwSerial;
        m_dwFlags = dwFlags;
        m_dwVersion = dwVersion;
    }

    public void addImage(TPMBlock block) {
        m_vImageBlocks.addElement(block);
    }

    public void addDownloadLink(TPMLinkBlock block) {
        m_vDownloadLinkBlocks.addElement(block);
    }

    public void setDirectory(TPMDirectoryBlock block) {
        m_DirectoryBlock = block;
    }

    public void setConfig(TPMConfigBlock block) {
        m_ConfigBlock = block;
    }

    /**
     * Retrieves the config block.
     * 
     * @return Returns the config block.
     */
    public TPMConfigBlock getConfig() {
        return m_ConfigBlock;
    }
}
