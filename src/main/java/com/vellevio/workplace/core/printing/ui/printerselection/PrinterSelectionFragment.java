/*
 * Shows a two-tab picker, one tab for network printers and one for Wi-Fi printers, with one
 * RecyclerView that swaps between two adapters. Lists come from two PrinterRequestServiceManager
 * instances, and their results go to onDiscoveryResult. That method fills the matching adapter,
 * but only for the visible tab does it switch between the list and the empty view and stop the
 * spinner. The account's user rights decide which tabs exist, and a network result that arrives
 * with neither right finishes the host activity. Row actions go to the host through
 * PrinterSelectionInteractionCallback, which onAttach requires. The selected tab and both lists
 * survive through the saved instance state.
 */
package com.vellevio.workplace.core.printing.ui.printerselection;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.vellevio.account.ccs.CCSAccountManager;
import com.vellevio.account.ccs.configuration.UserRights;
import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.errorhandling.ExceptionManager;
import com.vellevio.workplace.core.printing.data.AbstractPrinter;
import com.vellevio.workplace.core.printing.data.NetworkPrinter;
import com.vellevio.workplace.core.printing.data.WifiHelper;
import com.vellevio.workplace.core.printing.data.WifiPrinter;
import com.vellevio.workplace.core.printing.database.WifiPrinterRepository;
import com.vellevio.workplace.core.printing.service.prinerrequest.NetworkPrinterDiscoveryResponse;
import com.vellevio.workplace.core.printing.service.prinerrequest.PrinterRequestService;
import com.vellevio.workplace.core.printing.service.prinerrequest.PrinterRequestServiceManager;
import com.vellevio.workplace.core.printing.service.prinerrequest.WifiPrinterDiscoveryResponse;
import com.vellevio.workplace.core.printing.ui.PrintDialogActivity;
import com.vellevio.workplace.core.sharedprojects.RecyclerView.ViewHolderOnClickListener;
import com.vellevio.workplace.core.utils.GraphicsUtils;

import java.util.ArrayList;
import java.util.List;

public class PrinterSelectionFragment extends Fragment {

    public static final String TAG = "PrinterSelectionFragment";
    /**
     * Request codes handed to the network and Wi-Fi discovery managers; the two values differ from
     * each other.
     */
    private static final int NETWORK_REQUEST_CODE = 28513;
    private static final int WIFI_REQUEST_CODE = 28514;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreateView.
     */
    private static final String WIFI_PRINTERS_KEY = "PrinterSelectionFragment_KEY_LIST_WIFIPRINTERS";
    private static final String NETWORK_PRINTERS_KEY = "PrinterSelectionFragment_KEY_LIST_NETWORKPRINTERS";
    private static final String SELECTED_TAB_KEY = "PrinterSelectionFragment_KEY_SELECTED_TAB";

    // views
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private ViewSwitcher viewSwitcher;
    private TextView noPrinterText;
    private Button addPrinterButton;
    private View wifiTab;
    private View networkTab;
    private LinearLayout tabContainer;

    // adapters
    private NetworkPrinterRecyclerViewAdapter networkAdapter;
    private WifiPrinterRecyclerViewAdapter wifiAdapter;

    // properties
    private boolean refreshing = false;

    // request managers
    private PrinterRequestServiceManager networkRequestManager;
    private PrinterRequestServiceManager wifiRequestManager;
    private CCSAccountManager accountManager;

    private View rootView;

    private PrinterSelectionInteractionCallback callback;

    private static final int TAB_NETWORK = 1;
    private static final int TAB_WIFI = 2;
    /**
     * A saved state overrides this in onCreateView, after which setupTabListeners still forces the
     * Wi-Fi tab when only Wi-Fi printing is allowed.
     */
    private int selectedTab = TAB_NETWORK;
    /**
     * Both stay true until onCreate reads the account's rights; every network discovery result
     * reads them again.
     */
    private boolean printByHttpEnabled = true;
    private boolean printByWifiEnabled = true;

