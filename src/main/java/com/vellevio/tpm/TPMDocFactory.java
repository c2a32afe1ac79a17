/*
 * Reads a TPM stream into a TPMDoc and writes a TPMDoc back out. A stream is a header, parsed by
 * readHeader, followed by compressed block data: readCompressedBlocks collects all remaining bytes
 * and inflates them through the ZipHelper to the size the header announced. readBlock and
 * readTypedBlock then turn each block into a TPMBlock stored in the doc. Writing runs the other
 * way: writeBlocks serializes the parsed blocks plus a zero terminator and compresses them, and
 * only then can writeHeader record their uncompressed size.
 */
package com.vellevio.tpm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

public class TPMDocFactory {

    /**
     * Uncompressed length of the block data, taken from the header; readCompressedBlocks requires
     * it to be positive.
     */
    protected int uncompressedSize = 0;

    /**
     * Buffer the header hash is read into; the doc stores this same array.
     */
    protected byte[] hash = new byte[16];

    private final TPMDoc doc;

    private final TPMHandler.ZipHelper zipHelper;

    TPMDocFactory(TPMHandler.ZipHelper zipHelper) {
        this(new TPMDoc(), zipHelper);
    }

    /** Read new TPMDoc instance
     * 
     * @param is InputStream
     * @return TPMDoc
     * @throws IOException
     */
    public static TPMDoc read(InputStream is, TPMHandler.ZipHelper zipHelper) throws IOException {
        final TPMDocFactory factory = new TPMDocFactory(zipHelper);
        factory.readDoc(is);
        return factory.getDoc();

    }

    private TPMDocFactory(TPMDoc doc, TPMHandler.ZipHelper zipHelper) {
        super();
        this.doc = doc;
        this.zipHelper = zipHelper;
    }

    /** Writes contents of TPMDoc instance to stream
     * 
     * @param doc TPMDoc to write
     */
    public static void write(TPMDoc doc, OutputStream os, TPMHandler.ZipHelper zipHelper) throws IOException {
        final TPMDocFactory factory = new TPMDocFactory(doc, zipHelper);
        factory.writeDoc(os);
    }

    protected TPMDoc getDoc() {
        return doc;
    }

    /**
     * Blocks are serialized first because the header must carry their uncompressed length; the
     * header bytes are then written ahead of the compressed blocks.
     */
    protected void writeDoc(OutputStream os) throws IOException {
        final LittleEndianOutputStream lout2 = new LittleEndianOutputStream();
        final int data = writeBlocks(lout2);
        final LittleEndianOutputStream lout = new LittleEndianOutputStream();
        writeHeader(lout, data);

        os.write(lout.getBuffer().toByteArray());
        os.write(lout2.getBuffer().toByteArray());
    }

    /**
     * Each block starts with its total size and type id, and a size of 0 marks the end and returns
     * false. A new wrapper per block makes positions in TPMBlock.parse count from this block's
     * first byte.
     */
    private boolean readBlock(InputStream is) throws IOException {
        LittleEndianInputStream linBlock = new LittleEndianInputStream(is);

        int blockSize = linBlock.readInt();
        if (blockSize == 0) {
            return false;
        }

        int blockTypeId = linBlock.readInt();

        readTypedBlock(blockTypeId, linBlock, blockSize);

        return true;
    }

    protected void readDoc(InputStream is) throws IOException {
        LittleEndianInputStream lin = new LittleEndianInputStream(is);
        readHeader(lin);
        readCompressedBlocks(lin);
    }

