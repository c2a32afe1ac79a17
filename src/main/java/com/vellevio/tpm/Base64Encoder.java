/*
 * Encodes bytes to Base64 text and decodes Base64 text back, writing the output to an
 * OutputStream. Encoding maps each 3-byte group to four alphabet characters through encodeTable
 * and pads a short tail with '='. Decoding looks characters up in decodeTable, which the
 * constructor builds as the inverse of encodeTable. It trims trailing whitespace, skips whitespace
 * inside the body, and hands the last four characters to writeFinalGroup, which uses the padding
 * to decide how many bytes they hold.
 */
package com.vellevio.tpm;

import java.io.IOException;
import java.io.OutputStream;

public class Base64Encoder {

    /**
     * The 64-character alphabet in value order; index n holds the character for the 6-bit value n.
     */
    protected final byte[]  encodeTable = {
            (byte)'A',(byte)'B',(byte)'C',(byte)'D',(byte)'E',(byte)'F',(byte)'G',(byte)'H',
            (byte)'I',(byte)'J',(byte)'K',(byte)'L',(byte)'M',(byte)'N',(byte)'O',(byte)'P',
            (byte)'Q',(byte)'R',(byte)'S',(byte)'T',(byte)'U',(byte)'V',(byte)'W',(byte)'X',
            (byte)'Y',(byte)'Z',(byte)'a',(byte)'b',(byte)'c',(byte)'d',(byte)'e',(byte)'f',
            (byte)'g',(byte)'h',(byte)'i',(byte)'j',(byte)'k',(byte)'l',(byte)'m',(byte)'n',
            (byte)'o',(byte)'p',(byte)'q',(byte)'r',(byte)'s',(byte)'t',(byte)'u',(byte)'v',
            (byte)'w',(byte)'x',(byte)'y',(byte)'z',(byte)'0',(byte)'1',(byte)'2',(byte)'3',
            (byte)'4',(byte)'5',(byte)'6',(byte)'7',(byte)'8',(byte)'9',(byte)'+',(byte)'/'
    };

    protected byte          padding = (byte)'=';
    /**
     * Indexed by ASCII code; entries for characters outside the alphabet, including the padding
     * character, stay 0.
     */
    protected final byte[]  decodeTable = new byte[128];

    public Base64Encoder()
    {
        initDecodeTable();
    }

    protected void initDecodeTable()
    {
        for (int i = 0; i < encodeTable.length; i++)
        {
            // Inverts encodeTable, so decodeTable['T'] is 19 because encodeTable[19] is 'T'.
            decodeTable[encodeTable[i]] = (byte)i;
        }
    }

    public int encodeToStream(
            byte[]  data,
            int     off,
            int     length,
            OutputStream  out)
            throws IOException
    {
        // Splits the input into whole 3-byte groups plus a tail of 0, 1 or 2 bytes, which is
        // handled after the loop.
        int modulus = length % 3;
        int dataLength = (length - modulus);
        int a1, a2, a3;

        for (int i = off; i < off + dataLength; i += 3)
        {
            a1 = data[i] & 0xff;
            a2 = data[i + 1] & 0xff;
            a3 = data[i + 2] & 0xff;

            // Each group's 24 bits are cut into four 6-bit indexes; for "Man" (77, 97, 110) they
            // are 19, 22, 5 and 46, giving "TWFu". The & 0xff above keeps negative bytes from
            // sign-extending.
            out.write(encodeTable[(a1 >>> 2) & 0x3f]);
            out.write(encodeTable[((a1 << 4) | (a2 >>> 4)) & 0x3f]);
            out.write(encodeTable[((a2 << 2) | (a3 >>> 6)) & 0x3f]);
            out.write(encodeTable[a3 & 0x3f]);
        }

        switch (modulus)
        {
            case 0:        /* nothing left to do */
                break;
            // A single leftover byte gives two characters plus two pads: 77 gives 19, and (77 <<
            // 4) & 0x3f gives 16, so the output is "TQ==".
            case 1:
                a1 = data[off + dataLength] & 0xff;
                out.write(encodeTable[(a1 >>> 2) & 0x3f]);
                out.write(encodeTable[(a1 << 4) & 0x3f]);
                out.write(padding);
                out.write(padding);
                break;
            case 2:
                a1 = data[off + dataLength] & 0xff;
                a2 = data[off + dataLength + 1] & 0xff;

                out.write(encodeTable[(a1 >>> 2) & 0x3f]);
                out.write(encodeTable[((a1 << 4) | (a2 >>> 4)) & 0x3f]);
                out.write(encodeTable[(a2 << 2) & 0x3f]);
                out.write(padding);
                break;
        }

        // Counts the characters written: four per full group, plus four more for a padded group
        // when there is a tail, so 4 input bytes report 8.
        return (dataLength / 3) * 4 + ((modulus == 0) ? 0 : 4);
    }

