// Stand-in for the Zebra printer SDK: hands out a printer that is always ready while its
// connection is open. What it receives is appended to the file named by the system property
// "zebra.output" (default target/zebra-printer.txt).
package com.zebra.sdk.printer;

import android.graphics.Bitmap;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.graphics.internal.ZebraImageAndroid;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

public class ZebraPrinterFactory {
    private ZebraPrinterFactory() {
    }

    /**
     * Unlike the SDK, which asks the printer for its control language and can throw
     * ZebraPrinterLanguageUnknownException, this never queries the printer and never throws that
     * exception; it only checks that the connection is open.
     */
    public static ZebraPrinter getInstance(Connection connection)
            throws ConnectionException, ZebraPrinterLanguageUnknownException {
        if (connection == null || !connection.isConnected()) {
            throw new ConnectionException("Connection is not open");
        }
        return new StandInPrinter(connection);
    }

    private static final class StandInPrinter implements ZebraPrinter {
        private final Connection connection;

        StandInPrinter(Connection connection) {
            this.connection = connection;
        }

        @Override
        public PrinterStatus getCurrentStatus() throws ConnectionException {
            // Status is not read from the printer as in the SDK: ready only mirrors whether the
            // connection is open, and paused, head-open and paper-out always stay false.
            PrinterStatus status = new PrinterStatus();
            status.isReadyToPrint = connection.isConnected();
            return status;
        }

        @Override
        public void storeImage(String name, ZebraImageAndroid image, int width, int height)
                throws ConnectionException {
            Bitmap bitmap = image == null ? null : image.getBitmap();
            String size = bitmap == null ? "null" : bitmap.getWidth() + "x" + bitmap.getHeight();
            append("IMAGE " + name + " " + width + "x" + height + " bitmap " + size + "\n");
        }

        @Override
        public void printStoredFormat(String formatName, Map<Integer, String> vars)
                throws ConnectionException {
            StringBuilder text = new StringBuilder("PRINT ").append(formatName).append('\n');
            if (vars != null) {
                Map<Integer, String> sorted = new TreeMap<>();
                for (Map.Entry<Integer, String> e : vars.entrySet()) {
                    if (e.getKey() != null) {
                        sorted.put(e.getKey(), e.getValue());
                    }
                }
                for (Map.Entry<Integer, String> e : sorted.entrySet()) {
                    text.append("  ").append(e.getKey()).append('=').append(e.getValue()).append('\n');
                }
            }
            append(text.toString());
        }

        private void append(String text) throws ConnectionException {
            if (!connection.isConnected()) {
                throw new ConnectionException("Connection is not open");
            }
            File out = new File(System.getProperty("zebra.output", "target/zebra-printer.txt"));
            File parent = out.getAbsoluteFile().getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            try (FileOutputStream stream = new FileOutputStream(out, true)) {
                stream.write(text.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new ConnectionException("Cannot write printer output: " + e.getMessage());
            }
        }
    }
}
