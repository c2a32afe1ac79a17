/*
 * Holds the outcome of looking up a printer: manufacturer, model and driver strings plus a match
 * level, all settable and carried through a Parcel.
 */
package com.vellevio.workplace.core.printing.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Object to hold the result of looking for a printer
 *
 * @see AbstractPrinter
 */
public class PrinterMatchResult implements Parcelable {
    /**
     * Levels run from MATCH_NONE through MATCH_PARTIAL to MATCH_EXACT; MATCH_UNKNOWN lies below
     * them all.
     */
    public static final int MATCH_UNKNOWN = -1;
    public static final int MATCH_NONE = 0;
    public static final int MATCH_PARTIAL = 1;
    public static final int MATCH_EXACT = 2;

    private String manufacturer;
    private String model;
    private String driver;
    /**
     * Starting at MATCH_UNKNOWN keeps a fresh result apart from one explicitly set to MATCH_NONE.
     */
    private int matchLevel = MATCH_UNKNOWN;

    public PrinterMatchResult() {
    }

    public int getMatchLevel() {
        return matchLevel;
    }

    public void setMatchLevel(int matchLevel) {
        this.matchLevel = matchLevel;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getDriver() {
        return driver;
    }

    public void setDriver(String driver) {
        this.driver = driver;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order is int, manufacturer, driver, model, which differs from the field order. The
        // parcel constructor must read in exactly this order.
        out.writeInt(matchLevel);
        out.writeString(manufacturer);
        out.writeString(driver);
        out.writeString(model);
    }

    /**
     * The Parcel framework looks up this static field to rebuild instances; it delegates to the
     * private parcel constructor.
     */
    public static final Parcelable.Creator<PrinterMatchResult> CREATOR
            = new Parcelable.Creator<PrinterMatchResult>() {
        @Override
        public PrinterMatchResult createFromParcel(Parcel in) {
            return new PrinterMatchResult(in);
        }

        @Override
        public PrinterMatchResult[] newArray(int size) {
            return new PrinterMatchResult[size];
        }
    };

    /**
     * The Parcel carries no field names, so reading the strings in another order would silently
     * swap values such as driver and model.
     */
    private PrinterMatchResult(Parcel in) {
        matchLevel = in.readInt();
        manufacturer = in.readString();
        driver = in.readString();
        model = in.readString();
    }
}
