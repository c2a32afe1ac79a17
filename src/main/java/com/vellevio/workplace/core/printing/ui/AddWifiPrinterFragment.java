/*
 * Lets the user type a printer host and check it before adding it. The Add button is enabled only
 * while the field holds text. Pressing it shows a progress indicator and asks
 * PrinterRequestServiceManager to evaluate the host on port 9100. The manager's callback restores
 * the form and then either builds a WifiPrinter from the EvaluatePrinterResponse and hands it to
 * the activity, or shows the unknown-host message. The failure flag is kept in the saved state, so
 * the message comes back after the view is recreated.
 */
package com.vellevio.workplace.core.printing.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.printing.data.WifiHelper;
import com.vellevio.workplace.core.printing.data.WifiPrinter;
import com.vellevio.workplace.core.printing.service.EvaluatePrinterResponse;
import com.vellevio.workplace.core.printing.service.prinerrequest.PrinterRequestService;
import com.vellevio.workplace.core.printing.service.prinerrequest.PrinterRequestServiceManager;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class AddWifiPrinterFragment extends Fragment {

    public static final String TAG = "AddWifiPrinterFragment";

    private static final String keyHostname = "AddWifiPrinterFragment_KEY_HOSTNAME";
    private static final String keyHostnameCheckFailed = "AddWifiPrinterFragment_KEY_HOSTNAME_CHECK_FAILED";

    /**
     * Port given to PrinterRequestServiceManager when it is built; the host check itself uses port
     * 9100 in evaluateHost.
     */
    private static final int servicePort = 56982;

    /**
     * Set to true after a check fails with UnknownHostException and to false after a successful
     * check; other errors leave it unchanged.
     */
    private boolean hostnameCheckFailed = false;

    private View rootView;
    private View contentContainer;
    private View progressIndicator;
    private EditText hostInput;
    private Button addButton;
    private TextView errorText;

    private PrinterRequestServiceManager requestManager;

    private AddWifiPrinterInteractionCallback callback;

    public static AddWifiPrinterFragment newInstance() {
        AddWifiPrinterFragment fragment = new AddWifiPrinterFragment();
        return fragment;
    }

    /**
     * Hides the form behind the progress indicator until the manager calls onResult or onError,
     * both of which call showContent. The typed text is sent as it is; an empty host is kept out
     * only because the button is disabled while the field is empty.
     */
    private void evaluateHost() {
        showProgress();
        String host = hostInput.getText().toString();
        requestManager.evaluatePrinter(host, 9100);
    }

    /**
     * Alpha 0.4 dims the button, so the disabled state can be seen as well as being enforced.
     */
    private void disableAddButton() {
        addButton.setEnabled(false);
        addButton.setAlpha(0.4f);
    }

    private void enableAddButton() {
        addButton.setEnabled(true);
        addButton.setAlpha(1.0f);
    }

    private void showContent() {
        progressIndicator.setVisibility(View.GONE);
        contentContainer.setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE rather than GONE keeps the form's space in the layout while the progress indicator
     * shows.
     */
    private void showProgress() {
        progressIndicator.setVisibility(View.VISIBLE);
        contentContainer.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Forces the soft keyboard up for the host field each time the fragment resumes. The button is
     * first disabled and then enabled only if the field already holds text, so its state matches
     * the input.
     */
    @Override
    public void onResume() {
        super.onResume();
        hostInput.requestFocus();
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(hostInput, InputMethodManager.SHOW_FORCED);
        disableAddButton();
        if (hostInput.getText().length() > 0) {
            enableAddButton();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Both the host text and the failure flag are written here; onCreateView reads the flag
        // back to restore the error message.
        outState.putString(keyHostname, hostInput.getText().toString());
        outState.putBoolean(keyHostnameCheckFailed, hostnameCheckFailed);
        super.onSaveInstanceState(outState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            hostnameCheckFailed = savedInstanceState.getBoolean(keyHostnameCheckFailed);
        }

        ((PrintDialogActivity)getActivity()).setTitleText(getString(R.string.prt_add_wifi_printer_title));
        ((PrintDialogActivity)getActivity()).setTitleBarVisible(true);

        rootView = inflater.inflate(R.layout.prt_dlg_add_wifi_printer, container, false);

        contentContainer = rootView.findViewById(R.id.ll_prt_dlg_add_wifi_printer_container);
        progressIndicator = rootView.findViewById(R.id.pb_prt_dlg_add_wifi_printer_progress_indicator);

        addButton = rootView.findViewById(R.id.b_prt_dlg_add_wifi_printer_add_wifi);
        hostInput = rootView.findViewById(R.id.et_prt_dlg_add_wifi_printer_host);
        errorText = rootView.findViewById(R.id.tv_prt_dlg_add_wifi_printer_error_unknown_host);

        // Shows the error again after recreation when the last check had failed.
        if (hostnameCheckFailed) {
            errorText.setVisibility(View.VISIBLE);
        }

        hostInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keeps the button in step with the field on every edit: one character enables it,
                // and clearing the field disables it.
                if (s.length() > 0) {
                    enableAddButton();
                } else {
                    disableAddButton();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                evaluateHost();
            }
        });

        // A new manager is built with each view, and its callback reads hostInput and errorText
        // from that view.
        requestManager = new PrinterRequestServiceManager(getActivity(), servicePort, new PrinterRequestService.PrinterRequestServiceCallback() {
            @Override
            public void onResult(Object response) {
                // Runs for every result, so the form also comes back for a response of another
                // type, which is otherwise ignored.
                showContent();
                if (response instanceof EvaluatePrinterResponse) {
                    errorText.setVisibility(View.GONE);
                    hostnameCheckFailed = false;
                    EvaluatePrinterResponse r = (EvaluatePrinterResponse)response;
                    InetAddress address = r.getInetAddress();
                    WifiPrinter printer = new WifiPrinter();
                    // The printer is named after the typed host and gets port 9100 and the service
                    // type string as its location. Its service name and host name come from the
                    // evaluation.
                    printer.setName(hostInput.getText().toString());
                    printer.setLocation("_pdl-datastream._tcp.local.");
                    printer.setPort(9100);
                    printer.setServiceName(r.getServiceName());
                    printer.setHostName(r.getHostName());
                    printer.setInetAddress(address);
                    // If the fragment has lost its activity, the printer is dropped before the
                    // Wi-Fi details are read and before the callback runs.
                    if (getActivity() == null) {
                        return;
                    }
                    String ssid = WifiHelper.getSsid(getActivity());
                    String bssid = WifiHelper.getBssid(getActivity());
                    // The network's SSID goes into printerUri and its BSSID into serviceHost;
                    // DriverSelectionFragment later looks printers up by name and printerUri.
                    printer.setPrinterUri(ssid);
                    printer.setServiceHost(bssid);
                    printer.setSelected(true);
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(hostInput.getWindowToken(), 0);
                    callback.onPrinterAdded(printer);
                }
            }

            @Override
            public void onError(Exception exception) {
                showContent();
                // Only an unknown host shows the message and sets the flag; any other failure just
                // returns to the form.
                if (exception instanceof UnknownHostException) {
                    errorText.setVisibility(View.VISIBLE);
                    hostnameCheckFailed = true;
                }
            }
        });

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The activity must implement AddWifiPrinterInteractionCallback, and attaching to any
        // other activity throws, so callback is set before any result can arrive.
        if (activity instanceof AddWifiPrinterInteractionCallback) {
            callback = (AddWifiPrinterInteractionCallback) activity;
        }
        else {
            throw new RuntimeException(activity.toString()
                    + " must implement AddWifiPrinterInteractionCallback");
        }
    }

    /**
     * Implemented by the hosting activity to receive the checked printer.
     */
    public interface AddWifiPrinterInteractionCallback {
        void onPrinterAdded(WifiPrinter printer);
    }


}
