/*
 * Declares an empty response type with no fields or methods.
 */
package com.vellevio.workplace.core.printing.service;

public class NetworkPrintResponse {
}