    public static PrinterSelectionFragment newInstance() {
        PrinterSelectionFragment fragment = new PrinterSelectionFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        accountManager = CCSAccountManager.getInstance();
        // Read here, before any view exists, so that updateTitle and setupTabListeners, which both
        // run during onCreateView, already see the account's rights.
        UserRights userRights = CCSAccountManager.getInstance().getCcsAccount(getActivity()).getConfiguration()
                .getUserRights();
        boolean printByHttpEnabled = userRights.isPrintByHTTPEnabled(false);
        boolean printByWifiEnabled = userRights.isPrintByWifiEnabled(false);
        this.printByHttpEnabled = printByHttpEnabled;
        this.printByWifiEnabled = printByWifiEnabled;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d(TAG, "onCreateView");

        // Runs before inflation because it only touches the host, which must be a
        // PrintDialogActivity since updateTitle casts to it.
        updateTitle();

        rootView = inflater.inflate(R.layout.fragment_printerselection, container, false);
        // A network result also re-checks the user rights. If neither HTTP nor Wi-Fi printing is
        // allowed any more, the activity finishes with result code 1 and the printers are not
        // shown. Otherwise the title and tab bar are updated before the result is applied.
        networkRequestManager = new PrinterRequestServiceManager(
                getActivity(), NETWORK_REQUEST_CODE,
                new PrinterRequestService.PrinterRequestServiceCallback() {
                    @Override
                    public void onResult(Object o) {
                        final UserRights userRights = accountManager.getCcsAccount(getActivity()).getConfiguration().getUserRights();
                        boolean printByHttpEnabled = userRights.isPrintByHTTPEnabled(false);
                        boolean printByWifiEnabled = userRights.isPrintByWifiEnabled(false);
                        PrinterSelectionFragment.this.printByHttpEnabled = printByHttpEnabled;
                        PrinterSelectionFragment.this.printByWifiEnabled = printByWifiEnabled;

                        if (!printByHttpEnabled && !printByWifiEnabled && getActivity() != null) {
                            getActivity().setResult(1);
                            getActivity().finish();
                        } else {
                            applyUserRights();
                            onDiscoveryResult(o);
                        }
                    }

                    @Override
                    public void onError(Exception exception) {
                        // The spinner stops first; the shared exception manager then reports the
                        // failure to the user.
                        onRequestError(exception);
                        ExceptionManager.getInstance().handleException(getActivity(), exception);
                    }
                }
        );
        // Wi-Fi results pass straight through. On a failure the spinner stops and a short toast is
        // shown, and the toast is skipped when the fragment is no longer attached.
        wifiRequestManager = new PrinterRequestServiceManager(
                getActivity(), WIFI_REQUEST_CODE,
                new PrinterRequestService.PrinterRequestServiceCallback() {
                    @Override
                    public void onResult(Object o) {
                        onDiscoveryResult(o);
                    }

                    @Override
                    public void onError(Exception exception) {
                        onRequestError(exception);
                        if (getActivity() == null) {
                            return;
                        }
                        Toast.makeText(
                                getActivity(),
                                R.string.prt_wifi_printer_discovery_failed,
                                Toast.LENGTH_SHORT).show();
                    }
                }
        );


        tabContainer = (LinearLayout) rootView
                .findViewById(R.id.ll_tab_container);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.srl_dlg_printer_selection);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.lv_dlg_printer_selection);
        networkTab = rootView.findViewById(R.id.rl_dlg_printer_selection_tab_network_printer);
        wifiTab = rootView.findViewById(R.id.rl_dlg_printer_selection_tab_wifi_printer);
        addPrinterButton = (Button) rootView.findViewById(R.id.b_prt_dlg_printer_selection_add_printer);
        viewSwitcher = (ViewSwitcher) rootView.findViewById(R.id.viewSwitcher);
        noPrinterText = (TextView) rootView.findViewById(R.id.no_printer_found);
        // The button is visible only on the Wi-Fi tab (see updateTabViews); adding a printer is
        // left to the host.
        addPrinterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onAddPrinter();

            }
        });


        // default values
        ArrayList<WifiPrinter> wifiPrinterList = new ArrayList<>();
        ArrayList<NetworkPrinter> networkPrinterList = new ArrayList<>();

        // Without saved state both lists start empty, so setListAdapter, reached through
        // updateTabViews, starts discovery for the selected tab.
        if (savedInstanceState != null) {
            selectedTab = savedInstanceState.getInt(SELECTED_TAB_KEY, TAB_NETWORK);
            wifiPrinterList = (ArrayList) savedInstanceState
                    .getParcelableArrayList(WIFI_PRINTERS_KEY);
            networkPrinterList = (ArrayList) savedInstanceState
                    .getParcelableArrayList(NETWORK_PRINTERS_KEY);
        }

        // The adapters must exist before their lists are set. updateTabViews has to run last
        // because setupTabListeners may change selectedTab, and updateTabViews attaches the
        // adapter for the final tab.
        createAdapters();

        wifiAdapter.setPrinters(wifiPrinterList);
        networkAdapter.setPrinters(networkPrinterList);

        setupRecyclerView();
        setupSwipeRefresh();
        setupTabListeners();
        updateTabViews();

        return rootView;
    }

    /**
     * Each tab has a selected and an unselected indicator view, and exactly one of each pair is
     * shown for the current tab. The add button and divider appear only on the Wi-Fi tab. The
     * method ends by swapping the adapter, which can start a discovery.
     */
    private void updateTabViews() {
        View networkSelected = rootView.findViewById(R.id.v_dlg_printer_selection_tab_network_printer_enabled);
        View networkNotSelected = rootView.findViewById(R.id.v_dlg_printer_selection_tab_network_printer_disabled);
        View wifiSelected = rootView.findViewById(R.id.v_dlg_printer_selection_tab_wifi_printer_enabled);
        View wifiNotSelected = rootView.findViewById(R.id.v_dlg_printer_selection_tab_wifi_printer_disabled);
        View addPrinterButton = rootView.findViewById(R.id.b_prt_dlg_printer_selection_add_printer);
        View divider = rootView.findViewById(R.id.v_prt_dlg_printer_selection_divider);

        if (selectedTab == TAB_NETWORK) {
            networkNotSelected.setVisibility(View.GONE);
            networkSelected.setVisibility(View.VISIBLE);
            wifiNotSelected.setVisibility(View.VISIBLE);
            wifiSelected.setVisibility(View.GONE);
            addPrinterButton.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }
        if (selectedTab == TAB_WIFI) {
            networkNotSelected.setVisibility(View.VISIBLE);
            networkSelected.setVisibility(View.GONE);
            wifiNotSelected.setVisibility(View.GONE);
            wifiSelected.setVisibility(View.VISIBLE);
            addPrinterButton.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
        }
        setListAdapter();

    }

    /**
     * Builds the adapters only when either is missing, so repeated onCreateView calls keep the
     * same adapter objects.
     */
    private void createAdapters() {
        if (networkAdapter != null && wifiAdapter != null) {
            return;
        }

        networkAdapter = new NetworkPrinterRecyclerViewAdapter(rootView.getContext(), new
                ViewHolderOnClickListener() {
                    @Override
                    public void onClick(Object object) {
                        // The click object is cast to int and used as the adapter position.
                        NetworkPrinter printer = networkAdapter.getPrinter((int) object);
                        callback.onNetworkPrinterSelected(printer);
                    }

                    @Override
                    public void onLongClick(Object object) {

                    }
                });

        wifiAdapter = new WifiPrinterRecyclerViewAdapter(rootView.getContext(), new
                ViewHolderOnClickListener() {
                    @Override
                    public void onClick(Object object) {
                        // A Wi-Fi row wraps its position (the container tag set in
                        // onBindViewHolder) in one of three click types. The type chooses the
                        // action: select the printer, change its driver, or remove it.
                        if (object instanceof WifiPrinterViewHolder.WifiPrinterViewHolderLayoutClick) {
                            WifiPrinter printer =
                                    wifiAdapter.getPrinter((int) ((WifiPrinterViewHolder.WifiPrinterViewHolderLayoutClick) object)
                                            .getValue());
                            callback.onPrinterSelected(printer);
                        }

                        if (object instanceof WifiPrinterViewHolder.WifiPrinterViewHolderOverflowChangeDriverClick) {
                            WifiPrinter printer =
                                    wifiAdapter.getPrinter((Integer) ((WifiPrinterViewHolder.WifiPrinterViewHolderOverflowChangeDriverClick) object)
                                            .getValue());
                            callback.onWifiPrinterChangeDriver(printer);
                        }

                        if (object instanceof WifiPrinterViewHolder.WifiPrinterViewHolderOverflowRemoveClick) {
                            WifiPrinter printer =
                                    wifiAdapter.getPrinter((Integer) ((WifiPrinterViewHolder.WifiPrinterViewHolderOverflowRemoveClick) object)
                                            .getValue());
                            // Removal is handled here rather than by the host: the row leaves the
                            // adapter and the printer is deleted from the repository.
                            removePrinter(printer);
                        }
                    }

                    @Override
                    public void onLongClick(Object object) {

                    }
                });
    }

    private void setupRecyclerView() {
        final LinearLayoutManager layoutManager = new LinearLayoutManager(rootView.getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // Pull-to-refresh is enabled only while the first item is completely visible, so a
        // downward pull in the middle of the list scrolls instead of refreshing.
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (layoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
                    swipeRefresh.setEnabled(true);
                } else {
                    swipeRefresh.setEnabled(false);
                }
            }
        });
    }

    private void setupSwipeRefresh() {
        // A pull refreshes only the tab that is currently shown.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.d(TAG, "onRefresh");
                if (selectedTab == TAB_NETWORK) {
                    setRefreshing(true);
                    networkRequestManager.getNetworkPrinters();
                }
                if (selectedTab == TAB_WIFI) {
                    setRefreshing(true);
                    wifiRequestManager.getWifiPrinters();
                }

            }
        });
    }

    private void setupTabListeners() {
        networkTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedTab = TAB_NETWORK;
                showList();
                updateTabViews();
            }
        });

        wifiTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedTab = TAB_WIFI;
                showList();
                updateTabViews();
            }
        });

        // Example: with HTTP off and Wi-Fi on, the tab becomes TAB_WIFI and the tab bar is hidden.
        // In every other case the tab is left unchanged, and the bar stays visible only when both
        // rights are granted.
        if (!printByHttpEnabled && printByWifiEnabled) {
            selectedTab = TAB_WIFI;
        }
        if (printByHttpEnabled && printByWifiEnabled) {
            // ok
        } else {
            tabContainer.setVisibility(View.GONE);
        }
    }

    /**
     * An empty adapter counts as not yet loaded and triggers discovery with the spinner on. A tab
     * whose last discovery found nothing therefore queries again each time it is selected.
     */
    private void setListAdapter() {
        Log.d(TAG, "setListViewAdapter");

        if (selectedTab == TAB_NETWORK) {
            recyclerView.setAdapter(networkAdapter);
            if (networkAdapter.getItemCount() == 0) {
                setRefreshing(true);
                requestNetworkPrinters();
            } else {
                networkAdapter.notifyDataSetChanged();
            }
        }
        if (selectedTab == TAB_WIFI) {
            recyclerView.setAdapter(wifiAdapter);
            if (wifiAdapter.getItemCount() == 0) {
                setRefreshing(true);
                requestWifiPrinters();
            } else {
                wifiAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The title bar is visible whenever the tab bar is hidden, that is unless both rights are
     * granted. The title names network printers whenever HTTP printing is allowed.
     */
    private void updateTitle() {
        if (getActivity() != null) {
            ((PrintDialogActivity) getActivity()).setTitleBarVisible(!printByHttpEnabled || !printByWifiEnabled);
            if (printByHttpEnabled) {
                ((PrintDialogActivity) getActivity()).setTitleText(getString(R.string.prt_network_printer));
            } else {
                ((PrintDialogActivity) getActivity()).setTitleText(getString(R.string.prt_wifi_printer));

            }
        }
    }

    private void showList() {
        // Child 0 of the switcher is the list and child 1 is the empty message.
        viewSwitcher.setDisplayedChild(0);
    }

    private void showEmptyView() {
        viewSwitcher.setDisplayedChild(1);
        // The network tab shows the "no printer assigned" text and the Wi-Fi tab the "no printer
        // found" text.
        final int emptyMessageResourceId = (selectedTab == TAB_NETWORK) ? R.string.prt_no_printer_assigned_title :
                R.string.prt_no_printer_found;
        noPrinterText.setText(emptyMessageResourceId);
    }

    private void requestNetworkPrinters() {
        networkRequestManager.getNetworkPrinters();
    }

    /**
     * Re-reads the rights after a network result and shows or hides the tab bar again; unlike
     * setupTabListeners, it leaves selectedTab unchanged.
     */
    private void applyUserRights() {
        UserRights userRights = accountManager.getCcsAccount(getActivity()).getConfiguration().getUserRights();
        boolean printByHttpEnabled = userRights.isPrintByHTTPEnabled(false);
        boolean printByWifiEnabled = userRights.isPrintByWifiEnabled(false);
        this.printByHttpEnabled = printByHttpEnabled;
        this.printByWifiEnabled = printByWifiEnabled;
        updateTitle();
        if (printByHttpEnabled && printByWifiEnabled) {
            tabContainer.setVisibility(View.VISIBLE);
            // ok
        } else {
            tabContainer.setVisibility(View.GONE);
        }
    }

    private void requestWifiPrinters() {
        wifiRequestManager.getWifiPrinters();
    }

    /**
     * Updates the refreshing property of swipeRefresh.
     */
    private void setRefreshing(boolean isRefreshing) {
        // Calls with an unchanged state are skipped, so the flag and the SwipeRefreshLayout change
        // together.
        if (refreshing == isRefreshing) {
            return;
        }
        GraphicsUtils.setRefreshingSafely(swipeRefresh, isRefreshing);
        refreshing = isRefreshing;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Attaching to an activity that does not implement the callback fails at once, so the
        // click handlers can rely on callback while the fragment is attached.
        if (!(activity instanceof PrinterSelectionFragment.PrinterSelectionInteractionCallback)) {
            throw new RuntimeException(activity.toString()
                    + " must implement PrinterSelectionInteractionCallback");
        }

        callback = (PrinterSelectionFragment.PrinterSelectionInteractionCallback) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment no longer holds the activity once it is detached.
        callback = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save the selected tab and the printer lists
        outState.putInt(SELECTED_TAB_KEY, selectedTab);

        // The adapters' lists are stored as they are; the casts below require them to be ArrayList
        // instances.
        List<WifiPrinter> wifiPrinters = wifiAdapter == null ? new ArrayList<WifiPrinter>() : wifiAdapter
                .getPrinters();
        List<NetworkPrinter> networkPrinters = wifiAdapter == null ? new ArrayList<NetworkPrinter>()
                : networkAdapter.getPrinters();
        outState.putParcelableArrayList(WIFI_PRINTERS_KEY, (ArrayList) wifiPrinters);
        outState.putParcelableArrayList(NETWORK_PRINTERS_KEY, (ArrayList) networkPrinters);

        super.onSaveInstanceState(outState);
    }

    /**
     * Both managers deliver here, and the object's type decides which list is updated. The list
     * for a hidden tab is stored silently, without touching the view switcher or the spinner.
     */
    public void onDiscoveryResult(Object object) {
        if (object instanceof NetworkPrinterDiscoveryResponse) {
            Log.d(TAG, "onNetworkPrinterDiscoverySuccess");
            NetworkPrinterDiscoveryResponse response = (NetworkPrinterDiscoveryResponse) object;
            List<NetworkPrinter> printerList = response.getNetworkPrinters();
            networkAdapter.setPrinters(printerList);
            if (selectedTab == TAB_NETWORK) {
                if (printerList.isEmpty()) {
                    showEmptyView();
                } else {
                    showList();
                }
                setRefreshing(false);
            }
        }
        if (object instanceof WifiPrinterDiscoveryResponse) {
            Log.d(TAG, "onWifiPrinterDiscoverySuccess");
            WifiPrinterDiscoveryResponse response = (WifiPrinterDiscoveryResponse) object;

            // The current network's SSID selects which stored Wi-Fi printers are merged in; it
            // stays null when the fragment is detached.
            String currentSsid = null;
            if (getActivity() != null) {
                currentSsid = WifiHelper.getSsid(getActivity());
            }
            WifiPrinterRepository repository = WifiPrinterRepository.getInstance(getActivity());
            List<WifiPrinter> result =
                    repository.findBySsid(currentSsid);

            List<WifiPrinter> printerList = response.getPrinters();

            // Merges the lists starting from the stored printers. Example: stored [A/s1, B/s2] and
            // discovered [A/s1, B/s3, C/s4] give [A/s1, B/s3, C/s4]. A/s1 matches on name and
            // service and keeps the stored entry. B has the same name but another service, so the
            // stored B is dropped and the discovered one appended. C matches no name and is
            // appended.
            ArrayList<WifiPrinter> printersToShow = new ArrayList<>(result);

            for (WifiPrinter toShowCandidate : printerList) {
                boolean sameNameAndServiceNameFound = false;
                for (WifiPrinter currentlyKnownPrinter : result) {
                    if (currentlyKnownPrinter.getName().equals(toShowCandidate.getName())) {
                        if (toShowCandidate.getServiceName().equals(currentlyKnownPrinter.getServiceName())) {
                            sameNameAndServiceNameFound = true;
                            // This leaves only the inner loop; the candidate is then skipped
                            // because a stored printer already stands for it.
                            break;
                        }
                        // a known printer with the same name but another service is replaced by the discovered one
                        printersToShow.remove(currentlyKnownPrinter);
                        break;
                    }
                }
                if (!sameNameAndServiceNameFound) {
                    printersToShow.add(toShowCandidate);
                }
            }


            wifiAdapter.setPrinters(printersToShow);
            // Only the visible tab updates the switcher and spinner.
            if (selectedTab == TAB_WIFI) {
                if (printersToShow.isEmpty()) {
                    showEmptyView();
                } else {
                    showList();
                }
                setRefreshing(false);
            }
        }
    }

    /**
     * Only stops the spinner; each manager's callback adds its own error reporting.
     */
    public void onRequestError(Exception exception) {
        Log.d(TAG, "onPrinterRequestServiceError");
        setRefreshing(false);
    }

    /**
     * Implemented by the host activity. Network rows report through onNetworkPrinterSelected and
     * Wi-Fi rows through onPrinterSelected.
     */
    public interface PrinterSelectionInteractionCallback {
        void onNetworkPrinterSelected(AbstractPrinter printer);

        void onPrinterSelected(AbstractPrinter printer);

        void onAddPrinter();

        /**
         * Change the driver of a wifi printer
         */
        void onWifiPrinterChangeDriver(WifiPrinter printer);
    }

    /**
     * The adapter removes by reference, which works here because the printer comes from
     * wifiAdapter.getPrinter.
     */
    private void removePrinter(WifiPrinter printer) {
        wifiAdapter.removePrinter(printer);
        WifiPrinterRepository.getInstance(getActivity()).deletePrinter(printer);
    }

}
