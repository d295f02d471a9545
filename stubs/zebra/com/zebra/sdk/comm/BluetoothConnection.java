// Stand-in for the Zebra printer SDK: a Bluetooth printer that is always in reach and ready.
// Everything sent to it is appended to the file named by the system property "zebra.output"
// (default target/zebra-printer.txt).
package com.zebra.sdk.comm;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Unlike the SDK class, which opens a real Bluetooth link to the printer, open here only rejects a
 * blank address and sets a flag; read returns nothing but a fixed battery line, queued once by a
 * write containing ~HB, and otherwise an empty array.
 */
public class BluetoothConnection implements Connection {
    private static final byte[] BATTERY_REPLY = "BATTERY OK 8.2V\r\n".getBytes(StandardCharsets.US_ASCII);

    private final String mac;
    private volatile boolean open;
    private byte[] pendingReply;

    public BluetoothConnection(String mac) {
        this.mac = mac;
    }

    @Override
    public synchronized void open() throws ConnectionException {
        if (mac == null || mac.trim().isEmpty()) {
            throw new ConnectionException("No Bluetooth MAC address given");
        }
        open = true;
    }

    @Override
    public synchronized void close() throws ConnectionException {
        open = false;
        pendingReply = null;
    }

    @Override
    public boolean isConnected() {
        return open;
    }

    @Override
    public synchronized void write(byte[] data) throws ConnectionException {
        if (!open) {
            throw new ConnectionException("Connection is not open");
        }
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        byte[] head = ("WRITE " + mac + " " + data.length + " bytes\n").getBytes(StandardCharsets.UTF_8);
        record.write(head, 0, head.length);
        record.write(data, 0, data.length);
        record.write('\n');
        try {
            File out = new File(System.getProperty("zebra.output", "target/zebra-printer.txt"));
            File parent = out.getAbsoluteFile().getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            try (FileOutputStream stream = new FileOutputStream(out, true)) {
                stream.write(record.toByteArray());
            }
        } catch (IOException e) {
            throw new ConnectionException("Cannot write printer output: " + e.getMessage());
        }
        if (new String(data, StandardCharsets.ISO_8859_1).contains("~HB")) {
            pendingReply = BATTERY_REPLY.clone();
        }
    }

    @Override
    public synchronized byte[] read() throws ConnectionException {
        if (!open) {
            throw new ConnectionException("Connection is not open");
        }
        byte[] reply = pendingReply == null ? new byte[0] : pendingReply;
        pendingReply = null;
        return reply;
    }
}
