/*
 * Feeds a list of network printers into a RecyclerView, one row per printer, using
 * NetworkPrinterViewHolder for each row. Each row's container is tagged with its position, so the
 * holder's click reports the position and the caller can resolve it through getPrinter.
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
import com.vellevio.workplace.core.printing.data.AbstractPrinter;
import com.vellevio.workplace.core.printing.data.NetworkPrinter;
import com.vellevio.workplace.core.sharedprojects.RecyclerView.ViewHolderOnClickListener;

import java.util.Collections;
import java.util.List;

public class NetworkPrinterRecyclerViewAdapter extends RecyclerView.Adapter<NetworkPrinterViewHolder> {
    public static final String TAG = GenericUtils.getClassSimpleName(NetworkPrinterRecyclerViewAdapter.class);

    /**
     * Starts as an empty list so getItemCount returns 0 before setPrinters is called.
     */
    private List<NetworkPrinter> printers = Collections.emptyList();
    private Context context;
    private ViewHolderOnClickListener clickListener;

    public NetworkPrinterRecyclerViewAdapter(Context aContext, ViewHolderOnClickListener clickListener) {
        super();
        this.context = aContext;
        this.clickListener = clickListener;
    }

    @Override
    public NetworkPrinterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.d(TAG, "onCreateViewHolder");

        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.prt_list_row_network_printer, parent, false);

        return new NetworkPrinterViewHolder(view, clickListener);
    }

    @Override
    public void onBindViewHolder(final NetworkPrinterViewHolder networkPrinterViewHolder, int position) {
        Log.d(TAG, "onBindViewHolder");

        AbstractPrinter printer = printers.get(position);
        // The tag is the value the holder passes to the click listener, so it must be refreshed on
        // every bind as rows are recycled.
        networkPrinterViewHolder.container.setTag(position);
        // Printers with an address get a name line and an address line; printers without one get
        // only the centered name. Both branches set visibility both ways because a recycled holder
        // may still carry the other layout.
        if (printer.getAddress() != null) {
            networkPrinterViewHolder.nameText.setText(printer.getName());
            networkPrinterViewHolder.locationText.setText(printer.getAddress());

            networkPrinterViewHolder.centeredNameText.setVisibility(View.GONE);

            networkPrinterViewHolder.nameText.setVisibility(View.VISIBLE);
            networkPrinterViewHolder.locationText.setVisibility(View.VISIBLE);
        } else {
            networkPrinterViewHolder.centeredNameText.setText(printer.getName());

            networkPrinterViewHolder.centeredNameText.setVisibility(View.VISIBLE);

            networkPrinterViewHolder.nameText.setVisibility(View.GONE);
            networkPrinterViewHolder.locationText.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps the given list itself, not a copy, and redraws every row.
     */
    public void setPrinters(List<NetworkPrinter> networkPrinters) {
        this.printers = networkPrinters;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return printers.size();
    }

    /**
     * Turns the position taken from a clicked row's tag back into a printer.
     */
    public NetworkPrinter getPrinter(int position) {
        return printers.get(position);
    }

    public List<NetworkPrinter> getPrinters() {
        return printers;
    }
}
