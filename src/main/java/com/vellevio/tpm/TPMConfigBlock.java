/*
 * A block of type 11 whose whole data is one UTF-8 configuration text; parse decodes the raw data
 * after the base class has read it, and writeBody encodes the text back.
 */
package com.vellevio.tpm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

public class TPMConfigBlock extends TPMBlock {
    /**
     * Stays empty until parse runs, so a document without a config block yields an empty string.
     */
    private String m_strConfig = "";

    public TPMConfigBlock() {
        super(11);
    }

    public String getConfig() {
        return m_strConfig;
    }

    public byte[] getConfigBytes() throws UnsupportedEncodingException {
        return m_strConfig.getBytes("UTF-8");
    }

    public String toString() {
        StringBuffer res = new StringBuffer();
        res.append(super.toString());

        res.append("\n Config= ").append(this.getConfig());
        return res.toString();

    }

    @Override
    protected int writeBody(LittleEndianOutputStream lout) {
        int ret = 0;

        // Comparing the count before and after makes the return value the bytes this call added,
        // whatever lout already held.
        int count = lout.getCount();

        lout.write(m_strConfig.getBytes(StandardCharsets.UTF_8));

        ret += (lout.getCount() - count);

        return ret;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.vellevio.tpm.TPMBlock#parse(com.vellevio.tpm.LittleEndianInputStream, int)
     */
    public TPMBlock parse(LittleEndianInputStream lin, int nBlockLength) throws IOException {
        super.parse(lin, nBlockLength);

        m_strConfig = readConfig(this.getDataStream());

        return this;
    }

    /**
     * Copies every byte and decodes it as UTF-8, so any null bytes in the data remain part of the
     * text.
     */
    protected String readConfig(InputStream is) throws IOException {
        if (is == null) {
            return "";
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream(is.available());
        new StreamCopier().copy(is, baos);

        return new String(baos.toByteArray(), "UTF-8");
    }

}
