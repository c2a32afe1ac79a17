/*
 * Supplies document pages by index, together with the total page count.
 */
package com.vellevio.workplace.core.preview.widget;

public interface DocumentAdapter {
    DocumentPage getPage(int index);

    public int getCount();
}
