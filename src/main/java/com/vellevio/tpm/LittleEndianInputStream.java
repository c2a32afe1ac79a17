/*
 * Decodes little-endian binary data from a wrapped input stream. Each read method pulls the bytes
 * it needs from countedStream in order and assembles them lowest byte first, so callers must read
 * fields in the same order and widths they were written, as LittleEndianOutputStream lays them
 * out. Running out of bytes is reported as EOFException rather than as a sentinel value.
 * getPosition exposes the count kept by the wrapped CountedStream. Strings come in two forms: a
 * length-prefixed modified UTF-8 form (readUTF) and a zero-terminated two-byte form
 * (readNullTerminatedString).
 */
package com.vellevio.tpm;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;

/**
 * Reads in data from its target input stream and converts it to 
 * Java primitive types. Multi-byte data will be converted according
 * to the Little Endian memory layout.
 * 
 */
public class LittleEndianInputStream {

    /**
     * Every read goes through this one wrapper, so getPosition covers all read methods alike.
     */
    CountedStream countedStream;
    
    public LittleEndianInputStream(InputStream inputStream) {
        this.countedStream = new CountedStream(inputStream);
    }

    public int getPosition() {
        return countedStream.getCount();
    }

    public boolean readBoolean() throws IOException {
        int ch = countedStream.read();
        if (ch == -1) {
            throw new EOFException();
        } else {
            return (ch != 0);
        }
    }
    
    public char readChar() throws IOException {
        int ch1 = countedStream.read();
        int ch2 = countedStream.read();
        if (ch2 == -1) {
            throw new EOFException();
        }

        return (char) ((((ch2 & 0xFF) << 24) >>> 16) +
                               (
                                       ((ch1 & 0xFF) << 24) >>> 24));
    }

    /**
     * Reads eight little-endian bytes through readLong and reinterprets their bits as an IEEE 754
     * double.
     */
    public final double readDouble() throws IOException {
        return Double.longBitsToDouble(readLong());
    }

    public final float readFloat() throws IOException {
        return Float.intBitsToFloat(readInt());
    }

    public int readInt() throws IOException {
        int ch1, ch2, ch3, ch4;
        
        // The four reads are grouped under the instance lock so two threads sharing this reader
        // cannot interleave bytes within one int.
        synchronized (this) {
            ch1 = countedStream.read();
            ch2 = countedStream.read();
            ch3 = countedStream.read();
            ch4 = countedStream.read();
        }
        if (ch4 == -1) {
            throw new EOFException();
        }
        // Byte n (counting from 1) lands at bit 8*(n-1), so bytes 0x78, 0x56, 0x34, 0x12 give
        // 0x12345678.
        return (((ch4 & 0xFF) << 24)) +
                               (
                                       ((ch3 & 0xFF) << 24) >>> 8) +
                               (
                                       ((ch2 & 0xFF) << 24) >>> 16) +
                               (
                                       ((ch1 & 0xFF) << 24) >>> 24);
    }

    public long readLong() throws IOException {
        long ch1, ch2, ch3, ch4, ch5, ch6, ch7, ch8;

        ch1 = countedStream.read();
        ch2 = countedStream.read();
        ch3 = countedStream.read();
        ch4 = countedStream.read();
        ch5 = countedStream.read();
        ch6 = countedStream.read();
        ch7 = countedStream.read();
        ch8 = countedStream.read();
        if (ch8 == -1) {
            throw new EOFException();
        }

        // Same layout as readInt over eight bytes: ch1 is the least significant byte and ch8 the
        // most significant.
        return (((ch8 & 0xFF) << 56)) +
                               (
                                       ((ch7 & 0xFF) << 56) >>> 8) +
                               (
                                       ((ch6 & 0xFF) << 56) >>> 16) +
                               (
                                       ((ch5 & 0xFF) << 56) >>> 24) +
                               (
                                       ((ch4 & 0xFF) << 56) >>> 32) +
                               (
                                       ((ch3 & 0xFF) << 56) >>> 40) +
                               (
                                       ((ch2 & 0xFF) << 56) >>> 48) +
                               (
                                       ((ch1 & 0xFF) << 56) >>> 56);

    }

    public short readShort() throws IOException {
        int ch1 = countedStream.read();
        int ch2 = countedStream.read();
        if (ch2 == -1) {
            throw new EOFException();
        }
        // Same arrangement as readChar. The cast to short then treats bit 15 as the sign, so bytes
        // 0xFE, 0xFF give -2.
        return (short) ((((ch2 & 0xFF) << 24) >>> 16) +
                                 (
                                         ((ch1 & 0xFF) << 24) >>> 24));
    }

