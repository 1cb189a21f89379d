// Stand-in for the weather services that Downloads asks, which can't be reached from here: an HTTP
// server on 127.0.0.1 answering each request from the files of one folder, whatever the place.
package com.obmevia.eltiempo.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class WeatherServer {
    /** Each service's path, and the file that answers it. */
    private static final Map<String, String> FILES = Map.of(
            "/forecastrss", "yahoo.json",
            "/data/2.5/forecast", "forecast.json",
            "/images/meteogram", "map.png");

    private final HttpServer server;

    /** Starts on a free port; a request without lat or lon gets 400, a missing file 404. */
    public WeatherServer(File folder) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            List<String> params = Arrays.asList(query == null ? new String[0] : query.split("&"));
            File file = new File(folder, FILES.getOrDefault(exchange.getRequestURI().getPath(), ""));
            boolean place = params.stream().anyMatch(p -> p.startsWith("lat=")) && params.stream().anyMatch(p -> p.startsWith("lon="));
            int status = !place ? 400 : file.isFile() ? 200 : 404;
            byte[] body = status == 200 ? Files.readAllBytes(file.toPath()) : new byte[0];
            exchange.getResponseHeaders().set("Content-Type", file.getName().endsWith(".png") ? "image/png" : "application/json");
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    /** The base that the "eltiempo.server" setting takes. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
