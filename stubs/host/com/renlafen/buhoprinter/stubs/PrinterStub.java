/*
 * Stand-in for a network thermal printer: a TCP listener that appends the ESC/POS bytes of each
 * connection to a file, as a printer on port 9100 would take them.
 * Run: java stubs/host/com/renlafen/buhoprinter/stubs/PrinterStub.java [port] [file]
 */
package com.renlafen.buhoprinter.stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class PrinterStub implements AutoCloseable {
    private final ServerSocket server;
    private final File out;

    public PrinterStub(int port, File out) throws IOException {
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.out = out;
        Thread thread = new Thread(this::serve, "printer-stub");
        thread.setDaemon(true);
        thread.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept(); InputStream in = socket.getInputStream()) {
                // This reads until the client closes its side of the connection, so nothing
                // reaches the file while a connection stays open. A printer prints bytes as they
                // arrive; this stub also carries out no ESC/POS command and answers nothing.
                byte[] bytes = in.readAllBytes();
                synchronized (this) {
                    try (FileOutputStream file = new FileOutputStream(out, true)) {
                        file.write(bytes);
                    }
                }
                System.out.println("printer-stub: " + bytes.length + " bytes -> " + out);
            } catch (IOException e) {
                if (!server.isClosed()) System.err.println("printer-stub: " + e.getMessage());
            }
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9100;
        File file = new File(args.length > 1 ? args[1] : "printer-stub.bin");
        PrinterStub stub = new PrinterStub(port, file);
        System.out.println("printer-stub: listening on 127.0.0.1:" + stub.port() + ", writing to " + file);
        Thread.currentThread().join();
    }
}
