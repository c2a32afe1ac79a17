/*
 * Converts print settings held as display strings into integer codes by comparing each one with
 * string resources from the supplied context. Each getter checks its field against the known
 * labels in turn and returns a fixed fallback when none match, so an unrecognised label still
 * produces a code instead of an error.
 */
package com.vellevio.workplace.core.printing.service;

import android.content.Context;

import com.vellevio.android.httplibrary.request.ServerParams;
import com.vellevio.workplace.core.R;

/**
 * Mapper which maps the string represented print properties,
 * such as the colorMode, or the paperSize to their int equivalents
 */
public class PrintPropertiesMapper implements ServerParams {

    /**
     * Labels are resolved in the context's current locale, so the strings passed in only match
     * when they come from the same resources and locale.
     */
    private Context context;
    private String colorMode;
    private String orientation;
    private String duplex;
    private String paperSize;
    /**
     * All five labels must be non-null, since each getter calls equals on its field and a null
     * throws NullPointerException.
     */
    private String resolution;


    public PrintPropertiesMapper(Context context, String colorMode, String orientation, String duplex, String paperSize, String resolution) {
        this.context = context;
        this.colorMode = colorMode;
        this.orientation = orientation;
        this.duplex = duplex;
        this.paperSize = paperSize;
        this.resolution = resolution;
    }

    /**
     * Only the grayscale label gives 1; any other text gives 2.
     */
    public int getColorMode() {
        if (colorMode.equals(context.getString(R.string.prt_color_grayscale))) {
            return 1;
        } else {
            return 2;
        }
    }

    /**
     * The none label gives 1, long edge gives 2, and every other label, including unknown text,
     * gives 3.
     */
    public int getDuplexMode() {
        if (duplex.equals(context.getString(R.string.prt_duplex_none))) {
            return 1;
        } else if (duplex.equals(context.getString(R.string.prt_duplex_long_edge))) {
            return 2;
        } else {
            return 3;
        }
    }

    /**
     * Auto gives 0, A4 gives 9, Letter gives 1, and anything else falls back to 8.
     */
    public int getPaperSize() {
        if (paperSize.equals(context.getString(R.string.prt_auto))) {
            return 0;
        } else if (paperSize.equals(context.getString(R.string.prt_paper_a4))) {
            return 9;
        } else if (paperSize.equals(context.getString(R.string.prt_paper_letter))) {
            return 1;
        } else {
            return 8;
        }
    }

    /**
     * Only the portrait label gives 1; everything else gives 2.
     */
    public int getOrientation() {
        if (orientation.equals(context.getString(R.string.prt_orientation_portrait))) {
            return 1;
        } else {
            return 2;
        }
    }

    /**
     * Maps auto to 0 and each listed resolution label to its number, for example the
     * prt_resolution_600 label to 600; -1, the only negative result, marks a label that matched
     * nothing.
     */
    public int getResolution() {
        if (resolution.equals(context.getString(R.string.prt_auto))) {
            return 0;
        } else if (resolution.equals(context.getString(R.string.prt_resolution_300))) {
            return 300;
        } else if (resolution.equals(context.getString(R.string.prt_resolution_600))) {
            return 600;
        } else if (resolution.equals(context.getString(R.string.prt_resolution_900))) {
            return 900;
        } else if (resolution.equals(context.getString(R.string.prt_resolution_1200))) {
            return 1200;
        } else {
            return -1;
        }
    }
}
