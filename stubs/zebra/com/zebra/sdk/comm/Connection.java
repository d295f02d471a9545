// Stand-in for the Zebra printer SDK: only what the app calls.
package com.zebra.sdk.comm;

public interface Connection {
    void open() throws ConnectionException;

    void close() throws ConnectionException;

    boolean isConnected();

    void write(byte[] data) throws ConnectionException;

    byte[] read() throws ConnectionException;
}
