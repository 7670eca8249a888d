package stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the weather API, https://api.openweathermap.org/data/2.5/weather?lat=..&lon=..: answers
 * with the current weather of the place nearest to lat/lon in its data file, the file named by the
 * system property stubs.weather, else stubs/servers/weather.tsv (place, latitude, longitude,
 * temperature in °C, the API's icon code, description), read anew on every request. The answer
 * carries the place's name and coordinates, weather[0].icon and description, and main.temp in the
 * units asked for (metric, imperial, else kelvin). The key (appid) is not checked. No lat/lon: 400;
 * no places in the file: 404.
 */
public class WeatherServer implements HttpHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        int status;
        String body;
        if (!exchange.getRequestURI().getPath().equals("/data/2.5/weather")) {
            status = 404;
            body = "{\"cod\":\"404\",\"message\":\"Internal error\"}";
        } else if (!query.containsKey("lat") || !query.containsKey("lon")) {
            status = 400;
            body = "{\"cod\":\"400\",\"message\":\"Nothing to geocode\"}";
        } else {
            // A lat or lon that is not a number throws here, and one out of range still finds a
            // place; the API answers both with 400.
            double lat = Math.toRadians(Double.parseDouble(query.get("lat")));
            double lon = Math.toRadians(Double.parseDouble(query.get("lon")));
            String[] nearest = null;
            double nearestAngle = Double.MAX_VALUE;
            for (String line : Files.readAllLines(Paths.get(System.getProperty("stubs.weather", "stubs/servers/weather.tsv")))) {
                if (line.isBlank() || line.startsWith("#"))
                    continue;
                String[] f = line.split("\t");
                double pLat = Math.toRadians(Double.parseDouble(f[1]));
                double pLon = Math.toRadians(Double.parseDouble(f[2]));
                double angle = Math.acos(Math.min(1, Math.sin(lat) * Math.sin(pLat) + Math.cos(lat) * Math.cos(pLat) * Math.cos(lon - pLon)));
                if (angle < nearestAngle) {
                    nearestAngle = angle;
                    nearest = f;
                }
            }
            if (nearest == null) {
                status = 404;
                body = "{\"cod\":\"404\",\"message\":\"city not found\"}";
            } else {
                double celsius = Double.parseDouble(nearest[3]);
                String units = query.get("units");
                double temp = "metric".equals(units) ? celsius : "imperial".equals(units) ? celsius * 9 / 5 + 32 : celsius + 273.15;
                status = 200;
                body = String.format(Locale.US, "{\"coord\":{\"lon\":%s,\"lat\":%s},\"weather\":[{\"description\":\"%s\",\"icon\":\"%s\"}],"
                        + "\"main\":{\"temp\":%.2f},\"name\":\"%s\",\"cod\":200}", nearest[2], nearest[1], nearest[5], nearest[4], temp, nearest[0]);
            }
        }
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
        System.out.println("weather server: lat=" + query.get("lat") + " lon=" + query.get("lon") + " -> " + status + " " + body);
    }
}
