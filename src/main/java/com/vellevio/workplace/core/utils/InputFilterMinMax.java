/*
 * Accepts an edit only if the resulting text parses as an int that lies within the range, or that
 * could still reach the range by typing more digits.
 */
package com.vellevio.workplace.core.utils;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Input filter for limiting Edittext to only numerical input between a specified minimum and maximum
 */
public class InputFilterMinMax implements InputFilter {

    private int min;
    private int max;

    public InputFilterMinMax(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public InputFilterMinMax(String min, String max) {
        this.min = Integer.parseInt(min);
        this.max = Integer.parseInt(max);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            // Rebuilds the text as it would read after the edit: the part before dstart, then the
            // new characters, then the part after dend.
            String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                    + dest.subSequence(dend, dest.length());
            // An emptied field is allowed, so the user can clear it.
            if (result.isEmpty())
                return null;
            int input = Integer.parseInt(result);
            if (isInRange(min, max, input) || canReachRange(min, max, input))
                return null;
        } catch (NumberFormatException nfe) { }
        // Reached for out-of-range or unparseable text, such as a lone minus sign. Returning ""
        // cancels the inserted characters, while returning null keeps the edit.
        return "";
    }

    private boolean isInRange(int first, int second, int value) {
        // min and max may be given in either order.
        return second > first ? value >= first && value <= second : value >= second && value <= first;
    }

    // True if appending more digits to a positive partial value can bring it into the range.
    private boolean canReachRange(int first, int second, int value) {
        if (value <= 0)
            return false;
        long lo = Math.min(first, second);
        long hi = Math.max(first, second);
        long from = value;
        long to = value;
        // Widens the reachable span one digit at a time. For range 100–500 and input 3 it checks
        // 3–3, 30–39, then 300–399, which reaches 100. For input 6 it stops at 600 > 500. Using
        // long keeps the multiplications from overflowing int.
        while (from <= hi) {
            if (to >= lo)
                return true;
            from = from * 10;
            to = to * 10 + 9;
        }
        return false;
    }
}
