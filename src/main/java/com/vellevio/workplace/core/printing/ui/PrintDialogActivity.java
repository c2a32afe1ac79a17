/*
 * Hosts the print dialog and switches the settings, printer selection, driver selection and
 * add-printer fragments in one container, routing each fragment's callbacks to the next step. The
 * four fragments are built in onCreate and kept by tag. showFragment reuses a fragment the
 * fragment manager already holds, or else places the prebuilt one in the container. A picked or
 * added printer goes to driver selection unless its driver is known; a printer with a driver
 * returns to the settings fragment by popping the whole back stack.
 */
package com.vellevio.workplace.core.printing.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.browsing.FileInfo;
import com.vellevio.workplace.core.configuration.managed.ManagedConfigurationFragmentActivity;
import com.vellevio.workplace.core.printing.data.AbstractPrinter;
import com.vellevio.workplace.core.printing.data.PrinterMatchResult;
import com.vellevio.workplace.core.printing.data.WifiPrinter;
import com.vellevio.workplace.core.printing.database.WifiPrinterRepository;
import com.vellevio.workplace.core.printing.service.PrinterDriverManager;
import com.vellevio.workplace.core.printing.ui.printerselection.PrinterSelectionFragment;
import com.vellevio.workplace.core.printing.ui.printersettings.PrintSettingsFragment;

import java.util.HashMap;

