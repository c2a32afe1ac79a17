/*
 * Lists printer drivers grouped by manufacturer and lets the user choose one for a Wi-Fi printer.
 * The printer arrives through setSelectedPrinter or from the saved state. onCreateView loads the
 * groups from the PrinterDriverManager merges into a ManufacturerListAdapter, expands the
 * manufacturer the manager matches for the printer and sets an info text from the match level.
 * Tapping a model writes the model, driver and manufacturer into the printer, saves it through
 * WifiPrinterRepository and hands the saved printer to the activity.
 */
package com.vellevio.workplace.core.printing.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.vellevio.android.httplibrary.request.printing.Model;
import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.printing.data.AbstractPrinter;
import com.vellevio.workplace.core.printing.data.PrinterMatchResult;
import com.vellevio.workplace.core.printing.data.WifiPrinter;
import com.vellevio.workplace.core.printing.database.WifiPrinterRepository;
import com.vellevio.workplace.core.printing.service.PrinterDriverManager;
import com.vellevio.workplace.core.printing.service.PrinterDriverMerge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DriverSelectionFragment extends Fragment {

    public static final String TAG = "DriverSelectionFragment";

    public static final String keySelectedPrinter = "DriverSelectionFragment_selectedPrinter";

    /**
     * Must be set before onCreateView runs, because loading, matching and the info text all read
     * it.
     */
    private WifiPrinter selectedPrinter;

    /**
     * Both collections are passed to the adapter by reference, so when loadDrivers clears them it
     * also clears the adapter's data until update runs.
     */
    private ArrayList<String> groupNames = new ArrayList<>();
    private HashMap<String, List<Model>> driversByGroup = new HashMap<>();

    private View rootView;
    private ExpandableListView driverList;
    private TextView infoText;
    private ManufacturerListAdapter adapter;
    private PrinterDriverManager driverManager;
    private PrinterMatchResult matchResult;

    private DriverSelectionInteractionCallback callback;

    public static DriverSelectionFragment newInstance() {
        DriverSelectionFragment fragment = new DriverSelectionFragment();
        return fragment;
    }

    /**
     * Stores the match for updateInfoText, which depends on this method running first. Any level
     * above 0 expands and scrolls to the group named by the match's manufacturer, which the
     * adapter looks up by exact name.
     */
    private void expandMatchingGroup() {
        matchResult = driverManager.matchPrinter(selectedPrinter);
        if (matchResult.getMatchLevel() > 0) {
            int index = adapter.indexOfGroup(matchResult.getManufacturer());
            driverList.expandGroup(index);
            driverList.setSelectedGroup(index);
        }
    }

    /**
     * Group order follows the order of the merges. If two merges share a manufacturer name, the
     * name appears twice as a group, but the map keeps only the later model list for both.
     */
    private void loadDrivers() {
        groupNames.clear();
        driversByGroup.clear();
        List<PrinterDriverMerge> merges = driverManager.getMerges();
        for (PrinterDriverMerge m : merges) {
            groupNames.add(m.getManufacturerName());
            driversByGroup.put(m.getManufacturerName(), m.getModels());
        }
        adapter.update(groupNames, driversByGroup, selectedPrinter);
    }

    /**
     * Levels 0 and 1 show the general prompt, and level 2 shows the text for a printer whose
     * driver already matched; any other level leaves the text unchanged. The printer name is
     * HTML-encoded before formatting, so markup in a name shows as plain characters instead of
     * being rendered by Html.fromHtml.
     */
    private void updateInfoText() {
        if (matchResult.getMatchLevel() == 1 || matchResult.getMatchLevel() == 0) {
            infoText.setText(Html.fromHtml(String.format(getText(R.string.prt_driver_selection_info_text).toString(), TextUtils.htmlEncode(selectedPrinter.getName()))));
        }
        if (matchResult.getMatchLevel() == 2) {
            infoText.setText(Html.fromHtml(String.format(getText(R.string.prt_driver_selection_info_text_printer_selected).toString(), TextUtils.htmlEncode(selectedPrinter.getName()))));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the printer so that onCreateView can restore it without another call to
        // setSelectedPrinter.
        outState.putParcelable(keySelectedPrinter, selectedPrinter);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((PrintDialogActivity)getActivity()).setTitleText(getString(R.string.prt_driver_selection_title));
        ((PrintDialogActivity)getActivity()).setTitleBarVisible(true);

        // A saved printer replaces any printer set earlier through setSelectedPrinter.
        if (savedInstanceState != null) {
            selectedPrinter = savedInstanceState.getParcelable(keySelectedPrinter);
        }

        rootView = inflater.inflate(R.layout.prt_dlg_driver_selection, container, false);

        // Built for each view; its merges fill the list, and its match picks the group to expand.
        driverManager = new PrinterDriverManager(getActivity());

        infoText = rootView.findViewById(R.id.tv_prt_dlg_driver_selection_info_text);

        driverList = rootView.findViewById(R.id.lv_prt_dlg_driver_selection_list);
        // Removing both dividers leaves the group and child rows without separator lines.
        driverList.setChildDivider(null);
        driverList.setDivider(null);
        adapter = new ManufacturerListAdapter(getActivity());
        driverList.setAdapter(adapter);
        driverList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {
                // The group name goes into manufacturer and the child's model text into model.
                // ManufacturerListAdapter compares getModel with the child text to highlight the
                // current choice.
                Model model = adapter.getChild(groupPosition, childPosition);
                selectedPrinter.setModel(model.getModel());
                selectedPrinter.setDeviceId(model.getDriver());
                selectedPrinter.setManufacturer(adapter.getGroup(groupPosition));
                // The return value of savePrinter replaces the field, so the callback and later
                // clicks use the printer as stored.
                selectedPrinter = WifiPrinterRepository
                        .getInstance(getActivity())
                        .savePrinter(selectedPrinter);
                callback.onDriverSelected(selectedPrinter);
                // Returning true marks the click as handled.
                return true;
            }
        });

        loadDrivers();
        expandMatchingGroup();
        updateInfoText();

        return rootView;
    }

    /**
     * Looks for a stored printer with the same name and SSID, which is kept in printerUri. If one
     * exists it is kept along with its driver choice, and its host name, address, service name,
     * port and TXT record are refreshed from the passed printer. Otherwise the passed printer is
     * used as it is. The argument is cast to WifiPrinter without a check.
     */
    public void setSelectedPrinter(AbstractPrinter selectedPrinter) {
        Log.d(TAG, "setSelectedPrinter");
        WifiPrinterRepository repository = WifiPrinterRepository.getInstance(getActivity());
        WifiPrinter wp = repository.findByNameAndSsid(((WifiPrinter)selectedPrinter).getName(), ((WifiPrinter)selectedPrinter).getPrinterUri());
        if (wp != null) {
            this.selectedPrinter = wp;
            this.selectedPrinter.setHostName(((WifiPrinter)selectedPrinter).getHostName());
            this.selectedPrinter.setInetAddress(((WifiPrinter)selectedPrinter).getInetAddress());
            this.selectedPrinter.setServiceName(((WifiPrinter)selectedPrinter).getServiceName());
            this.selectedPrinter.setPort(((WifiPrinter)selectedPrinter).getPort());
            this.selectedPrinter.setTxtRecord(((WifiPrinter)selectedPrinter).getTxtRecord());
        } else {
            this.selectedPrinter = (WifiPrinter)selectedPrinter;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The activity must implement DriverSelectionInteractionCallback; any other activity makes
        // attaching throw.
        if (activity instanceof DriverSelectionInteractionCallback) {
            callback = (DriverSelectionInteractionCallback) activity;
        }
        else {
            throw new RuntimeException(activity.toString()
                    + " must implement DriverSelectionInteractionCallback");
        }

    }

    public interface DriverSelectionInteractionCallback {
        void onDriverSelected(WifiPrinter printer);
    }

}
