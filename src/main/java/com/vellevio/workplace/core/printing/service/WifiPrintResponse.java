/*
 * Declares an empty Wi-Fi print response type with no members.
 */
package com.vellevio.workplace.core.printing.service;

public class WifiPrintResponse {
}