    /**
     * Decodes modified UTF-8 behind a two-byte length prefix that, unlike the rest of this class,
     * is read high byte first, matching writeUTF. utflen counts encoded bytes, not chars, so the
     * array can be larger than needed and only the first strlen entries are used.
     */
    public String readUTF() throws IOException {

        // CONSTRUCT AN ARRAY OF CHARS, NOT A STRING BUFFER!
        int utflen = countedStream.read();
        int ch1 = countedStream.read();
        if (ch1 == -1) {
            throw new EOFException();
        }
        utflen = utflen << 8;
        utflen += ch1;
        char[] str = new char[utflen];

        int count = 0;
        int strlen = 0;
        while (count < utflen) {
            int c = readUnsignedByte();
            int char2, char3;
            // The top four bits of the lead byte pick the sequence length: 0 to 7 means one byte,
            // 12 or 13 means two, and 14 means three. Anything else, such as a stray continuation
            // byte or a four-byte lead, is rejected.
            switch (c >> 4) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                /* 0xxxxxxx*/
                count++;
                str[strlen++] = (char) c;
                break;
            case 12:
            case 13:
                /* 110x xxxx   10xx xxxx*/
                count += 2;
                // Checked before reading the continuation bytes so a sequence cannot run past the
                // declared length.
                if (count > utflen)
                    throw new UTFDataFormatException();
                char2 = readUnsignedByte();
                if ((char2 & 0xC0) != 0x80)
                    throw new UTFDataFormatException();
                // Example: 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9, which is 'é'.
                str[strlen++] = (char) (((c & 0x1F) << 6) |
                                                (char2 & 0x3F));
                break;
            case 14:
                /* 1110 xxxx  10xx xxxx  10xx xxxx*/
                count += 3;
                if (count > utflen)
                    throw new UTFDataFormatException();
                char2 = readUnsignedByte();
                char3 = readUnsignedByte();
                if (((char2 & 0xC0) != 0x80) || ((char3 & 0xC0) != 0x80))
                    throw new UTFDataFormatException();
                str[strlen++] = (char) (((c & 0x0F) << 12) |
                                                ((char2 & 0x3F) << 6) |
                                                ((char3 & 0x3F) << 0));
                break;
            default:
                /* 10xx xxxx,  1111 xxxx */
                throw new UTFDataFormatException();
            }
        }
        // The number of chars produced may be less than utflen
        return new String(str, 0, strlen);
    }

    /**
     * Reads in a NULL-terminated UTF-16 string.
     */
    public String readNullTerminatedString() throws EOFException {

        // Reads two-byte little-endian chars through readChar until a zero char. Reaching end of
        // stream after at least one char returns the partial text; only an empty result rethrows.
        // The result is trimmed, so leading and trailing whitespace is lost.
        StringBuffer sb = new StringBuffer();
        try {
            while (true) {
                char ch = readChar();
                if (ch == 0) {
                    break;
                }
                sb.append(ch);
            }
        } catch(EOFException eofe) {
            if (sb.length()==0) {
                throw eofe;
            }
        } catch(IOException ioe) {
            // Any other I/O error is printed and, as with end of stream, becomes EOFException only
            // if nothing was read.
            ioe.printStackTrace();
            if (sb.length()==0) {
                throw new EOFException();
            }
        }
        return sb.toString().trim();
    }
    
    public int readUnsignedByte() throws IOException {
        int ch = countedStream.read();
        if (ch == -1) {
            throw new EOFException();
        }
        return ch;
    }

    public int readSignedShort() throws IOException {
        int ch1 = countedStream.read();
        int ch2 = countedStream.read();
        if (ch2 == -1) {
            throw new EOFException();
        }
        // ch2 is shifted up and then arithmetically down so its sign bit fills the upper bits.
        // Bytes 0xFE, 0xFF give 0xFFFFFF00 + 0xFE = -2, returned as an int with no cast.
        return ((ch2 << 24) >> 16) +
                ((ch1 << 24) >>> 24);
    }

    public byte readByte(int offset) throws IOException {
        int ch = countedStream.read();
        if (ch == -1) 
            throw new EOFException();
        // The cast keeps the low eight bits, so 0xFF comes back as -1.
        return (byte) ch;
    }

    /**
     * Calls skip repeatedly until the running total reaches n or the stream ends.
     */
    public final int skipBytes(int n) throws IOException {
        int total = 0;
        while (total < n) {
            // skip may move fewer bytes than asked, or none at all.
            int skipped = (int) countedStream.skip(n-total);
            if (skipped <= 0) {
                // When skip makes no progress, reading a single byte tells a stall apart from end
                // of stream. A result of -1 ends the loop with a short total; otherwise that byte
                // counts as skipped.
                if (countedStream.read() == -1) {
                    break;
                }
                skipped = 1;
            }
            total += skipped;
        }
        return total;
    }

    public int read(byte b[]) throws IOException {
        // Passes straight through, so end of stream returns -1 here instead of throwing.
        return countedStream.read(b);
    }
    
}
