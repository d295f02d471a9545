// Stand-in for the Zebra printer SDK: only what the app calls.
package com.zebra.sdk.printer;

public class PrinterStatus {
    public boolean isReadyToPrint;
    public boolean isPaused;
    public boolean isHeadOpen;
    public boolean isPaperOut;
}
