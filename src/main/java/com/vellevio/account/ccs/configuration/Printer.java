package com.vellevio.account.ccs.configuration;

/**
 * One printer of the account's "Printers" section: its id (the map key), its name (the map value)
 * and a description. Two printers are equal when their ids are equal, so a printer made from an id
 * alone finds the account's printer in a list.
 */
public class Printer {

    private String id;
    private String name;
    private String description;

    public Printer(String id, String name, String description) {
        this.id = id;
        this.name = name;
        this.description = description;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Printer)) return false;
        Printer other = (Printer) o;
        return id == null ? other.id == null : id.equals(other.id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
