/*
 * Stand-in for the ad server that MzConfig.DOMAIN names, which can't be had here. A small HTTP
 * server on a free loopback port that answers GET and POST on /init_info.mezzo and
 * /pkg_ag_list.mezzo with the JSON in init_info.json and pkg_ag_list.json of its data folder, read
 * anew at each request so that a run can change them, and prints each request with its query.
 */
package com.ellevio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdServerStub {
    private final HttpServer server;
    private final Path dataDir;
    /**
     * "METHOD path?query" of each request, in arrival order.
     */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public AdServerStub(Path dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/init_info.mezzo", exchange -> answer(exchange, "init_info.json"));
        server.createContext("/pkg_ag_list.mezzo", exchange -> answer(exchange, "pkg_ag_list.json"));
        server.start();
    }

    /**
     * "http://127.0.0.1:port", what MzConfig.DOMAIN is pointed at.
     */
    public String url() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange, String file) throws IOException {
        String line = exchange.getRequestMethod() + " " + exchange.getRequestURI();
        requests.add(line);
        System.out.println("[ad server] " + line);
        exchange.getRequestBody().readAllBytes();

        byte[] body;
        int code;
        Path path = dataDir.resolve(file);
        if (("GET".equals(exchange.getRequestMethod()) || "POST".equals(exchange.getRequestMethod())) && Files.isRegularFile(path)) {
            body = Files.readAllBytes(path);
            code = 200;
        } else {
            body = new byte[0];
            code = "GET".equals(exchange.getRequestMethod()) || "POST".equals(exchange.getRequestMethod()) ? 404 : 405;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }
}
