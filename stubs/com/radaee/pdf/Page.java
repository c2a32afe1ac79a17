/*
 * Stand-in for the Radaee PDF SDK's Page class: one page of an open Document, with text search
 * over the page's text as PDFBox extracts it. Runs of white space (line breaks included) count as
 * one space, so a phrase broken across lines is still found.
 */
package com.radaee.pdf;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Page {

    private final Document doc;
    private final int pageno;
    private String text;

    Page(Document doc, int pageno) {
        this.doc = doc;
        this.pageno = pageno;
    }

    /** Loads the page's text, which FindOpen searches. */
    public void ObjsStart() {
        if (text == null) {
            text = doc.pageText(pageno);
        }
    }

    /**
     * Finds every occurrence of str on the page. Returns null when str is empty or the page's
     * text cannot be read.
     */
    public Finder FindOpen(String str, boolean matchCase, boolean wholeWord) {
        ObjsStart();
        if (str == null || text == null) {
            return null;
        }
        String needle = normalize(str).trim();
        if (needle.isEmpty()) {
            return null;
        }
        String haystack = normalize(text);
        if (!matchCase) {
            needle = needle.toLowerCase(Locale.ROOT);
            haystack = haystack.toLowerCase(Locale.ROOT);
        }
        List<Integer> hits = new ArrayList<>();
        int from = 0;
        while (true) {
            int at = haystack.indexOf(needle, from);
            if (at < 0) {
                break;
            }
            int end = at + needle.length();
            if (!wholeWord || (isBoundary(haystack, at - 1) && isBoundary(haystack, end))) {
                hits.add(at);
                from = end;
            } else {
                from = at + 1;
            }
        }
        int[] offsets = new int[hits.size()];
        for (int i = 0; i < offsets.length; i++) {
            offsets[i] = hits.get(i);
        }
        return new Finder(offsets);
    }

    private static String normalize(String s) {
        return s.replaceAll("\\s+", " ");
    }

    private static boolean isBoundary(String s, int index) {
        return index < 0 || index >= s.length() || !Character.isLetterOrDigit(s.charAt(index));
    }

    /** Releases the page's text. */
    public void Close() {
        text = null;
    }

    /** The matches of one FindOpen call. */
    public static class Finder {
        private int[] offsets;

        Finder(int[] offsets) {
            this.offsets = offsets;
        }

        public int GetCount() {
            return offsets == null ? 0 : offsets.length;
        }

        public void Close() {
            offsets = null;
        }
    }

    /** An annotation of the page; this stand-in reads no annotations, so none is ever made. */
    public class Annotation {
        private Annotation() {
        }
    }
}
