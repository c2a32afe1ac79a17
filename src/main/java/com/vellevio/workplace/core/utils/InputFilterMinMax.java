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
            int input = Integer.parseInt(dest.toString() + source.toString());
            if (isInRange(min, max, input))
                return null;
        } catch (NumberFormatException nfe) { }
        return "";
    }

    private boolean isInRange(int first, int second, int value) {
        // The bounds may be given in either order. With a range of 1..12, typing "3" after "1"
        // gives 13, which is rejected.
        return second > first ? value >= first && value <= second : value >= second && value <= first;
    }
}
