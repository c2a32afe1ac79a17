package com.vellevio.android.httplibrary.request.configuration;

/**
 * Declares no fields or methods; an instance carries nothing beyond its type.
 */
public class ConfigurationUpdateEvent
{
}
