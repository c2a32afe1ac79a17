/*
 * Shared data of a printer: a name, an address and an int type tag meant to be TYPE_NETWORK or
 * TYPE_WIFI. It has only plain accessors, and setType accepts any int.
 */
package com.vellevio.workplace.core.printing.data;

/**
 * Abstract object to hold the printer details
 *
 * @see NetworkPrinter
 * @see WifiPrinter
 */
public abstract class AbstractPrinter {
    public static final int TYPE_NETWORK = 1;
    public static final int TYPE_WIFI = 2;

    private String name;
    private String address;

    private int type;



    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
