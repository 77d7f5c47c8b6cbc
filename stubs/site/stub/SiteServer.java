package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the site behind base_url: serves the files of one folder on this machine, each at
 * its own path, for GET and POST alike; .json files go out as JSON, a path with no file gets 404.
 */
public class SiteServer {

    private final HttpServer server;

    public SiteServer(final File folder, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                File file = new File(folder, exchange.getRequestURI().getPath());
                boolean found = file.isFile();
                byte[] body = found ? Files.readAllBytes(file.toPath()) : "Not found".getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type",
                        found && file.getName().endsWith(".json") ? "application/json" : "text/plain");
                exchange.sendResponseHeaders(found ? 200 : 404, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }
}
