// Stand-in for the app's two outside servers: OpenWeatherMap (current weather and the 5 day /
// 3 hour forecast) and the theme's config server. JDK only; not the real services.
//
//   java stubs/WeatherServer.java PORT DIR
//
// DIR holds one folder a place, each with `location` ("lat lon"), `weather.json` and
// `forecast.json`, and `config.json` for the config server. GET /weather?lat=..&lon=.. and
// /forecast?lat=..&lon=.. answer with the files of the place nearest to lat/lon; /config.xml
// with config.json; anything else is 404. Files are read at each request.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class WeatherServer {
    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    // Serves DIR on 127.0.0.1:port (0: a free port).
    public static HttpServer start(int port, File dir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                answer(exchange, dir);
            }
        });
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, File dir) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(parts[0], parts.length > 1 ? parts[1] : "");
        }
        File file = null;
        if (path.equals("/config.xml")) {
            file = new File(dir, "config.json");
        } else if ((path.equals("/weather") || path.equals("/forecast")) && query.containsKey("lat") && query.containsKey("lon")) {
            File place = nearestPlace(dir, Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon")));
            file = place == null ? null : new File(place, path.substring(1) + ".json");
        }
        if (file == null || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // The place folder whose location is the shortest way round the globe from lat/lon.
    private static File nearestPlace(File dir, double lat, double lon) throws IOException {
        File nearest = null;
        double shortest = Double.MAX_VALUE;
        File[] places = dir.listFiles();
        for (File place : places == null ? new File[0] : places) {
            File location = new File(place, "location");
            if (!location.isFile()) {
                continue;
            }
            String[] latLon = new String(Files.readAllBytes(location.toPath())).trim().split("\\s+");
            double placeLat = Math.toRadians(Double.parseDouble(latLon[0]));
            double placeLon = Math.toRadians(Double.parseDouble(latLon[1]));
            double cos = Math.sin(Math.toRadians(lat)) * Math.sin(placeLat)
                    + Math.cos(Math.toRadians(lat)) * Math.cos(placeLat) * Math.cos(Math.toRadians(lon) - placeLon);
            double angle = Math.acos(Math.max(-1, Math.min(1, cos)));
            if (angle < shortest) {
                shortest = angle;
                nearest = place;
            }
        }
        return nearest;
    }
}
