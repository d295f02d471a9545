// Stand-in for the Zebra printer SDK: only what the app calls.
package com.zebra.sdk.comm;

public class ConnectionException extends Exception {
    private static final long serialVersionUID = 1L;

    public ConnectionException(String message) {
        super(message);
    }
}
