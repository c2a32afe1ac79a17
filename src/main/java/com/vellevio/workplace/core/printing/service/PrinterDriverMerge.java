/*
 * Holds one manufacturer's driver entry as built by PrinterDriverManager: its name, the key used
 * for matching (the alias or the name itself), its models and the names grouped with it.
 */
package com.vellevio.workplace.core.printing.service;

import com.vellevio.android.httplibrary.request.printing.Model;

import java.util.ArrayList;
import java.util.List;

public class PrinterDriverMerge {

    private String manufacturerName;
    private String key;
    private List<Model> models = new ArrayList<>();
    private List<String> groupNames = new ArrayList<>();

    /**
     * The lists are stored by reference, so later changes to them show through the getters.
     */
    public PrinterDriverMerge(String manufacturerName,String key, List<Model> models,List<String>list) {
        this.manufacturerName=manufacturerName;
        this.key=key;
        this.models=models;
        this.groupNames=list;
    }


    public String getKey() {
        return key;
    }

    public List<String> getGroupNames() {
        return groupNames;
    }

    public String getManufacturerName() {
        return manufacturerName;
    }

    public List<Model> getModels() {
        return models;
    }
}
