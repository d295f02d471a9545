// Stand-in for the Zebra printer SDK: only what the app calls.
package com.zebra.sdk.device;

public class ZebraIllegalArgumentException extends Exception {
    private static final long serialVersionUID = 1L;

    public ZebraIllegalArgumentException(String message) {
        super(message);
    }
}
