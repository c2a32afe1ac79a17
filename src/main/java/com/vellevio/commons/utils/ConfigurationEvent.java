/*
 * Holds an event name and a string value, both set once in the constructor with no setters. The
 * constants are predefined event names meant for the name field.
 */
package com.vellevio.commons.utils;

public class ConfigurationEvent {

    public final static String EVENT_UPDATE = "eventUpdate";
    public final static String EVENT_FINISH = "eventFinish";
    public final static String EVENT_FORCE_FINISH = "eventForceFinish";
    public final static String EVENT_PUSH_SERVICE_NOT_READY = "eventPushServiceNotReady";

    private String value;
    private String name;

    public ConfigurationEvent(String name, String value)
    {
        this.name = name;
        this.value = value;
    }


    public String getValue()
    {
        return this.value;
    }


    public String getName()
    {
        return this.name;
    }


}