    /**
     * Hash, serial and flags fill 24 bytes here; 6 * 4 adds the magic, version, length, both
     * offsets and the size, so the origin starts at byte 48. The second offset marks where the
     * origin ends, which is also the header end. An origin taking 5 bytes gives a length field of
     * 24 + 12 + 5 + 12 = 53.
     */
    protected final void writeHeader(LittleEndianOutputStream lout, int data) {
        LittleEndianOutputStream lout2 = new LittleEndianOutputStream();

        byte[] hash = doc.getHash();

        lout2.write(hash);

        lout2.writeInt(doc.getSerial());
        lout2.writeInt(doc.getFlags());

        int offPPOrigin = 6 * 4 + lout2.getCount();
        lout2.writeInt(offPPOrigin);

        LittleEndianOutputStream lout3 = new LittleEndianOutputStream();
        lout3.writeCString(doc.getPPOrigin());

        lout2.writeInt(offPPOrigin + lout3.getCount());

        lout2.writeInt(data);
        lout2.write(lout3.getBuffer().toByteArray());

        lout.writeInt(5066836); // = "TPM"
        lout.writeInt(doc.getVersion());
        lout.writeInt(lout2.getCount() + 3 * 4);
        lout.write(lout2.getBuffer().toByteArray());
    }

    /**
     * Reads fields in the order writeHeader writes them and rejects a stream whose first int is
     * not the magic value. The stored length is skipped; the origin is found by its start and end
     * offsets and set only when all its bytes could be read.
     */
    protected final void readHeader(LittleEndianInputStream linHeader) throws IOException {
        if (linHeader.readInt() == 5066836) { // = "TPM"
            int dwVersion = linHeader.readInt(); // _dwVersion

            linHeader.readInt(); // this is the length

            linHeader.read(this.hash);

            doc.setHash(this.hash);

            int dwSerial = linHeader.readInt();
            int dwFlags = linHeader.readInt();

            doc.setHeader(dwSerial, dwFlags, dwVersion);

            int nPPOrigin = linHeader.readInt();
            int nViewInfo = linHeader.readInt();

            if (nViewInfo < nPPOrigin) {
                throw new IOException("data before origin");
            }

            this.uncompressedSize = linHeader.readInt();

            if (nPPOrigin > 0) {
                linHeader.skipBytes(nPPOrigin - linHeader.getPosition());
            }

            int ppOriginLen = nViewInfo - nPPOrigin;
            byte[] ppOriginBytes = readBytes(linHeader, ppOriginLen);

            if (ppOriginBytes.length == ppOriginLen) {
                InputStream isPPOrigin = new ByteArrayInputStream(ppOriginBytes);
                LittleEndianInputStream linPPOrigin = new LittleEndianInputStream(isPPOrigin);

                String ppOrigin = linPPOrigin.readNullTerminatedString();

                doc.setPPOrigin(ppOrigin);
            }

        } else {
            throw new IOException("Not TPM Stream");
        }
    }

