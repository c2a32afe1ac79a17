package com.vellevio.account.ccs.configuration;

import android.annotation.SuppressLint;

import com.vellevio.android.httplibrary.annotation.JacksonDataModel;
import com.vellevio.android.httplibrary.json.JsonUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * Root of a parsed CCS configuration. Unknown JSON keys are ignored, so extra server fields do not
 * break parsing. Sections missing from the JSON stay null, except printers.
 */
@JacksonDataModel
@JsonIgnoreProperties(ignoreUnknown = true)
public class Configuration {
    @JsonProperty("Folders")
    private FolderType[] folders;

    @JsonProperty("Printers")
    private Printers printers = new Printers(0, null);

    @JsonProperty("Schema")
    private ConfigurationSchema schema;

    @JsonProperty("Server")
    private ServerInformation serverInformation;

    @JsonProperty("Shell")
    private ShellObject[] shell;

    @JsonProperty("System")
    private SystemConfiguration systemConfiguration;

    @JsonProperty("User")
    private User user;

    @JsonProperty("GUI")
    private UserRights userRights;

    @JsonProperty("Workplace")
    private WorkplaceInformation workplaceInformation;

    @JsonProperty("Drivers")
    private DriversHash driversHash;

    /**
     * Expiry time in epoch seconds. The value -1 makes isValid() false until updateValidTo() has
     * run.
     */
    private long validTo = -1;

    /**
     * Use this when a new CCS config was parsed. So the valid timestamp will
     * be updated automatically and can be used to check if a config need to be
     * refreshed by checking {@link #isValid()}
     */
    public static Configuration createConfigurationFromJSON(final String str)
            throws IOException {
        // Encodes with the platform default charset before parsing.
        return createConfigurationFromJSON(str.getBytes());
    }

    /**
     * Use this when a new CCS config was parsed. So the valid timestamp will
     * be updated automatically and can be used to check if a config need to be
     * refreshed by checking {@link #isValid()}
     */
    public static Configuration createConfigurationFromJSON(
            final InputStream inputStream)
            throws IOException {
        // Reads the whole stream into memory. The stream is left open for the caller to close.
        return createConfigurationFromJSON(IOUtils.toByteArray(inputStream));
    }

    /**
     * Use this when a new CCS config was parsed. So the valid timestamp will
     * be updated automatically and can be used to check if a config need to be
     * refreshed by checking {@link #isValid()}
     */
    public static Configuration createConfigurationFromJSON(final byte[] bytes)
            throws IOException {
        final Configuration config = JsonUtils.getMapper().readValue(bytes,
                Configuration.class);
        // Needs the "System" section. If it is absent, systemConfiguration is null and this throws
        // NullPointerException.
        config.updateValidTo();
        return config;
    }

    /**
     * Rebuilt on every call. If two folders share an id, the later one wins.
     */
    @SuppressLint("UseSparseArrays")
    private Map<Integer, FolderType> getFoldersAsMap() {
        if (folders != null) {
            final Map<Integer, FolderType> foldersMap = new HashMap<>();
            for (FolderType folder : folders) {
                foldersMap.put(folder.getId(), folder);
            }
            return foldersMap;
        }

        return null;
    }

    /**
     * @return Drivers hash information
     */
    public DriversHash getDriversHash() {
        return driversHash;
    }

    /**
     * @param type which id to search for
     * @return {@link FolderType} object. Empty {@link FolderType}, if there is
     * no {@link FolderType} definition in the configuration.
     */
    public FolderType getFolderTypeObjectForType(int type) {
        final Map<Integer, FolderType> map = getFoldersAsMap();
        if (map != null && map.containsKey(type)) {
            return map.get(type);
        }

        // An unknown type gets a fresh FolderType with op = ALLOW_ALL, so every permission check
        // returns true.
        return new FolderType();
    }

    public FolderType[] getFolders() {
        return folders;
    }

    public Printers getPrinters() {
        return printers;
    }

    public ConfigurationSchema getSchema() {
        return schema;
    }

    public ServerInformation getServerInformation() {
        return serverInformation;
    }

    public ShellObject[] getShell() {
        return shell;
    }

    /**
     * Returns the first entry whose type equals the argument. Returns null if nothing matches or
     * there is no "Shell" section.
     */
    public ShellObject getShellObjectByType(String type) {
        if (shell != null) {
            for (ShellObject shellObject : shell) {
                if (shellObject.getType().equals(type)) {
                    return shellObject;
                }
            }
        }

        return null;
    }

    public SystemConfiguration getSystemConfiguration() {
        return systemConfiguration;
    }

    public User getUser() {
        return user;
    }

    public UserRights getUserRights() {
        return userRights;
    }

    public WorkplaceInformation getWorkplaceInformation() {
        return workplaceInformation;
    }

    /**
     * @return true if the config is still valid, depending on the
     * {@link SystemConfiguration#getValidity()} value.
     */
    public boolean isValid() {
        long nowSeconds = System.currentTimeMillis() / 1000;
        // The comparison is strict, so the config is already invalid at second validTo.
        return nowSeconds < validTo;
    }

    @JsonIgnore
    public void setFolders(FolderType[] folders) {
        this.folders = folders;
    }

    @JsonIgnore
    public void setPrinters(Printers printers) {
        this.printers = printers;
    }

    /**
     * Jackson fills "Printers" through this setter. Example: {"$Count":2,"P1":"x","FAX1":"y"}
     * gives count 2 and map {P1=x}. The count is the server's number, not the map size. Non-string
     * values throw ClassCastException.
     */
    @JsonProperty("Printers")
    public void setPrinters(Map<String, Object> printersMap) {
        final Map<String, String> printersNameList = new HashMap<>();
        int printerCount = 0;

        for (String printerName : printersMap.keySet()) {
            if (printerName.equals("$Count")) {
                // The value must arrive as an Integer. If "$Count" is missing, the count stays 0.
                printerCount = (Integer) printersMap.get(printerName);
            } else if (!printerName.startsWith(Printers.FAX_PREFIX)
                    && !printerName.startsWith(Printers.RESERVED_KEY_PREFIX)) {
                printersNameList.put(printerName,
                        (String) printersMap.get(printerName));
            }
        }

        this.printers = new Printers(printerCount, printersNameList);
    }

    @JsonIgnore
    public void setShell(ShellObject[] shell) {
        this.shell = shell;
    }

    public void updateValidTo() {
        // Example: now = 1000 s and VALIDITY = 3600 give validTo = 4600. A validity of 0 or less
        // expires the config at once.
        validTo = System.currentTimeMillis() / 1000 + systemConfiguration
                .getValidity();
    }
}
