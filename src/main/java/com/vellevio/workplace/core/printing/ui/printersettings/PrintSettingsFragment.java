/*
 * Lets the user check the chosen printer, set print options for one file and send the job to
 * PrinterRequestServiceManager as a network or Wi-Fi print. The file comes from the arguments
 * built by newInstance. The active printer starts as the last-used printer from
 * LastUsedPrinterTableRepository, and any printer saved in instance state or later passed to
 * setActivePrinter replaces it. onCreateView binds the views and updatePrinterViews fills them and
 * sets the print button, while a watcher on the copies field keeps the button in step with the
 * copy count. The host activity must implement PrintSettingsInteractionCallback, which receives
 * taps on the printer row, and must be a PrintDialogActivity for the title calls in onCreateView.
 */
package com.vellevio.workplace.core.printing.ui.printersettings;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.browsing.FileInfo;
import com.vellevio.workplace.core.printing.data.AbstractPrinter;
import com.vellevio.workplace.core.printing.data.NetworkPrinter;
import com.vellevio.workplace.core.printing.data.WifiPrinter;
import com.vellevio.workplace.core.printing.database.LastUsedPrinterTableRepository;
import com.vellevio.workplace.core.printing.service.PrintPropertiesMapper;
import com.vellevio.workplace.core.printing.service.prinerrequest.PrinterRequestServiceManager;
import com.vellevio.workplace.core.printing.ui.PrintDialogActivity;

public class PrintSettingsFragment extends Fragment {
	//======================================================================================
	// Constant Definitions
	//======================================================================================

	public static final String TAG = "PrintSettingsFragment";

	/**
	 * Request code handed to PrinterRequestServiceManager when onCreate builds it.
	 */
	private static final int REQUEST_CODE = 26994;
	
	public static final String ARG_FILE_INFO = "fileinfo";
	
	/**
	 * Each printer subtype is saved under its own key, so onCreate can read it back with its
	 * concrete Parcelable type.
	 */
	private static final String KEY_ACTIVE_WIFI_PRINTER = "keyActiveWifiPrinter";
	private static final String KEY_ACTIVE_NETWORK_PRINTER = "keyActiveNetworkPrinter";
	
	//======================================================================================
	// Member Variables
	//======================================================================================
	private FileInfo fileInfo;
	/**
	 * Printer that receives the job. It is null until a last-used printer is found or one is set,
	 * and while it is null the print button stays disabled and print() returns early.
	 */
	private AbstractPrinter activePrinter;
	private PrinterRequestServiceManager printerRequestServiceManager;
	/**
	 * Host activity set in onAttach and cleared in onDetach.
	 */
	private PrintSettingsInteractionCallback callback;
	
	private TextView printerNameText;
	private TextView printerNameSubText;
	private ImageView printerImageView;
	private Button printButton;
	private TextView copiesLabel;
	private EditText copiesEditText;

	private Spinner colorsSpinner;
	private Spinner orientationSpinner;
	private Spinner duplexSpinner;
	private Spinner mediaTypeSpinner;
	private Spinner resolutionSpinner;


	//======================================================================================
	// Lifecycle Methods
	//======================================================================================

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// requireArguments throws if the fragment was built without arguments, so newInstance is
		// the way to create it.
		Bundle extras = requireArguments();
		fileInfo = extras.getParcelable(ARG_FILE_INFO);

		printerRequestServiceManager = new PrinterRequestServiceManager(getActivity(), REQUEST_CODE,null);
		

		// Restore active printer
		// Try to load the active printer from last time
		loadLastUsedPrinter();
		
