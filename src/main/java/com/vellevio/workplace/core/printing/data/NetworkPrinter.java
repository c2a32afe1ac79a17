/*
 * A printer reached through a named queue, parcelable as three strings. When built without an
 * address, the constructor derives both name and address from a network-path style name. The
 * parcel constructor restores the stored values without repeating that split, and the inherited
 * type is not written to the parcel.
 */
package com.vellevio.workplace.core.printing.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Object to hold the network printer details
 *
 * @see AbstractPrinter
 */
public class NetworkPrinter extends AbstractPrinter implements Parcelable {

    private String queueName;

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    public String getQueueName() {
        return queueName;
    }

    public NetworkPrinter(String queue, String name, String address) {
        this.setQueueName(queue);
        this.setName(name);
        this.setAddress(address);

        // The split runs only when no address was given; a given address leaves the name as
        // passed.
        if (address == null) {
            this.splitNameFromPath();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.getQueueName());
        dest.writeString(this.getName());
        dest.writeString(this.getAddress());

    }

    public static final Creator<NetworkPrinter> CREATOR = new Creator<NetworkPrinter>() {
        @Override
        public NetworkPrinter createFromParcel(Parcel in) {
            return new NetworkPrinter(in);
        }

        @Override
        public NetworkPrinter[] newArray(int size) {
            return new NetworkPrinter[size];
        }
    };

    private NetworkPrinter(Parcel in) {
        this.setQueueName(in.readString());
        this.setName(in.readString());
        this.setAddress(in.readString());
    }

    /**
     * For a name such as \\srv\lab, the text after the last backslash (lab) becomes the name, and
     * the text before it with every backslash removed (srv) becomes the address. A name without a
     * backslash stays unchanged with a null address, and any exception, such as from a null name,
     * is ignored.
     */
    private void splitNameFromPath() {
        try {
            if (getName().lastIndexOf("\\") > -1) {
                //the name may be in network path syntax \\name\remote-name
                String remoteName = getName().substring(getName().lastIndexOf("\\") + 1);
                String name = getName().substring(0, getName().lastIndexOf("\\")).replace("\\", "");
                //set name and address
                this.setName(remoteName);
                this.setAddress(name);
            }
        } catch (Exception e) {
        }
    }
}
