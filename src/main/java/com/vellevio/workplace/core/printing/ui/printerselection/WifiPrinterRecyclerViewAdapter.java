/*
 * Binds Wi-Fi printers to list rows. Each row's container is tagged with its position, and
 * WifiPrinterViewHolder sends that tag back in its click objects so the fragment can look the
 * printer up with getPrinter. The list is kept by reference, not copied, so the list passed to
 * setPrinters and the one returned by getPrinters are the adapter's live data.
 */
package com.vellevio.workplace.core.printing.ui.printerselection;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.vellevio.android.utilslibrary.generic.GenericUtils;
import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.printing.data.WifiPrinter;
import com.vellevio.workplace.core.sharedprojects.RecyclerView.ViewHolderOnClickListener;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class WifiPrinterRecyclerViewAdapter extends RecyclerView.Adapter<WifiPrinterViewHolder> {

    public static final String TAG = GenericUtils.getClassSimpleName(WifiPrinterRecyclerViewAdapter.class);
    /**
     * Starts empty so getItemCount returns 0 before setPrinters is called.
     */
    private List<WifiPrinter> printers = Collections.emptyList();
    private Context context;
    private ViewHolderOnClickListener clickListener;

    public WifiPrinterRecyclerViewAdapter(Context context,
                                          ViewHolderOnClickListener viewHolderOnClickListener) {
        this.context = context;
        clickListener = viewHolderOnClickListener;
    }

    @Override
    public void onBindViewHolder(WifiPrinterViewHolder holder, int position) {
        Log.d(TAG, "onBindViewHolder");
        WifiPrinter printer = printers.get(position);
        // The tag is the position the holder reports on clicks; every notifyDataSetChanged
        // rebinds, so tags stay current after a removal.
        holder.container.setTag(position);
        final String address = printer.getAddress();
        // With an address, the name and address show on two lines; without one, only the centered
        // name is shown.
        if (address != null) {
            holder.nameText.setText(printer.getName());
            holder.locationText.setText(printer.getAddress());
            holder.centeredNameText.setVisibility(View.GONE);
            holder.nameText.setVisibility(View.VISIBLE);
            holder.locationText.setVisibility(View.VISIBLE);
        } else {
            holder.centeredNameText.setText(printer.getName());
            holder.centeredNameText.setVisibility(View.VISIBLE);
            holder.nameText.setVisibility(View.GONE);
            holder.locationText.setVisibility(View.GONE);
        }
        // Only printers marked selected get the Remove entry in the overflow menu.
        holder.removable = printer.isSelected();
    }

    @Override
    public int getItemCount() {
        return printers.size();
    }

    public WifiPrinter getPrinter(int position) {
        return printers.get(position);
    }

    public List<WifiPrinter> getPrinters() {
        return printers;
    }

    @Override
    public WifiPrinterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.d(TAG, "onCreateViewHolder");
        View printerListRowView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.prt_list_row_wifi_printer, parent, false);
        WifiPrinterViewHolder viewHolder = new WifiPrinterViewHolder(printerListRowView, clickListener);
        return viewHolder;
    }

    public void setPrinters(final List<WifiPrinter> wifiPrinters) {
        printers = wifiPrinters;
        notifyDataSetChanged();
    }

    public void removePrinter(WifiPrinter toRemove) {
        // Matches with ==, so only that exact object is removed, and only its first occurrence.
        Iterator itr = printers.iterator();
        while (itr.hasNext()) {
            WifiPrinter it = (WifiPrinter) itr.next();
            if (it == toRemove) {
                itr.remove();
                break;
            }
        }

        notifyDataSetChanged();
        notifyItemRangeChanged(0, printers.size());
    }

}
