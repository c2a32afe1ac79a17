package com.vellevio.commons.utils;

//
// Event used to inform any listener that the TPMs have finished.
//
public class TPMFinishedEvent {
}
