package com.vellevio.android.httplibrary.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public class GenericUtils {

    /**
     * The parts of value between the dividers; an empty list for a null or empty value.
     */
    public static List<String> splitToList(String value, String divider) {
        if (TextUtils.isEmpty(value)) {
            return new ArrayList<>();
        }
        return new ArrayList<>(Arrays.asList(value.split(Pattern.quote(divider))));
    }

    public static <T> List<T> nullToEmpty(List<T> list) {
        return list == null ? Collections.<T>emptyList() : list;
    }
}
