/*
 * A printer found through DNS-SD on the local network, with service, host, address and TXT record
 * details plus a selected flag. It is built empty and filled through setters, then passes through
 * a Parcel that writes its own fields in a fixed order. The inherited name, address and type and
 * the serviceId are not written, so they come back unset after parceling.
 */
package com.vellevio.workplace.core.printing.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.InetAddress;

/**
 * Object to hold the Wi-Fi printer details
 *
 * @see AbstractPrinter
 */

public class WifiPrinter extends AbstractPrinter implements Parcelable {
    /**
     * DNS-SD service type names in the local domain; the trailing dot makes each a fully qualified
     * name.
     */
    public static final String SERVICE_TYPE_PDL = "_pdl-datastream._tcp.local.";
    public static final String SERVICE_TYPE_IPP = "_ipp._tcp.local.";
    /**
     * 9100 is the port conventionally used by the pdl-datastream service.
     */
    public static final int DEFAULT_PORT = 9100;

    private int port;
    private String serviceName;
    private String hostName;
    private String location;
    private String model;
    private String manufacturer;
    private String deviceId;
    private String serviceHost;
    /**
     * Passes through the Parcel by Java serialization, since InetAddress is Serializable but not
     * Parcelable.
     */
    private InetAddress inetAddress;
    private TxtRecordPrinterDescription txtRecord;
    private String printerUri;
    private boolean selected = false;
    /**
     * Null until setServiceId is called, so the boxed type tells "no id" apart from any real id;
     * the field is never written to the parcel.
     */
    private Long serviceId = null;

    public void setInetAddress(InetAddress inetAddress) {
        this.inetAddress = inetAddress;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setServiceHost(String serviceHost) {
        this.serviceHost = serviceHost;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public Long getServiceId() {
        return serviceId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public InetAddress getInetAddress() {
        return inetAddress;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getModel() {
        return model;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public int getPort() {
        return port;
    }

    public String getLocation() {
        return location;
    }

    public String getPrinterUri() {
        return printerUri;
    }

    public TxtRecordPrinterDescription getTxtRecord() {
        return txtRecord;
    }

    public boolean isSelected() {
        return selected;
    }

    public WifiPrinter() {
    }

    /**
     * Reads in the same order that writeToParcel writes, so the two must change together. The TXT
     * record is read with its own class loader so that the Parcel can find its CREATOR, and
     * selected comes back true only for the int 1.
     */
    private WifiPrinter(Parcel in) {
        this.port = in.readInt();
        this.serviceName = in.readString();
        this.hostName = in.readString();
        this.location = in.readString();
        this.model = in.readString();
        this.manufacturer = in.readString();
        this.deviceId = in.readString();
        this.inetAddress = (InetAddress) in.readSerializable();
        this.txtRecord = in.readParcelable(TxtRecordPrinterDescription.class.getClassLoader());
        this.printerUri = in.readString();
        this.serviceHost = in.readString();
        this.selected = in.readInt() == 1 ? true : false;

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.port);
        dest.writeString(this.serviceName);
        dest.writeString(this.hostName);
        dest.writeString(this.location);
        dest.writeString(this.model);
        dest.writeString(this.manufacturer);
        dest.writeString(this.deviceId);
        dest.writeSerializable(this.inetAddress);
        // Passes the flags on, so the nested TXT record is written under the same write flags.
        dest.writeParcelable(this.txtRecord, flags);
        dest.writeString(this.printerUri);
        dest.writeString(this.serviceHost);
        // The flag is stored as 1 or 0, and the parcel constructor turns it back by comparing with
        // 1.
        dest.writeInt(this.selected ? 1 : 0);
    }

    public static final Parcelable.Creator<WifiPrinter> CREATOR
            = new Parcelable.Creator<WifiPrinter>() {
        @Override
        public WifiPrinter createFromParcel(Parcel in) {
            return new WifiPrinter(in);
        }

        @Override
        public WifiPrinter[] newArray(int size) {
            return new WifiPrinter[size];
        }
    };

    public void setTxtRecord(TxtRecordPrinterDescription txtRecord) {
        this.txtRecord = txtRecord;
    }

    public String getServiceHost() {
        return serviceHost;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getHostName() {
        return hostName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setPrinterUri(String printerUri) {
        this.printerUri = printerUri;
    }

    public void setServiceId(Long serviceId) {
        this.serviceId = serviceId;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

}
