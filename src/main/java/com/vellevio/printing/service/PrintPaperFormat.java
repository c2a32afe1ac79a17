/*
 * Maps the framework's A3, A4 and A5 media sizes to the integer codes 8, 9 and 11 and back.
 */
package com.vellevio.printing.service;

import android.print.PrintAttributes;

public class PrintPaperFormat {

    public static final int FORMAT_A3 = 8;
    public static final int FORMAT_A4 = 9;
    public static final int FORMAT_OTHER_10 = 10;
    public static final int FORMAT_A5 = 11;


    /**
     * Matches on the media size id; any other size, such as ISO_A1, gives -1.
     */
    public static int toPaperFormat(PrintAttributes.MediaSize mediaSize) {
        if (mediaSize.getId().equals("ISO_A3")) {
            return FORMAT_A3;
        }
        if (mediaSize.getId().equals("ISO_A4")) {
            return FORMAT_A4;
        }
        if (mediaSize.getId().equals("ISO_A5")) {
            return FORMAT_A5;
        }

        return -1;
    }

    /**
     * Unknown codes, FORMAT_OTHER_10 included, give null; for example, 9 maps to ISO_A4.
     */
    public static PrintAttributes.MediaSize fromPaperFormat(int paperFormat) {
        if (paperFormat == FORMAT_A3) {
            return PrintAttributes.MediaSize.ISO_A3;
        }
        if (paperFormat == FORMAT_A4) {
            return PrintAttributes.MediaSize.ISO_A4;
        }
        if (paperFormat == FORMAT_A5) {
            return PrintAttributes.MediaSize.ISO_A5;
        }

        return null;
    }

}
