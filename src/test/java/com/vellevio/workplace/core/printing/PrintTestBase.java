package com.vellevio.workplace.core.printing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.view.ActionMode;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.browsing.BrowsingScreen;
import com.vellevio.workplace.core.browsing.TransferTestBase;
import com.vellevio.workplace.core.printing.database.LastUsedPrinterTableRepository;
import com.vellevio.workplace.core.printing.database.PrinterAliasRepository;
import com.vellevio.workplace.core.printing.database.PrinterDriverRepository;
import com.vellevio.workplace.core.printing.database.PrinterSQLiteHelper;
import com.vellevio.workplace.core.printing.database.WifiPrinterRepository;
import com.vellevio.workplace.core.printing.service.prinerrequest.PrinterRequestService;
import com.vellevio.workplace.core.printing.ui.PrintDialogActivity;

import org.junit.Before;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.Supplier;

/** Printing from the browsing screen: the bound PrinterRequestService answers on its worker threads. */
public abstract class PrintTestBase extends TransferTestBase {

    @Before
    public void bindPrinterService() {
        resetPrinterDatabase();
        bind(PrinterRequestService.class);
        // Robolectric also records each binding as a started service; this one swallows them.
        deliver(PrinterRequestService.class);
    }

    /** The printer database and its repositories are singletons that keep the first test's context. */
    static void resetPrinterDatabase() {
        for (Class<?> type : new Class<?>[]{PrinterSQLiteHelper.class, PrinterDriverRepository.class, PrinterAliasRepository.class,
                WifiPrinterRepository.class, LastUsedPrinterTableRepository.class}) {
            ReflectionHelpers.setStaticField(type, "instance", null);
        }
    }

    /** Chooses "print" for the named entry of the browsing screen, closes the contextual bar and opens the print screen. */
    protected PrintDialogActivity print(Activity browsing, String name) throws Exception {
        BrowsingScreen.longPress(browsing, name);
        ActionMode selection = ReflectionHelpers.getField(browsing, "actionMode");
        assertTrue("Print is shown", selection.getMenu().findItem(R.id.action_print).isVisible());
        BrowsingScreen.contextAction(browsing, R.id.action_print);
        selection.finish();
        PrintDialogActivity print = (PrintDialogActivity) launch(shadowOf(browsing).getNextStartedActivity());
        ShadowLooper.idleMainLooper();
        return print;
    }

    /** Opens the printer selection (Wi-Fi tab if asked) and taps the printer row with that name. */
    protected void choose(PrintDialogActivity print, boolean wifi, String name) throws Exception {
        print.findViewById(R.id.rl_prt_dlg_main_printer_select_container).performClick();
        ShadowLooper.idleMainLooper();
        if (wifi) {
            print.findViewById(R.id.rl_dlg_printer_selection_tab_wifi_printer).performClick();
        }
        View row = await(() -> row(print, name));
        View network = row.findViewById(R.id.ll_prt_list_row_network_printer_container);
        (network != null ? network : row.findViewById(R.id.ll_list_row_wifi_printer_container)).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The shown printer row that names the printer, or null; the list is laid out as on a screen. */
    protected static View row(Activity print, String name) {
        RecyclerView list = print.findViewById(R.id.lv_dlg_printer_selection);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            for (int id : new int[]{R.id.tv_prt_list_row_network_printer_name, R.id.tv_prt_list_row_network_printer_name_centered,
                    R.id.tv_prt_list_row_wifi_printer_name, R.id.tv_prt_list_row_wifi_printer_name_centered}) {
                TextView text = row.findViewById(id);
                if (text != null && text.getVisibility() == View.VISIBLE && name.equals(text.getText().toString())) {
                    return row;
                }
            }
        }
        return null;
    }

    protected static void select(Activity print, int spinner, String label) {
        Spinner view = print.findViewById(spinner);
        for (int i = 0; i < view.getCount(); i++) {
            if (view.getItemAtPosition(i).toString().equals(label)) {
                view.setSelection(i);
            }
        }
    }

    /** Lets worker threads and the main looper run until the value is there. */
    protected static <T> T await(Supplier<T> value) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        T result;
        while ((result = value.get()) == null) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return result;
    }

    /** The posted notification whose text is the given one, with its title. */
    protected Notification notification(String text) {
        for (Notification n : shadowOf((NotificationManager) context.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                return n;
            }
        }
        return null;
    }
}
