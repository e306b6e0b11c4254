/*
 * Stand-in for the app's update server, which can't be had here: a small working one in plain JDK,
 * on loopback. It holds packages as <folder>/<app id>/<version>.zip. For
 * /$/aplicaciones/toma-aplicacion.php?ap=<app id> it answers {"vs": highest version, "rp": its path},
 * or {} when it holds none for that app, and it serves the packages themselves; GET and POST alike.
 * Start: java stubs/updateserver/UpdateServer.java <port> <folder>
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class UpdateServer {
    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Update server on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Port 0 takes a free port: server.getAddress().getPort() tells which. */
    public static HttpServer start(int port, final File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                answer(exchange, folder.getCanonicalFile());
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    static void answer(HttpExchange exchange, File folder) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        if (path.endsWith("/toma-aplicacion.php")) {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            body = latest(folder, parameter(exchange.getRequestURI().getRawQuery(), "ap")).getBytes(StandardCharsets.UTF_8);
        } else {
            File file = new File(folder, path).getCanonicalFile();
            if (file.isFile() && file.getPath().startsWith(folder.getPath() + File.separator)) {
                exchange.getResponseHeaders().set("Content-Type", "application/zip");
                body = Files.readAllBytes(file.toPath());
            }
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The highest <version>.zip held for the app, as the app's update check reads it. */
    static String latest(File folder, String app) {
        File[] packages = app.isEmpty() ? null : new File(folder, app).listFiles();
        int highest = -1;
        for (File p : packages == null ? new File[0] : packages) {
            String name = p.getName();
            if (!name.matches("\\d+\\.zip")) continue;
            highest = Math.max(highest, Integer.parseInt(name.substring(0, name.length() - 4)));
        }
        if (highest < 0) return "{}";
        return "{\"vs\":" + highest + ",\"rp\":\"/" + app + "/" + highest + ".zip\"}";
    }

    static String parameter(String query, String name) {
        if (query == null) return "";
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }
}