		// Then, override it with saved instance state values
		if (savedInstanceState != null) {
			
			WifiPrinter wifiPrinter =
				savedInstanceState.getParcelable(KEY_ACTIVE_WIFI_PRINTER);
			
			NetworkPrinter networkPrinter =
				savedInstanceState.getParcelable(KEY_ACTIVE_NETWORK_PRINTER);

			if (wifiPrinter != null) {
				activePrinter = wifiPrinter;
			}
			// The checks run in sequence, so if both keys were present the network printer read
			// here replaces the Wi-Fi one.
			if (networkPrinter != null) {
				activePrinter = networkPrinter;
			}
		}
		getActivity().setTitle(R.string.prt_print);
	}

	@Override
	public void onSaveInstanceState(Bundle state)
	{
		// Only the two known subtypes are written. Any other AbstractPrinter is dropped, and after
		// recreation onCreate falls back to the last-used printer.
		if (activePrinter instanceof WifiPrinter) {
			state.putParcelable(KEY_ACTIVE_WIFI_PRINTER, (WifiPrinter) activePrinter);
		}
		if (activePrinter instanceof NetworkPrinter) {
			state.putParcelable(KEY_ACTIVE_NETWORK_PRINTER, (NetworkPrinter) activePrinter);
		}
		super.onSaveInstanceState(state);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.d(TAG, "onCreateView");
		
		((PrintDialogActivity) getActivity()).setTitleText(getString(R.string.prt_print));
		((PrintDialogActivity) getActivity()).setTitleBarVisible(true);
		
		View view = inflater.inflate(R.layout.fragment_print_settings, container, false);
		
		printerNameText = view.findViewById(R.id.tv_prt_dlg_main_printer_name_text);
		printerNameSubText = view.findViewById(R.id.tv_prt_dlg_main_printer_name_sub_text);
		printerImageView = view.findViewById(R.id.iv_prt_dlg_main_printer_image);
		printButton = view.findViewById(R.id.b_prt_dlg_main_print_button);
		copiesEditText = view.findViewById(R.id.et_copies);
		colorsSpinner = view.findViewById(R.id.spn_colors);
		orientationSpinner = view.findViewById(R.id.spn_orientation);
		duplexSpinner = view.findViewById(R.id.spn_duplex);
		mediaTypeSpinner = view.findViewById(R.id.spn_media_type);
		resolutionSpinner = view.findViewById(R.id.spn_resolution);
		copiesLabel = view.findViewById(R.id.tv_copies);

		// The watcher is attached before updatePrinterViews, so any later edit to the field
		// updates the label and the print button state.
		setupCopiesWatcher();

		View container2 = view.findViewById(R.id.rl_prt_dlg_main_printer_select_container);
		container2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The host decides how a printer is picked. setActivePrinter is the entry point
				// that shows the new choice here.
				callback.onPrinterSelectClicked();
			}
		});

		printButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				print();
			}
		});

		// Fills the printer row and sets the button from whatever printer onCreate or
		// setActivePrinter left in activePrinter.
		updatePrinterViews();
		
		return view;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		callback = null;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Fails fast on attach if the host cannot receive printer-row taps.
		if (!(activity instanceof PrintSettingsInteractionCallback)) {
			throw new RuntimeException(activity.toString() + " must implement PrintSettingsInteractionCallback");
		}
		callback = (PrintSettingsInteractionCallback) activity;
	}
	
	//======================================================================================
	// Private Methods
	//======================================================================================
	private void enablePrintButton() {
		printButton.setAlpha(1.0f);
		printButton.setEnabled(true);
	}

	/**
	 * Dims the printer name and address and disables printing. enablePrinterInfo undoes both.
	 */
	private void disablePrinterInfo() {
		printerNameText.setAlpha(0.4f);
		printerNameSubText.setAlpha(0.4f);
		disablePrintButton();
	}

	private void enablePrinterInfo() {
		printerNameText.setAlpha(1f);
		printerNameSubText.setAlpha(1f);
		enablePrintButton();
	}

	private void disablePrintButton() {
		printButton.setAlpha(0.4f);
		printButton.setEnabled(false);
	}

	private void print() {
		// Without a printer or with an empty copies field nothing happens. A count of zero is not
		// checked here; only the button state set by the copies watcher blocks it.
		if (activePrinter == null || TextUtils.isEmpty(copiesEditText.getText())) {
			return;
		}
		// The printer is stored as last used before the job is sent, so the next opening of this
		// screen starts with it.
		LastUsedPrinterTableRepository.getInstance(getActivity()).saveLastUsed(activePrinter);

		// The mapper turns the spinner texts on screen into the numeric values the print request
		// takes. Each spinner needs a selected item here, since its toString is called directly.
		PrintPropertiesMapper printProperties = new PrintPropertiesMapper(
				getView().getContext().getApplicationContext(),
				colorsSpinner.getSelectedItem().toString(),
				orientationSpinner.getSelectedItem().toString(),
				duplexSpinner.getSelectedItem().toString(),
				mediaTypeSpinner.getSelectedItem().toString(),
				resolutionSpinner.getSelectedItem().toString());
		// The copies watcher puts the previous text back whenever the field stops parsing as an
		// int, so this parse sees the last valid value.
		int copies = Integer.parseInt(copiesEditText.getText().toString());
		int colorMode = printProperties.getColorMode();
		int orientation = printProperties.getOrientation();
		int duplexMode = printProperties.getDuplexMode();
		int paperSize = printProperties.getPaperSize();
		int resolution = printProperties.getResolution();
		// The route follows the printer's concrete type: network jobs go by queue name, while
		// Wi-Fi jobs pass the printer object itself.
		if (activePrinter instanceof NetworkPrinter) {
			printNetwork(copies, colorMode, orientation, duplexMode, paperSize, resolution);
		}
		if (activePrinter instanceof WifiPrinter) {
			printWifi(copies, colorMode, orientation, duplexMode, paperSize, resolution);
		}
		// Reports RESULT_OK to the host and leaves the screen once the request has been handed to
		// the service manager.
		getActivity().setResult(Activity.RESULT_OK);
		getActivity().onBackPressed();
		Toast.makeText(getActivity(), R.string.prt_notification_tip, Toast.LENGTH_SHORT).show();
	}

	private void printNetwork(int copies, int colorMode, int orientation, int duplexMode, int paperSize, int resolution) {
		NetworkPrinter printer = ((NetworkPrinter) activePrinter);
		// The queue name addresses the network job, and the printer name is passed alongside it.
		printerRequestServiceManager.printNetwork(
				fileInfo,
				printer.getQueueName(),
				printer.getName(),
				copies,
				colorMode,
				orientation,
				duplexMode,
				paperSize,
				resolution
		);
	}

	private void printWifi(int copies, int colorMode, int orientation, int duplexMode, int paperSize, int resolution) {
		WifiPrinter printer = ((WifiPrinter) activePrinter);
		printerRequestServiceManager.printWifi(printer, fileInfo,
				printer.getName(),
				copies,
				colorMode,
				orientation,
				duplexMode,
				paperSize,
				resolution
		);
	}

	private void loadLastUsedPrinter() {
		// The result may be null; updatePrinterViews and print() both handle a null printer.
		activePrinter = LastUsedPrinterTableRepository.getInstance(getActivity()).getLastUsedPrinter();
	}

	private void updatePrinterViews() {

		if (activePrinter != null) {
			printerNameText.setText(activePrinter.getName());
			// The address line is hidden when the printer has none, so the name stands alone.
			if (!TextUtils.isEmpty(activePrinter.getAddress())) {
				printerNameSubText.setText(activePrinter.getAddress());
				printerNameSubText.setVisibility(View.VISIBLE);
			} else {
				printerNameSubText.setVisibility(View.GONE);
			}
			// A network printer only enables the button. A Wi-Fi printer also restores full
			// opacity on its name and address, and asks the service manager to evaluate it by
			// service name and port.
			if (activePrinter instanceof NetworkPrinter) {
				enablePrintButton();
			}
			if (activePrinter instanceof WifiPrinter) {
				enablePrinterInfo();
				printerRequestServiceManager.evaluatePrinter(((WifiPrinter) activePrinter).getServiceName(), ((WifiPrinter)activePrinter).getPort());
			}
		} else {
			// With no printer only the button changes; the name views are not touched.
			disablePrintButton();
		}
	}

	private void setupCopiesWatcher() {
		copiesEditText.addTextChangedListener(new TextWatcher() {
			// Text before the latest edit, kept so that an edit which does not parse can be rolled
			// back.
			private String previousText = null;
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
				previousText = s.toString();
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (!TextUtils.isEmpty(s.toString())) {
					int value;
					try {
						// Integer.valueOf throws for text that is not an int, including numbers
						// beyond int range, and that sends control to the rollback.
						value = Integer.valueOf(s.toString());
					} catch (NumberFormatException e) {
						value = TextUtils.isEmpty(previousText) ? 0 : Integer.valueOf(previousText);
						// Setting the old text fires this watcher again with text that parses. For
						// example, typing a letter after 3 restores 3, and the count used below
						// stays 3.
						copiesEditText.setText(previousText);
					}
				 	// The label is singular only for exactly one copy.
				 	copiesLabel.setText(value == 1 ? R.string.prt_copy : R.string.prt_copies);
					// Zero copies or no printer disables printing; for example, entering 0 greys
					// the button even when a printer is chosen.
					if (value == 0 || activePrinter == null) {
						disablePrintButton();
					} else {
						enablePrintButton();
					}
				} else {
					disablePrintButton();
				}
			}
		});
	}

	//======================================================================================
	// Public Methods
	//======================================================================================
	public void setActivePrinter(AbstractPrinter printer) {
		// Views exist only after onCreateView. Before that the printer is just stored, and
		// onCreateView shows it.
		this.activePrinter = printer;
		if(printerNameText != null) {
			updatePrinterViews();
		}
	}

	/**
	 * Packs the file into the arguments that onCreate reads back through requireArguments.
	 */
	public static PrintSettingsFragment newInstance(FileInfo fileinfo) {
		PrintSettingsFragment fragment = new PrintSettingsFragment();
		Bundle args = new Bundle();
		args.putParcelable(ARG_FILE_INFO, fileinfo);
		fragment.setArguments(args);
		return fragment;
	}

	//======================================================================================
	// Interfaces
	//======================================================================================
	public interface PrintSettingsInteractionCallback {
		/**
		 * Called when the user taps the printer selection row.
		 */
		void onPrinterSelectClicked();
	}
}
