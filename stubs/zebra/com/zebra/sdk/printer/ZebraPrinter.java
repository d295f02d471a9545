// Stand-in for the Zebra printer SDK: only what the app calls.
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.device.ZebraIllegalArgumentException;
import com.zebra.sdk.graphics.internal.ZebraImageAndroid;

import java.util.Map;

/**
 * Declares only three calls, while the real SDK interface has many more.
 */
public interface ZebraPrinter {
    PrinterStatus getCurrentStatus() throws ConnectionException;

    void storeImage(String name, ZebraImageAndroid image, int width, int height)
            throws ConnectionException, ZebraIllegalArgumentException;

    void printStoredFormat(String formatName, Map<Integer, String> vars) throws ConnectionException;
}
