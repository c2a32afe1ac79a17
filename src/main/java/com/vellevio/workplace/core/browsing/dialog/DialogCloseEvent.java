package com.vellevio.workplace.core.browsing.dialog;

/**
 * Event only to close the Dialog
 */
public class DialogCloseEvent {

}
