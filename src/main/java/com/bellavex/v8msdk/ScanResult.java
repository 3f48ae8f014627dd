/*
 * Pairs a scan with its associated contact.
 */
package com.bellavex.v8msdk;

public class ScanResult {
    public Scan                 scan;
    public Contact              contact;
}
