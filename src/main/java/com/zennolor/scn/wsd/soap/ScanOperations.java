/*
 * Lists the scanner element kinds whose constant names are sent as requested element names.
 */
package com.zennolor.scn.wsd.soap;

public class ScanOperations {

    public enum RequestKind {
        DefaultScanTicket,
        ScannerStatus,
        ScannerDescription,
        ScannerConfiguration,
    }

}
