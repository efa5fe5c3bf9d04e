/*
 * Stand-in for the tenant's orders API. GET /api/print-orders/pending answers the orders it was
 * given (one JSON object per file <id>.json in a folder, or add()) that have no status yet;
 * PUT /api/print-orders/{id} records the body it is told, one line "<id> <body>" in a file.
 * Run: java stubs/host/com/renlafen/buhoprinter/stubs/OrdersApiStub.java [port] [orders-dir] [record-file]
 */
package com.renlafen.buhoprinter.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

public class OrdersApiStub implements AutoCloseable {
    private static final String PREFIX = "/api/print-orders/";

    private final HttpServer server;
    private final File orders;
    private final File record;
    private final Map<String, String> given = new LinkedHashMap<>();
    private final Map<String, String> told = new LinkedHashMap<>();

    public OrdersApiStub(int port, File orders, File record) throws IOException {
        this.orders = orders;
        this.record = record;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PREFIX, this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Adds a pending order, as a file in the orders folder would. */
    public synchronized void add(long id, String json) {
        given.put(Long.toString(id), json);
    }

    /** The body last told for order [id], or null. */
    public synchronized String status(long id) {
        return told.get(Long.toString(id));
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String id = exchange.getRequestURI().getPath().substring(PREFIX.length());
        String method = exchange.getRequestMethod();
        if (method.equals("GET") && id.equals("pending")) {
            StringBuilder list = new StringBuilder("[");
            for (Map.Entry<String, String> order : pending().entrySet()) {
                if (told.containsKey(order.getKey())) continue;
                if (list.length() > 1) list.append(',');
                list.append(order.getValue());
            }
            answer(exchange, 200, list.append(']').toString());
        } else if (method.equals("PUT") && id.matches("\\d+")) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            told.put(id, body);
            try (FileWriter out = new FileWriter(record, StandardCharsets.UTF_8, true)) {
                out.write(id + " " + body + "\n");
            }
            System.out.println("orders-stub: order " + id + " -> " + body);
            answer(exchange, 200, "{}");
        } else {
            answer(exchange, 404, "{\"error\":\"not found\"}");
        }
    }

    private Map<String, String> pending() throws IOException {
        Map<String, String> all = new LinkedHashMap<>(given);
        File[] files = orders == null ? null : orders.listFiles((dir, name) -> name.matches("\\d+\\.json"));
        if (files != null) {
            for (File file : files) all.put(file.getName().replace(".json", ""), Files.readString(file.toPath()).trim());
        }
        return all;
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File orders = new File(args.length > 1 ? args[1] : "orders");
        File record = new File(args.length > 2 ? args[2] : "orders-record.txt");
        OrdersApiStub stub = new OrdersApiStub(port, orders, record);
        System.out.println("orders-stub: http://127.0.0.1:" + stub.port() + PREFIX + " (orders from " + orders
                + "/, statuses to " + record + ")");
        Thread.currentThread().join();
    }
}
