/*
 * Holds one typed block of a TPM document and converts it to and from its binary form. parse reads
 * the name and data offsets that follow the size and type a caller has already read, then the name
 * string and the remaining raw bytes. write emits the same layout with all four header ints.
 * Subclasses call parse first and then decode getDataStream, and they override writeBody to
 * produce their own body.
 */
package com.vellevio.tpm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class TPMBlock {
    /**
     * Set only by parse for a nonzero length; TPMDocFactory writes back only blocks that have it
     * set.
     */
    private boolean m_bParsed = false;

    private String m_strName;

    private int m_dwType;

    protected byte[] m_pData;

    protected TPMBlock(int dwType) {
        super();
        m_dwType = dwType;
    }

    /**
     * Reads a block of a type that has no subclass; the result keeps only its name and raw bytes.
     */
    static TPMBlock read(int dwType, LittleEndianInputStream lin, int iLen)
            throws IOException {
        TPMBlock res = new TPMBlock(dwType);
        res.parse(lin, iLen);
        return res;
    }

    /**
     * Layout: total length, type, name offset, body offset, then name and body, with offsets
     * counted from the block start. The name follows the four 4-byte ints, so its offset is 16; a
     * 2-byte name and a 10-byte body give a body offset of 18 and a returned length of 28.
     */
    public int write(LittleEndianOutputStream lout) {
        LittleEndianOutputStream lout2 = new LittleEndianOutputStream();
        lout2.writeCString(m_strName);
        int nameLen = lout2.getCount();
        int nameOffset = 8 * 2;

        LittleEndianOutputStream lout3 = new LittleEndianOutputStream();
        int bodyLen = this.writeBody(lout3);
        int bodyOffset = nameOffset + nameLen;

        int blockLen = bodyOffset + bodyLen;

        byte[] nameBytes = lout2.getBuffer().toByteArray();
        byte[] bodyBytes = lout3.getBuffer().toByteArray();

        lout2 = new LittleEndianOutputStream();
        lout2.writeCString(new String(nameBytes));

        lout.writeInt(blockLen);
        lout.writeInt(m_dwType);
        lout.writeInt(nameOffset);
        lout.writeInt(bodyOffset);
        lout.write(nameBytes);
        lout.write(bodyBytes);

        return blockLen;
    }

    public String getName() {
        return m_strName;
    }

    public int getType() {
        return m_dwType;
    }

    public boolean isParsed() {
        return m_bParsed;
    }

    public String toString() {
        return new StringBuffer().append("\n m_strName= ").append(this.getName()).toString();
    }

    protected int writeBody(LittleEndianOutputStream lout) {
        lout.write(m_pData);
        return m_pData.length;
    }

    /**
     * A zero length leaves the block unparsed and reads nothing. The skips and the data length use
     * lin.getPosition(), so they expect a stream opened at the block's first byte, as
     * TPMDocFactory.readBlock provides; the data runs from its offset to nBlockLength.
     */
    protected TPMBlock parse(LittleEndianInputStream lin, int nBlockLength)
            throws IOException {
        if (nBlockLength == 0) {
            return this;
        }
        m_bParsed = true;

        int nNameOffset = lin.readInt();
        int nDataOffset = lin.readInt();

        if (nDataOffset < nNameOffset)
            throw new IOException("data before name");

        if (nNameOffset > 0) {
            lin.skipBytes(nNameOffset - lin.getPosition());
        }

        int nameLen = nDataOffset - nNameOffset;
        // A short read leaves the name null instead of failing.
        byte[] nameBytes = readBytes(lin, nameLen);
        if (nameBytes.length == nameLen) {
            InputStream isName = new ByteArrayInputStream(nameBytes);
            LittleEndianInputStream linName = new LittleEndianInputStream(isName);

            m_strName = linName.readNullTerminatedString();
        }

        if (nDataOffset > 0) {
            lin.skipBytes(nDataOffset - lin.getPosition());
        }

        m_pData = null;
        int nDataLen = nBlockLength - lin.getPosition();

        if (nDataLen > 0) {
            m_pData = readBytes(lin, nDataLen);
        }

        return this;
    }

    /**
     * Collects up to len bytes in chunks of at most 8192 and stops early at end of stream, so the
     * result may be shorter; callers compare lengths.
     */
    private static byte[] readBytes(LittleEndianInputStream lin, int len) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int remaining = len;
        while (remaining > 0) {
            byte[] chunk = new byte[Math.min(remaining, 8192)];
            int n = lin.read(chunk);
            if (n <= 0) {
                break;
            }
            buffer.write(chunk, 0, n);
            remaining -= n;
        }
        return buffer.toByteArray();
    }

    public byte[] getData() {
        return this.m_pData;
    }

    /**
     * Closes out after writing; an IOException is rethrown unchecked.
     */
    protected static void writeBytes(OutputStream out, byte[] data) {
        if (data == null) {
            return;
        }

        try {
            out.write(data);
            out.flush();
            out.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

    }

    protected static void writeString(OutputStream out, String data) {
        writeBytes(out, data.getBytes());
    }

    /**
     * Never null: a block without data gives an empty stream, so subclass parsers can read it
     * unconditionally.
     */
    protected final InputStream getDataStream() {
        return new ByteArrayInputStream(m_pData != null ? m_pData : new byte[0]);
    }
}
