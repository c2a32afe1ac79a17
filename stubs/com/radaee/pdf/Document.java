/*
 * Stand-in for the Radaee PDF SDK's Document class: an open PDF file. Opening, password checks,
 * page count, page sizes and text extraction are done by Apache PDFBox. Open returns the SDK's
 * result codes as the callers read them: 0 opened, -1 password needed or wrong, -2 encryption
 * that cannot be handled, -3 damaged or not a PDF, -10 file cannot be read.
 */
package com.radaee.pdf;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.text.PDFTextStripper;

import java.io.File;
import java.io.IOException;

public class Document {

    static final int OPEN_OK = 0;
    static final int OPEN_PASSWORD = -1;
    static final int OPEN_UNKNOWN_ENCRYPTION = -2;
    static final int OPEN_DAMAGED = -3;
    static final int OPEN_ACCESS_DENIED = -10;

    private final Object lock = new Object();
    private PDDocument pdf;
    private String[] pageTexts;

    public Document() {
    }

    /** Opens the file at path; a null password stands for none. Returns one of the codes above. */
    public int Open(String path, String password) {
        synchronized (lock) {
            Close();
            if (path == null) {
                return OPEN_ACCESS_DENIED;
            }
            File file = new File(path);
            try {
                if (!file.isFile() || !file.canRead()) {
                    return OPEN_ACCESS_DENIED;
                }
                pdf = PDDocument.load(file, password == null ? "" : password);
                pageTexts = new String[pdf.getNumberOfPages()];
                return OPEN_OK;
            } catch (InvalidPasswordException e) {
                return OPEN_PASSWORD;
            } catch (SecurityException e) {
                return OPEN_ACCESS_DENIED;
            } catch (IOException e) {
                return isEncryptionFailure(e) ? OPEN_UNKNOWN_ENCRYPTION : OPEN_DAMAGED;
            } catch (RuntimeException e) {
                return OPEN_DAMAGED;
            }
        }
    }

    /** PDFBox reports an encryption it cannot handle as a plain IOException; its text tells. */
    private static boolean isEncryptionFailure(IOException e) {
        String message = e.getMessage();
        if (message == null) {
            return false;
        }
        String text = message.toLowerCase(java.util.Locale.ROOT);
        return text.contains("security handler")
                || text.contains("encryption revision")
                || text.contains("decryption material")
                || text.contains("javax.crypto provider")
                || text.contains("recipients entry");
    }

    public void Close() {
        synchronized (lock) {
            if (pdf != null) {
                try {
                    pdf.close();
                } catch (IOException ignored) {
                    // nothing is left to release
                }
                pdf = null;
                pageTexts = null;
            }
        }
    }

    /** Number of pages; 0 when no document is open. */
    public int GetPageCount() {
        synchronized (lock) {
            return pdf == null ? 0 : pdf.getNumberOfPages();
        }
    }

    /** The page at a 0-based index, or null when no document is open or the index is outside it. */
    public Page GetPage(int pageno) {
        synchronized (lock) {
            if (pdf == null || pageno < 0 || pageno >= pdf.getNumberOfPages()) {
                return null;
            }
            return new Page(this, pageno);
        }
    }

    /** Width and height of the largest page (visible box, rotation applied), in PDF points. */
    public float[] GetPagesMaxSize() {
        synchronized (lock) {
            float[] size = new float[]{0, 0};
            if (pdf == null) {
                return size;
            }
            for (PDPage page : pdf.getPages()) {
                PDRectangle box = page.getCropBox();
                float width = box.getWidth();
                float height = box.getHeight();
                if (page.getRotation() % 180 != 0) {
                    float swap = width;
                    width = height;
                    height = swap;
                }
                size[0] = Math.max(size[0], width);
                size[1] = Math.max(size[1], height);
            }
            return size;
        }
    }

    /** Text of a 0-based page, extracted once and kept; null when it cannot be read. */
    String pageText(int pageno) {
        synchronized (lock) {
            if (pdf == null || pageno < 0 || pageno >= pageTexts.length) {
                return null;
            }
            if (pageTexts[pageno] == null) {
                try {
                    PDFTextStripper stripper = new PDFTextStripper();
                    stripper.setStartPage(pageno + 1);
                    stripper.setEndPage(pageno + 1);
                    pageTexts[pageno] = stripper.getText(pdf);
                } catch (IOException | RuntimeException e) {
                    return null;
                }
            }
            return pageTexts[pageno];
        }
    }
}
