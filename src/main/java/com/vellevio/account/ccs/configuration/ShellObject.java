/*
 * Parses one shell entry, made of a Type string and a Mapping object whose string values are split
 * on colons into lists. Jackson sends the Mapping key through the private setter, which adds to
 * the map created at construction instead of replacing it. Configuration looks entries up by their
 * type.
 */
package com.vellevio.account.ccs.configuration;

import com.vellevio.android.httplibrary.annotation.JacksonDataModel;
import com.vellevio.android.httplibrary.util.GenericUtils;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@JacksonDataModel
@JsonIgnoreProperties(ignoreUnknown = true)
public class ShellObject {
    @JsonProperty("Type")
    private String type;

    private final String TAG = ShellObject.class.getSimpleName();
    private final String DIVIDER = ":";

    @JsonProperty("Mapping")
    private Map<String, List<String>> mapping = new HashMap<>();

    private long id;

    @JsonProperty("Mapping")
    private void setMapping(Map<String, Object> nameList) {
        // Each value is cast to String, so a number or nested object under Mapping throws
        // ClassCastException. A key seen again replaces its earlier list.
        for (String key : nameList.keySet()) {
            final String values = (String) nameList.get(key);
            mapping.put(key, GenericUtils.splitToList(values, DIVIDER));
        }
    }

    public Map<String, List<String>> getMapping() {
        return mapping;
    }

    public String getType() {
        return type;
    }

    public void setId(long id) {
        this.id = id;
    }
}
