/*
 * Keeps a local catalogue of printer drivers and matches discovered Wi-Fi printers against it. On
 * construction it loads the merged driver entries and the alias map from repositories, and the
 * last catalogue hash from shared preferences. checkForDriverUpdate compares that hash with the
 * one in the account configuration; if they differ it fetches the full catalogue, rebuilds merges
 * and aliases in memory, then replaces the stored copies. matchPrinter resolves the printer's
 * manufacturer through the aliases, finds the merge with that key, then looks for the model,
 * giving match level 0 (nothing), 1 (manufacturer) or 2 (model).
 */
package com.vellevio.workplace.core.printing.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.vellevio.account.ccs.CCSAccountManager;
import com.vellevio.android.httplibrary.request.printing.GetDriversResponse;
import com.vellevio.android.httplibrary.request.printing.Grouping;
import com.vellevio.android.httplibrary.request.printing.Manufacturer;
import com.vellevio.android.httplibrary.request.printing.Model;
import com.vellevio.android.utilslibrary.generic.GenericUtils;
import com.vellevio.workplace.core.printing.data.PrinterMatchResult;
import com.vellevio.workplace.core.printing.data.WifiPrinter;
import com.vellevio.workplace.core.printing.database.PrinterAliasRepository;
import com.vellevio.workplace.core.printing.database.PrinterDriverRepository;
import com.vellevio.workplace.core.printing.service.prinerrequest.PrinterRequestService;
import com.vellevio.workplace.core.printing.service.prinerrequest.PrinterRequestServiceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PrinterDriverManager {

    public static final String PREFERENCES_NAME = "preferencesPrint";
    private static final int PRINTER_REQUEST_ID = 26168;
    public static final String PREF_FULL_HASH_KEY = "fullHash";
    public static final String FULL_DRIVERS_TYPE = "full";
    private List<PrinterDriverMerge> merges = new ArrayList<>();
    /**
     * Maps each alias key to the manufacturer names grouped under it; resolveAlias searches it to
     * turn a reported manufacturer into a merge key.
     */
    private Map<String, List<String>> aliases = new HashMap<>();
    private Context context;
    /**
     * Checksum of the catalogue currently stored, or null if none has been saved; a null value
     * makes the update check download the catalogue.
     */
    private String fullHash;
    /**
     * Set only by storeResponse and null after construction, so findGroupOf and
     * resolveManufacturerGroup may only run once it has been assigned.
     */
    private GetDriversResponse driversResponse;
    public static final String TAG = GenericUtils.getClassSimpleName(PrinterDriverManager.class);

    public PrinterDriverManager(Context context) {
        this.context = context;
        initialize();
    }

    private void loadDrivers() {
        merges = PrinterDriverRepository.getInstance(context).getMergedDrivers();
    }

    private void loadFullHash() {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        fullHash = prefs.getString(PREF_FULL_HASH_KEY, null);
    }

    private void saveAliases() {
        for (Map.Entry<String, List<String>> entry : aliases.entrySet()) {
            PrinterAliasRepository.getInstance(context).insertAliases(entry.getKey(), (ArrayList<String>) entry.getValue());
        }
    }

    private void saveMerges() {
        for (PrinterDriverMerge merge : merges) {
            PrinterDriverRepository.getInstance(context).insertMerge(merge);
        }
    }

    private void clearStoredData() {
        PrinterDriverRepository.getInstance(context).clearAll();
        PrinterAliasRepository.getInstance(context).clearAll();
    }

    private void saveFullHash() {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_FULL_HASH_KEY, fullHash);
        editor.commit();
    }

    private void requestDrivers() {
        Log.d(TAG,"updatePrinterDrivers");
        PrinterRequestServiceManager printerRequestServiceManager = new PrinterRequestServiceManager(context, PRINTER_REQUEST_ID, new PrinterRequestService.PrinterRequestServiceCallback() {
            @Override
            public void onResult(Object object) {
                // Other result types are ignored. Stored rows are cleared first so entries missing
                // from the new catalogue do not linger, and the hash is written after merges and
                // aliases.
                if (object instanceof GetDriversResponse) {
                    clearStoredData();
                    storeResponse((GetDriversResponse) object);
                    saveMerges();
                    saveAliases();
                    saveFullHash();
                }
            }

            // A failure leaves the stored data and saved hash unchanged, so the next
            // checkForDriverUpdate asks again.
            @Override
            public void onError(Exception e) {
            }
        });
        printerRequestServiceManager.getPrinterDrivers(FULL_DRIVERS_TYPE);
    }

    /**
     * Uses the first merge whose key matches and sets level 1 at once; matchModel may then raise
     * it to 2. Example: a printer reporting "x-2", with a group "X" listing "X2", normalizes to
     * "x2" on both sides, resolves to "X" and matches a merge keyed "X".
     */
    private PrinterMatchResult matchPrinterDrivers(WifiPrinter printer) {
        boolean found = false;
        PrinterMatchResult result = new PrinterMatchResult();
        for (PrinterDriverMerge merge : merges) {
            if (normalizeName(merge.getKey()).equalsIgnoreCase(normalizeName(resolveAlias(printer.getManufacturer())))) {
                found = true;
                result.setMatchLevel(1);
                result.setManufacturer(merge.getManufacturerName());
                matchModel(merge.getModels(), printer, result);
                break;
            }
        }
        if (!found) {
            result.setMatchLevel(0);
        }
        return result;
    }

    private void initialize() {
        loadDrivers();
        loadAliases();
        loadFullHash();
    }

    private void loadAliases() {
        aliases = PrinterAliasRepository.getInstance(context).getAliasMap();
    }

    // Lower-cases the name and strips punctuation so names compare loosely.
    private String normalizeName(String name) {
        if (name == null) return name;
        String normalized = name.toLowerCase();
        // Spaces are kept, so "A.B. Model-1" becomes "ab model1".
        normalized = normalized.replaceAll("[!@#$%\\^&*()_\\+<>|,\\.`~?;:'\"\\[\\]\\{\\}=\\-]", "");
        return normalized;
    }

    private PrinterDriverMerge findMergeByName(String key) {
        for (PrinterDriverMerge merge : merges) {
            if (merge.getKey().equals(key)) return merge;
        }
        return null;
    }

    public void checkForDriverUpdate() {
        // Any difference from the server's hash, including having no stored hash, triggers a full
        // download.
        if (!CCSAccountManager.getInstance().getCcsAccount(context).getConfiguration().getDriversHash().getFullHash().equals(fullHash)) {
            requestDrivers();
        }
    }


    /**
     * Returns a copy of the manufacturer list of the first grouping that contains the name,
     * ignoring case, or a one-element list holding the name itself when none does.
     */
    private List<String> findGroupOf(String manufacturerName) {
        boolean foundGroup = false;
        List<String> groupNames = new ArrayList<>();
        for (Grouping grouping : this.driversResponse.getPrinterModel().getGroupings()) {
            for (String name : grouping.getManufacturers()) {
                if (name.equalsIgnoreCase(manufacturerName)) {
                    foundGroup = true;
                    groupNames = new ArrayList<>(grouping.getManufacturers());
                    break;
                }
            }
            if (foundGroup) {
                break;
            }
        }
        if (groupNames.isEmpty()) {
            groupNames.add(manufacturerName);
        }
        return groupNames;
    }

    /**
     * Rebuilds merges and aliases in memory and sets fullHash; writing them out is left to the
     * save calls in the request callback. driversResponse is assigned first because
     * resolveManufacturerGroup and findGroupOf read it.
     */
    private void storeResponse(GetDriversResponse driversResponse) {
        this.driversResponse = driversResponse;
        // The lists are cleared in place, so a list obtained earlier from getMerges sees the new
        // contents.
        merges.clear();
        aliases.clear();

        for (Manufacturer manufacturer : driversResponse.getPrinterModel().getManufacturers()) {
            String key = resolveManufacturerGroup(manufacturer.getManufacturer());
            for (Model model : manufacturer.getModels()) {
                // If only one of model and driver is present, the other takes its value, so
                // matchModel can compare both.
                if (model.getModel() == null || model.getModel().isEmpty())
                    model.setModel(model.getDriver());
                if (model.getDriver() == null || model.getDriver().isEmpty())
                    model.setDriver(model.getModel());
            }
            // Each manufacturer gets its own merge even when several share an alias key, and
            // matchPrinterDrivers takes the first one with a matching key.
            PrinterDriverMerge driverMerge = new PrinterDriverMerge(manufacturer.getManufacturer(), key, manufacturer.getModels(), findGroupOf(manufacturer.getManufacturer()));
            merges.add(driverMerge);
        }

        for (Grouping aliase : driversResponse.getPrinterModel().getGroupings()) {
            // If two groupings share an alias, the later one replaces the earlier in the map.
            aliases.put(aliase.getAlias(), aliase.getManufacturers());
        }
        // Set only in memory here; saveFullHash writes it to preferences.
        fullHash = driversResponse.getPrinterModel().getVersion().getChecksum();

    }


    /**
     * Unlike findGroupOf, the outer loop continues after a hit, so when a name appears in several
     * groupings the alias of the last one wins. A null or empty alias falls back to the
     * manufacturer name.
     */
    private String resolveManufacturerGroup(String manufacturer) {
        String group = "";
        for (Grouping grouping : this.driversResponse.getPrinterModel().getGroupings()) {
            for (String name : grouping.getManufacturers()) {
                if (name.equalsIgnoreCase(manufacturer)) {
                    group = grouping.getAlias();
                    break;
                }
            }
        }
        if (group == null || group.isEmpty()) {
            group = manufacturer;
        }
        return group;
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public List<PrinterDriverMerge> getMerges() {
        return merges;
    }

    public PrinterMatchResult matchPrinter(WifiPrinter printer) {
        return matchPrinterDrivers(printer);
    }

    /**
     * For each model, the model name is checked before the driver name, and the first model that
     * matches wins. If nothing matches, the result keeps its current level.
     */
    private PrinterMatchResult matchModel(List<Model> models, WifiPrinter printer, PrinterMatchResult result) {
        for (Model model : models) {
            // Names are compared after normalizing, so a printer reporting "MX-100" matches a
            // catalogue model "mx100".
            if (normalizeName(model.getModel()).equalsIgnoreCase(normalizeName(printer.getModel()))) {
                result.setMatchLevel(2);
                result.setDriver(model.getDriver());
                result.setModel(model.getModel());
                break;
            }
            if (normalizeName(model.getDriver()).equalsIgnoreCase(normalizeName(printer.getModel()))) {
                result.setMatchLevel(2);
                result.setDriver(model.getDriver());
                result.setModel(model.getModel());
                break;
            }
        }
        return result;
    }

    // Maps a name to the key of the alias group that contains it, or returns it unchanged.
    private String resolveAlias(String model) {
        // If several groups contain the name, the last one visited wins, and HashMap iteration
        // order is unspecified.
        String key = model;
        for (Map.Entry<String, List<String>> entry : aliases.entrySet()) {
            for (String name : entry.getValue()) {
                if (normalizeName(name).equalsIgnoreCase(normalizeName(model))) {
                    key = entry.getKey();
                    break;
                }
            }
        }
        return key;
    }
}
