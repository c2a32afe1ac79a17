/*
 * Holds the views of one network printer row and passes clicks on the row container to the
 * listener. The value passed is the container's tag, which the adapter sets to the row position on
 * each bind.
 */
package com.vellevio.workplace.core.printing.ui.printerselection;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.sharedprojects.RecyclerView.ViewHolderOnClickListener;

public class NetworkPrinterViewHolder extends RecyclerView.ViewHolder {
    public View container;
    public TextView nameText;
    public TextView centeredNameText;
    public TextView locationText;
    private ViewHolderOnClickListener clickListener;

    public NetworkPrinterViewHolder(View itemView, ViewHolderOnClickListener clickListener) {
        super(itemView);
        this.clickListener = clickListener;
        container = itemView.findViewById(R.id.ll_prt_list_row_network_printer_container);
        nameText = (TextView) itemView.findViewById(R.id.tv_prt_list_row_network_printer_name);
        centeredNameText = (TextView) itemView.findViewById(R.id.tv_prt_list_row_network_printer_name_centered);
        locationText = (TextView) itemView.findViewById(R.id.tv_prt_list_row_network_printer_location);

        // Reads the tag at click time rather than at construction, so a recycled holder reports
        // the position it is currently bound to.
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onClick(container.getTag());
            }
        });
    }
}
