package com.vellevio.workplace.core.settings.reset;

/**
 * Carries no data; only its type matters. ResetIntentService creates it only when a restart was
 * requested.
 */
public class ResetDoneEvent {
    // event to inform the ResetActivity that the reset is done.
}
