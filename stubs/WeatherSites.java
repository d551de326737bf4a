/*
 * Stand-in for the six weather sites, which these machines can't reach: a small HTTP server that
 * answers each request with a file from a folder, and 404 where there is none. The app reaches it
 * as its HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so source.xml keeps the
 * sites' own addresses. The file for http://HOST/PATH?QUERY is FOLDER/HOST/PATH?QUERY, with
 * "index.html" for a PATH ending in "/" (before "?QUERY"). Pages are input: write them per test.
 * Run: java stubs/WeatherSites.java PORT FOLDER
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;

public class WeatherSites {

    public static HttpServer start(int port, File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> answer(exchange, folder));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, File folder) throws IOException {
        URI uri = exchange.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
        String name = uri.getRawPath().endsWith("/") ? uri.getRawPath() + "index.html" : uri.getRawPath();
        if (uri.getRawQuery() != null) {
            name += "?" + uri.getRawQuery();
        }
        File page = new File(new File(folder, host), name);
        byte[] body = page.isFile() ? Files.readAllBytes(page.toPath()) : new byte[0];
        exchange.sendResponseHeaders(page.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = start(Integer.parseInt(args[0]), new File(args[1])).getAddress().getPort();
        System.out.println("Weather sites stand-in on 127.0.0.1:" + port + ", pages from " + args[1]);
    }
}
