package net.mivorio.dev546104.app954999;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A local HTTP server on loopback that stands in for the network in tests: it answers each path in
 * its pages with that page, as the test sets them, and any other path with 404.
 */
final class LocalServer {
    final Map<String, String> pages = new ConcurrentHashMap<String, String>();
    private final HttpServer server;

    /** Starts on the port, or on any free port for 0. */
    LocalServer(int port) throws Exception {
        server = HttpServer.create();
        // Another build on this machine may hold a fixed port for a while.
        for (int tries = 0; ; tries++) {
            try {
                server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
                break;
            } catch (BindException e) {
                if (tries == 120) {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String page = pages.get(exchange.getRequestURI().getPath());
                byte[] body = page != null ? page.getBytes("UTF-8") : new byte[0];
                exchange.sendResponseHeaders(page != null ? 200 : 404, page != null ? body.length : -1);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    /** The server's address, such as http://127.0.0.1:8089. */
    String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    void stop() {
        server.stop(0);
    }
}