    public int decodeToStream(
            byte[]  data,
            int     off,
            int     length,
            OutputStream  out)
            throws IOException
    {
        byte    b1, b2, b3, b4;
        int     outLen = 0;

        int     end = off + length;

        // Trailing whitespace is dropped first so that the last four positions before end hold the
        // final group.
        while (end > off)
        {
            if (!isWhitespace((char)data[end - 1]))
            {
                break;
            }

            end--;
        }

        if (end == off)
        {
            return 0;
        }

        // The loop decodes only groups that start before end - 4, skipping whitespace between
        // their characters; the final four positions are passed on as they are.
        int     i = skipWhitespace(data, off, end - 4);

        for (; i < end - 4; i = skipWhitespace(data, i + 1, end - 4))
        {
            b1 = decodeTable[data[i]];
            i = skipWhitespace(data, i + 1, end - 4);
            b2 = decodeTable[data[i]];
            i = skipWhitespace(data, i + 1, end - 4);
            b3 = decodeTable[data[i]];
            i = skipWhitespace(data, i + 1, end - 4);
            b4 = decodeTable[data[i]];

            // OutputStream.write keeps only the low 8 bits, so the shifted 6-bit values combine
            // into three bytes without masking.
            out.write((b1 << 2) | (b2 >> 4));
            out.write((b2 << 4) | (b3 >> 2));
            out.write((b3 << 6) | b4);

            outLen += 3;
        }

        outLen += writeFinalGroup(out, (char)data[end - 4], (char)data[end - 3], (char)data[end - 2], (char)data[end - 1]);

        return outLen;
    }

    private int skipWhitespace(
            byte[]      data,
            int         index,
            int         end)
    {
        while (index < end)
        {
            if (!isWhitespace((char)data[index]))
            {
                break;
            }

            index++;
        }
        return index;
    }

    /**
     * Uses the same steps as decodeToStream, but reads the characters of a String instead of a
     * byte range.
     */
    public int decodeStringToStream(
            String      str,
            OutputStream  out)
            throws IOException
    {
        byte    b1, b2, b3, b4;
        int     outLen = 0;

        int     end = str.length();

        while (end > 0)
        {
            if (!isWhitespace(str.charAt(end - 1)))
            {
                break;
            }

            end--;
        }

        if (end == 0)
        {
            return 0;
        }

        int     i = 0;

        i = skipWhitespaceInString(str, i, end - 4);
        for (; i < end - 4; i = skipWhitespaceInString(str,  i + 1, end - 4))
        {
            b1 = decodeTable[str.charAt(i)];

            i = skipWhitespaceInString(str,  i + 1, end - 4);
            b2 = decodeTable[str.charAt(i)];

            i = skipWhitespaceInString(str,  i + 1, end - 4);
            b3 = decodeTable[str.charAt(i)];

            i = skipWhitespaceInString(str,  i + 1, end - 4);
            b4 = decodeTable[str.charAt(i)];

            out.write((b1 << 2) | (b2 >> 4));
            out.write((b2 << 4) | (b3 >> 2));
            out.write((b3 << 6) | b4);

            outLen += 3;
        }

        outLen += writeFinalGroup(out, str.charAt(end - 4), str.charAt(end - 3), str.charAt(end - 2), str.charAt(end - 1));

        return outLen;
    }

    private int writeFinalGroup(OutputStream out, char c1, char c2, char c3, char c4) throws IOException {
        int outLen;
        byte    b1, b2, b3, b4;

        // The padding decides the byte count: "xx==" yields 1 byte, "xxx=" yields 2, and four
        // alphabet characters yield 3. For "TQ==", (19 << 2) | (16 >> 4) = 77.
        if (c3 == padding)
        {
            b1 = decodeTable[c1];
            b2 = decodeTable[c2];

            out.write((b1 << 2) | (b2 >> 4));

            outLen = 1;
        }
        else if (c4 == padding)
        {
            b1 = decodeTable[c1];
            b2 = decodeTable[c2];
            b3 = decodeTable[c3];

            out.write((b1 << 2) | (b2 >> 4));
            out.write((b2 << 4) | (b3 >> 2));

            outLen = 2;
        }
        else
        {
            b1 = decodeTable[c1];
            b2 = decodeTable[c2];
            b3 = decodeTable[c3];
            b4 = decodeTable[c4];

            out.write((b1 << 2) | (b2 >> 4));
            out.write((b2 << 4) | (b3 >> 2));
            out.write((b3 << 6) | b4);

            outLen = 3;
        }
        return outLen;
    }

    private int skipWhitespaceInString(
            String      str,
            int         index,
            int         end)
    {
        while (index < end)
        {
            if (!isWhitespace(str.charAt(index)))
            {
                break;
            }

            index++;
        }
        return index;
    }

    /**
     * Only space, tab, newline and carriage return count as whitespace.
     */
    private boolean isWhitespace(
            char    c)
    {
        return (c == '\n' || c == '\r' || c == '\t' || c == ' ');
    }
}