    /**
     * Same chunked read as in TPMBlock: at most len bytes, fewer at end of stream.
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

    /**
     * Everything after the header up to end of stream is taken as compressed data; the
     * EOFException from the read ends the loop.
     */
    private void readCompressedBlocks(LittleEndianInputStream lin) throws IOException {
        if (this.uncompressedSize <= 0) {
            throw new IOException("no blocks to read or unknown length");
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {
            while (true) {
                int readByte = lin.readUnsignedByte();

                if (readByte == -1) {
                    break;
                }
                baos.write(readByte);
            }
        } catch (EOFException e) {

        } catch (IOException e) {
            throw e;
        }

        byte[] pBlocksData = baos.toByteArray();

        // The inflated output is capped at uncompressedSize bytes.
        byte[] realData = zipHelper.decompress(pBlocksData, uncompressedSize);

        ByteArrayInputStream bais = new ByteArrayInputStream(realData);

        // a failing block is skipped and reading goes on with the next one
        while (bais.available() > 0) {
            try {
                // A zero-size block, such as the 20 zero bytes writeBlocks appends, stops reading.
                if (!readBlock(bais)) {
                    return;
                }
            } catch (IOException e) {
            }
        }

    }

    /**
     * Blocks go out in a fixed order: file link, content, print link, images, download links,
     * directory, config, leaving out any that were never parsed. The view link is not written on
     * its own, since readTypedBlock also files it among the download links. nLen sums the
     * uncompressed block lengths plus 20 terminator bytes, matching pData's size.
     */
    private int writeBlocks(LittleEndianOutputStream lout) throws IOException {
        int nLen = 0;

        LittleEndianOutputStream lout2 = new LittleEndianOutputStream();

        TPMLinkBlock ppLinkBlock = doc.getFileLinkBlock();
        if (ppLinkBlock.isParsed()) {
            nLen += ppLinkBlock.write(lout2); // File-Link
        }

        for (Enumeration enContent = doc.getContent(); enContent.hasMoreElements();) {
            TPMBlock tpmBlock = (TPMBlock) enContent.nextElement();
            if (tpmBlock.isParsed()) {
                nLen += tpmBlock.write(lout2);
            }
        }

        ppLinkBlock = doc.getPrintLinkBlock();
        if (ppLinkBlock.isParsed()) {
            nLen += ppLinkBlock.write(lout2);
        }

        TPMBlock tpmBlock;
        for (Enumeration enImages = doc.getImages(); enImages.hasMoreElements();) {
            tpmBlock = (TPMBlock) enImages.nextElement();
            if (tpmBlock.isParsed()) {
                nLen += tpmBlock.write(lout2);
            }
        }

        for (Enumeration enDownloadLinks = doc.getDownloadLinks(); enDownloadLinks.hasMoreElements();) {
            ppLinkBlock = (TPMLinkBlock) enDownloadLinks.nextElement();
            if (ppLinkBlock.isParsed()) {
                nLen += ppLinkBlock.write(lout2);
            }
        }

        TPMDirectoryBlock dirBlock = doc.getDirectory();
        if (dirBlock.isParsed()) {
            nLen += dirBlock.write(lout2);
        }

        TPMConfigBlock configBlock = doc.getConfig();
        if (configBlock.isParsed()) {
            nLen += configBlock.write(lout2); // Config
        }

        LittleEndianOutputStream lout3 = new LittleEndianOutputStream();
        lout3.write(lout2.getBuffer().toByteArray());

        // "End Of Tpm"
        lout3.write(new byte[20]);

        // The terminator counts toward the uncompressed size stored in the header.
        nLen += 20;

        byte[] pData = lout3.getBuffer().toByteArray();

        // With TPMHandler.ZipHelper this throws, since its compress is not supported.
        byte[] compressedData = zipHelper.compress(pData, pData.length);

        lout.write(compressedData);

        return nLen;
    }

    /**
     * Known types become their subclass and are stored in the doc; types 5 and 8 both go into the
     * download list, and type 9 is kept both as view link and as a download link.
     */
    private void readTypedBlock(int typeId, LittleEndianInputStream lin, int blockSize) throws IOException {

        switch (typeId) {

            case 2: // file location
                doc.setFileLink((TPMLinkBlock) new TPMLinkBlock(2).parse(lin, blockSize));
                break;

            case 3: // image
                doc.addImage(new TPMBlock(3).parse(lin, blockSize));
                break;

            case 4: // print location
                doc.setPrintLink((TPMLinkBlock) new TPMLinkBlock(4).parse(lin, blockSize));
                break;

            case 5:
                doc.addDownloadLink((TPMLinkBlock) new TPMLinkBlock(5).parse(lin, blockSize));
                break;

            case 7:
                doc.setDirectory((TPMDirectoryBlock) new TPMDirectoryBlock().parse(lin, blockSize));
                break;

            case 8:
                doc.addDownloadLink((TPMLinkBlock) new TPMLinkBlock(8).parse(lin, blockSize));
                break;

            case 9: // first view location
                TPMLinkBlock viewBlock = (TPMLinkBlock) new TPMLinkBlock(9).parse(lin,
                        blockSize);
                doc.setViewLink(viewBlock);
                doc.addDownloadLink(viewBlock); // also an download-Link
                break;

            case 11:
                doc.setConfig((TPMConfigBlock) new TPMConfigBlock().parse(lin, blockSize));
                break;

            default: // other blocks are read but not kept
                // Parsing still consumes the block's bytes, which moves the shared stream on to
                // the next block.
                TPMBlock.read(typeId, lin, blockSize);
                break;
        }
    }
}
