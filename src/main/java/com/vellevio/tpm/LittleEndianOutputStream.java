/*
 * Builds a little-endian byte image in memory. Each write method splits its value into bytes,
 * lowest first, and appends them to a ByteArrayOutputStream, while count tracks the bytes written
 * so far. The layouts mirror LittleEndianInputStream, so data written here reads back with the
 * matching read methods in the same order. getBuffer hands out the live buffer to take the bytes.
 */
package com.vellevio.tpm;

import java.io.ByteArrayOutputStream;
import java.io.UTFDataFormatException;

/**
 * Accepts ordinary Java types and writes them to its contained 
 * ByteArrayOutputStream. Multi-byte values will be converted 
 * to the Little Endian memory layout during this process.
 */
public class LittleEndianOutputStream {
    
    /**
     * Must grow by exactly the number of bytes each method appends, since getCount returns it
     * instead of asking the buffer.
     */
    protected int count;
    protected ByteArrayOutputStream buffer;

    public LittleEndianOutputStream() {
        buffer = new ByteArrayOutputStream();
    }
    
    public synchronized void writeByte(int b) {
        buffer.write(b);
        count++;
    }

    public void writeRawByte(int b) {
        buffer.write(b);
        count++;
    }
    
    public void writeShort(int v) {
        buffer.write((v >>> 0) & 0xFF);
        buffer.write((v >>> 8) & 0xFF);
        count += 2;
    }
    
    public void writeInt(int v) {
        // 0x12345678 goes out as 0x78, 0x56, 0x34, 0x12.
        buffer.write((v >>>  0) & 0xFF);
        buffer.write((v >>>  8) & 0xFF);
        buffer.write((v >>> 16) & 0xFF);
        buffer.write((v >>> 24) & 0xFF);
        count += 4;
    }

    public void writeChar(int v) {
        buffer.write((v >>> 0) & 0xFF);
        buffer.write((v >>> 8) & 0xFF);
        count += 2;
    }

    public void writeChars(String s) {
        int len = s.length();
        for (int i = 0 ; i < len ; i++) {
            int v = s.charAt(i);
            buffer.write((v >>> 0) & 0xFF);
            buffer.write((v >>> 8) & 0xFF);
        }
        count += len * 2;
    }

    public synchronized void write(byte[] b, int off, int len) {
        buffer.write(b,off,len);
        count += len;            
    }

    public void writeUTF(String str) throws UTFDataFormatException {
        int strlen = str.length();
        int utflen = 0;
        int c;

        /* use charAt instead of copying String to char array */
        for (int i = 0; i < strlen; i++) {
            c = str.charAt(i);
            // Char 0 falls outside this range, so it takes the two-byte form 0xC0 0x80 and no zero
            // byte appears in the encoded text.
            if ((c >= 0x0001) && (c <= 0x007F)) {
                utflen++;
            } else if (c > 0x07FF) {
                utflen += 3;
            } else {
                utflen += 2;
            }
        }
        // Checked before anything is written, so an oversize string leaves the buffer untouched.
        // The two-byte prefix cannot hold more than 65535.
        if (utflen > 65535)
            throw new UTFDataFormatException();

        // The length goes out high byte first, the one big-endian field in this class, to match
        // readUTF.
        buffer.write((utflen >>>  8) & 0xFF);
        buffer.write((utflen >>>  0) & 0xFF);
        for (int i = 0; i < strlen; i++) {
            c = str.charAt(i);
            if ((c >= 0x0001) && (c <= 0x007F)) {
                buffer.write(c);
            } else if (c > 0x07FF) {
                buffer.write(0xE0 | ((c >> 12) & 0x0F));
                buffer.write(0x80 | ((c >>  6) & 0x3F));
                buffer.write(0x80 | ((c >>  0) & 0x3F));
                count += 2;
            } else {
                buffer.write(0xC0 | ((c >> 6) & 0x1F));
                buffer.write(0x80 | ((c >> 0) & 0x3F));
                count += 1;
            }
        }
        // Together with the extra 2 or 1 added for each multi-byte char above, the total comes to
        // 2 + utflen bytes.
        count += 2+strlen;
    }

    /**
     * Writes a NULL-terminated UTF-16 string.
     */
    public void writeCString(String str) {
        // Each char goes out as two bytes, low byte first, followed by two zero bytes: the form
        // readNullTerminatedString expects.
        for (int i=0; i<str.length(); i++) {
            writeShort(str.charAt(i));
        }
        writeShort(0); // null term
    }

    public synchronized void write(byte b[]) {
        this.write(b, 0, b.length);
    }

    public int getCount() {
        return count;
    }
    
    public void writeBoolean(boolean value) {
        if (value)
            this.writeByte((byte)1);
        else
            this.writeByte((byte)0);
    }
    
    public void writeLong(long v) { 
        buffer.write((int)(v >>>  0) & 0xFF);
        buffer.write((int)(v >>>  8) & 0xFF);
        buffer.write((int)(v >>> 16) & 0xFF);
        buffer.write((int)(v >>> 24) & 0xFF);
        buffer.write((int)(v >>> 32) & 0xFF);
        buffer.write((int)(v >>> 40) & 0xFF);
        buffer.write((int)(v >>> 48) & 0xFF);
        buffer.write((int)(v >>> 56) & 0xFF);
        count += 8; 
    }

    public final void writeFloat(float v) { writeInt(Float.floatToIntBits(v)); }

    public final void writeDouble(double v) { writeLong(Double.doubleToLongBits(v)); }
    

    /**
     * Writes an ordinary String byte by byte,
     * so escape or multibyte characters won't be used.
     */
    public void writeBytes(String theString) {
        int len = theString.length();
        for (int i=0; i<len; i++) {
		// The cast keeps only the low eight bits of each char. 'é' (0xE9) stays 0xE9, but '€'
		// (0x20AC) becomes 0xAC.
		buffer.write((byte)theString.charAt(i));
        }
        count += len;
    }

    public ByteArrayOutputStream getBuffer() {
        return buffer;
    }
}