public class PrintDialogActivity extends ManagedConfigurationFragmentActivity
        implements PrinterSelectionFragment.PrinterSelectionInteractionCallback,
                PrintSettingsFragment.PrintSettingsInteractionCallback,
                DriverSelectionFragment.DriverSelectionInteractionCallback,
                AddWifiPrinterFragment.AddWifiPrinterInteractionCallback {

    /**
     * Intent extra key for the FileInfo that the settings fragment receives.
     */
    public static final String EXTRA_FILE_INFO = ".fileInfo";

    /**
     * New instances are made in each onCreate, keyed by the tags that showFragment is called with;
     * after recreation, the fragments the manager restored are found first.
     */
    private HashMap<String, Fragment> fragments = new HashMap<>();
    private PrinterDriverManager driverManager;
    private LinearLayout titleBar;
    private TextView titleText;

    private FileInfo fileInfo;

    private void readFileInfo() {
        Intent i = getIntent();
        // getParcelableExtra returns null when the extra is absent, so fileInfo may be null.
        fileInfo = i.getParcelableExtra(EXTRA_FILE_INFO);
    }

    /**
     * Must run after readFileInfo, because the settings fragment is built with fileInfo.
     */
    private void createFragments() {
        Fragment f = null;
        f = PrintSettingsFragment.newInstance(fileInfo);
        fragments.put("PrintSettingsFragment", f);
        f = PrinterSelectionFragment.newInstance();
        fragments.put("PrinterSelectionFragment", f);
        f = DriverSelectionFragment.newInstance();
        fragments.put(DriverSelectionFragment.TAG, f);
        f = AddWifiPrinterFragment.newInstance();
        fragments.put(AddWifiPrinterFragment.TAG, f);
    }

    private void initDriverManager() {
        driverManager = new PrinterDriverManager(this);
        driverManager.checkForDriverUpdate();
    }

    private void popFragment() {
        FragmentManager fm = getSupportFragmentManager();
        // With a null name and flag 1 (POP_BACK_STACK_INCLUSIVE), every back-stack entry is
        // popped. This returns to the settings fragment, which was shown without a back-stack
        // entry.
        fm.popBackStack(null, 1);
    }

    public Fragment showFragment(String tag, boolean addToBackstack) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Pending commits run first, so findFragmentByTag also sees fragments from earlier
        // transactions that have not executed yet.
        fm.executePendingTransactions();
        Fragment f = fm.findFragmentByTag(tag);
        if (f != null) {
            ft.show(f);
        } else {
            f = fragments.get(tag);
            // replace removes whatever fragment the container holds and adds the prebuilt one
            // under its tag.
            ft.replace(R.id.ll_activity_print_dialog_container, f, tag);
        }
        if (addToBackstack) {
            ft.addToBackStack(tag);
        }
        ft.commit();
        // Returns the instance that will be shown, so callers can pass it data; the commit itself
        // runs later.
        return f;
    }

    @Override
    public void onPrinterSelected(AbstractPrinter printer) {

        // The checks run in order. A printer that already has a device id goes straight back to
        // settings. Otherwise a level-2 match fills device id and model from the match and saves
        // the printer, so it has an id when it is recorded as last used.
        // Anything else opens driver selection.
        PrinterMatchResult matchResult = driverManager.matchPrinter((WifiPrinter) printer);
        if (((WifiPrinter)printer).getDeviceId() != null) {
            PrintSettingsFragment fragment = (PrintSettingsFragment) getSupportFragmentManager().findFragmentByTag("PrintSettingsFragment");
            fragment.setActivePrinter(printer);
            popFragment();
        } else if (matchResult.getMatchLevel() == 2) {
            ((WifiPrinter)printer).setDeviceId(matchResult.getDriver());
            ((WifiPrinter)printer).setModel(matchResult.getModel());
            printer = WifiPrinterRepository.getInstance(this).savePrinter((WifiPrinter) printer);
            PrintSettingsFragment fragment = (PrintSettingsFragment) getSupportFragmentManager().findFragmentByTag("PrintSettingsFragment");
            fragment.setActivePrinter(printer);
            popFragment();
        } else {
            // Driver selection goes onto the back stack, and the printer is passed to the returned
            // instance right afterwards.
            DriverSelectionFragment fragment = (DriverSelectionFragment) showFragment(DriverSelectionFragment.TAG, true);
            fragment.setSelectedPrinter(printer);
        }
    }

    @Override
    public void onPrinterAdded(WifiPrinter printer) {
        // An added printer has no driver yet, so it always goes to driver selection.
        DriverSelectionFragment fragment = (DriverSelectionFragment) showFragment(DriverSelectionFragment.TAG, true);
        fragment.setSelectedPrinter(printer);
    }

    @Override
    public void onAddPrinter() {
        showFragment(AddWifiPrinterFragment.TAG, true);
    }

    @Override
    public void onPrinterSelectClicked() {
        showFragment("PrinterSelectionFragment", true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_print_dialog);

        titleBar = findViewById(R.id.ll_dialog_title);
        titleText = findViewById(R.id.tv_activity_print_dialog_title);

        readFileInfo();
        initDriverManager();
        createFragments();

        // On recreation the fragment manager restores its fragments and back stack, so the
        // settings fragment is shown here only on first creation.
        if (savedInstanceState == null) {
            showFragment("PrintSettingsFragment", false);
        }
    }

    @Override
    public void onNetworkPrinterSelected(AbstractPrinter printer) {
        // Pops only the top entry, and only if the settings fragment exists.
        PrintSettingsFragment fragment = (PrintSettingsFragment) getSupportFragmentManager().findFragmentByTag("PrintSettingsFragment");
        if (fragment != null) {
            fragment.setActivePrinter(printer);
            getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void onDriverSelected(WifiPrinter printer) {
        // The printer with its chosen driver becomes the active printer, and the whole stack is
        // popped back to settings.
        PrintSettingsFragment fragment = (PrintSettingsFragment) getSupportFragmentManager().findFragmentByTag("PrintSettingsFragment");
        fragment.setActivePrinter(printer);
        popFragment();
    }

    @Override
    public void onWifiPrinterChangeDriver(WifiPrinter printer) {
        DriverSelectionFragment fragment = (DriverSelectionFragment) showFragment(DriverSelectionFragment.TAG, true);
        fragment.setSelectedPrinter(printer);
    }

    @Override
    public void applyManagedConfiguration() {
    }

    public void setTitleText(String title) {
        titleText.setText(title);
    }

    public void setTitleBarVisible(boolean visible) {
        // GONE also removes the bar's space from the layout.
        int v = visible ? View.VISIBLE : View.GONE;
        titleBar.setVisibility(v);
    }
}
