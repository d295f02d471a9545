// Stand-in for the Zebra printer SDK: only what the app calls.
package com.zebra.sdk.printer;

public class ZebraPrinterLanguageUnknownException extends Exception {
    private static final long serialVersionUID = 1L;

    public ZebraPrinterLanguageUnknownException(String message) {
        super(message);
    }
}
