/*
 * Holds the views of one Wi-Fi printer row and turns taps into typed click objects for a shared
 * ViewHolderOnClickListener. A tap on the row sends a layout click. The overflow button opens a
 * popup whose change-driver and remove entries send their own click types, and the remove entry is
 * shown only when the row is removable. Each click object carries the container's tag, which the
 * adapter sets to the row position.
 */
package com.vellevio.workplace.core.printing.ui.printerselection;

import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.sharedprojects.RecyclerView.ViewHolderOnClickListener;

public class WifiPrinterViewHolder extends RecyclerView.ViewHolder {
    public View container;
    public TextView nameText;
    public TextView centeredNameText;
    public TextView locationText;
    public View overflowButton;

    /**
     * Set by the adapter on each bind and read when the overflow menu opens, so it always reflects
     * the latest bound printer.
     */
    public boolean removable = false;

    private ViewHolderOnClickListener clickListener;

    public WifiPrinterViewHolder(View itemView, ViewHolderOnClickListener
            clickListener) {
        super(itemView);
        this.clickListener = clickListener;
        container = itemView.findViewById(R.id.ll_list_row_wifi_printer_container);
        nameText =
                (TextView) itemView.findViewById(R.id.tv_prt_list_row_wifi_printer_name);
        centeredNameText =
                (TextView) itemView.findViewById(R.id.tv_prt_list_row_wifi_printer_name_centered);
        locationText =
                (TextView) itemView.findViewById(R.id.tv_prt_list_row_wifi_printer_location);
        overflowButton =
                itemView.findViewById(R.id.ll_prt_list_row_wifi_printer_overflow);

        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is read at click time, so a recycled holder reports its current
                // position.
                clickListener.onClick(new WifiPrinterViewHolderLayoutClick(container.getTag()));
            }
        });

        overflowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu popup = new PopupMenu(view.getContext(), view);
                popup.inflate(R.menu.prt_popup_printer_selection);
                MenuItem removeItem = popup.getMenu().findItem(R.id.action_remove_printer);
                // Hiding alone would still let the entry fire, so it is also disabled when the
                // printer is not removable.
                if (removable) {
                    removeItem.setVisible(true);
                    removeItem.setEnabled(true);
                } else {
                    removeItem.setVisible(false);
                    removeItem.setEnabled(false);
                }
                popup.show();

                // Every item click returns true to mark it handled; any entry other than the two
                // known ones sends nothing.
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item.getItemId() == R.id.action_change_driver) {
                            clickListener.onClick(new WifiPrinterViewHolderOverflowChangeDriverClick(container.getTag()));
                        }
                        if (item.getItemId() == R.id.action_remove_printer) {
                            clickListener.onClick(new WifiPrinterViewHolderOverflowRemoveClick(container.getTag()));
                        }

                        return true;
                    }
                });
            }
        });
    }

    /**
     * The three click classes differ only in type: the receiver tells the actions apart with
     * instanceof and gets the position from getValue.
     */
    public class WifiPrinterViewHolderLayoutClick {
        Object value;

        public WifiPrinterViewHolderLayoutClick(Object value) {
            this.value = value;
        }

        public Object getValue() {
            return value;
        }
    }

    public class WifiPrinterViewHolderOverflowChangeDriverClick {
        Object value;

        public WifiPrinterViewHolderOverflowChangeDriverClick(Object value) {
            this.value = value;
        }

        public Object getValue() {
            return value;
        }
    }

    public class WifiPrinterViewHolderOverflowRemoveClick {
        Object value;

        public WifiPrinterViewHolderOverflowRemoveClick(Object value) {
            this.value = value;
        }

        public Object getValue() {
            return value;
        }
    }
}
