/*
 * Stand-in for the Radaee PDF SDK's VPage class: one page as the layout shows it.
 */
package com.radaee.view;

public class VPage {

    private final int pageno;

    public VPage(int pageno) {
        this.pageno = pageno;
    }

    /** The page's 0-based index in the document. */
    public int GetPageNo() {
        return pageno;
    }
}
