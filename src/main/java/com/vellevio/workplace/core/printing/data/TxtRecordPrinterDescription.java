/*
 * Holds a printer's attributes from a DNS TXT record as plain strings, including flags tested
 * against "T" and a comma-separated pdl value. setPdl keeps the raw string and also splits it into
 * pdlList. The Parcel carries the string and the list separately, so the list is restored as
 * written rather than derived again. The flag accessors interpret the stored strings on each call.
 */
package com.vellevio.workplace.core.printing.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Object to hold the information of the DNS TXT record of a printer
 */
public class TxtRecordPrinterDescription implements Parcelable {


    private String product;
    private String uuid;
    private String name;
    private String queue;
    private String duplexFlag;
    private String colorFlag;
    private String location;
    private String pdl;
    /**
     * Starts empty and is replaced only by setPdl with a non-empty value or by the parcel
     * constructor.
     */
    private List<String> pdlList = new ArrayList<>();
    private String copiesFlag;
    private String adminUrl;
    private String urf;
    private String priority;

    public TxtRecordPrinterDescription() {
    }

    public String getLocation() {
        return location;
    }

    public String getDuplexFlag() {
        return duplexFlag;
    }

    public String getColorFlag() {
        return colorFlag;
    }

    public String getQueue() {
        return queue;
    }

    public String getCopiesFlag() {
        return copiesFlag;
    }

    public String getPdl() {
        return pdl;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public String getPriority() {
        return priority;
    }

    public String getAdminUrl() {
        return adminUrl;
    }

    public String getUrf() {
        return urf;
    }

    /**
     * True only for the exact string "T"; "t", "F" or any other value gives false. equals is
     * called on the flag, so the flag must be set first or a NullPointerException is thrown;
     * isColor and isCopies follow the same rule.
     */
    public boolean isDuplex() {
        return (duplexFlag.equals("T") ? true : false);
    }

    public boolean isColor() {
        return (colorFlag.equals("T") ? true : false);
    }

    public boolean isCopies() {
        return (copiesFlag.equals("T") ? true : false);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes twelve strings and then the list, in an order unlike the field declarations; the
     * parcel constructor reads in exactly this order, so both must change together.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(name);
        out.writeString(location);
        out.writeString(queue);
        out.writeString(product);
        out.writeString(priority);
        out.writeString(uuid);
        out.writeString(adminUrl);
        out.writeString(urf);
        out.writeString(colorFlag);
        out.writeString(duplexFlag);
        out.writeString(copiesFlag);
        out.writeString(pdl);
        out.writeStringList(pdlList);
    }

    public static final Parcelable.Creator<TxtRecordPrinterDescription> CREATOR
            = new Parcelable.Creator<TxtRecordPrinterDescription>() {
        @Override
        public TxtRecordPrinterDescription createFromParcel(Parcel in) {
            return new TxtRecordPrinterDescription(in);
        }

        @Override
        public TxtRecordPrinterDescription[] newArray(int size) {
            return new TxtRecordPrinterDescription[size];
        }
    };

    private TxtRecordPrinterDescription(Parcel in) {
        this.name = in.readString();
        this.location = in.readString();
        this.queue = in.readString();
        this.product = in.readString();
        this.priority = in.readString();
        this.uuid = in.readString();
        this.adminUrl = in.readString();
        this.urf = in.readString();
        this.colorFlag = in.readString();
        this.duplexFlag = in.readString();
        this.copiesFlag = in.readString();
        this.pdl = in.readString();
        // Restores the list as it was written instead of splitting pdl again.
        this.pdlList = in.createStringArrayList();
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setDuplexFlag(String duplexFlag) {
        this.duplexFlag = duplexFlag;
    }

    public void setColorFlag(String colorFlag) {
        this.colorFlag = colorFlag;
    }

    public void setQueue(String queue) {
        this.queue = queue;
    }

    public void setCopiesFlag(String copiesFlag) {
        this.copiesFlag = copiesFlag;
    }

    /**
     * Null or empty input updates pdl but keeps the previous list. String.split keeps leading
     * empty pieces, drops trailing ones and does not trim: "a,b," gives [a, b], ",a" gives ["",
     * a], and "a, b" gives [a, " b"].
     */
    public void setPdl(String pdl) {
        this.pdl = pdl;
        if (pdl != null && !pdl.isEmpty()) {
            this.pdlList = new ArrayList<>(Arrays.asList(pdl.split(",")));
        }
    }

    /**
     * Returns the stored list itself, so changes made by the caller change this object.
     */
    public List<String> getPdlList() {
        return pdlList;
    }

    public void setProduct(String product) {

        this.product = product;
    }


    public void setUuid(String uuid) {

        this.uuid = uuid;
    }

    public String getProduct() {
        return product;
    }

    public String getUuid() {
        return uuid;
    }


    public void setAdminUrl(String adminUrl) {

        this.adminUrl = adminUrl;
    }


    public void setUrf(String urf) {

        this.urf = urf;
    }


}
