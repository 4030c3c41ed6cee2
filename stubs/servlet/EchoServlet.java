// Stand-in for the servlet that TrivantisSignedHttp talks to: it answers every request, on any path,
// with text/plain UTF-8 telling what it received. Run as `java stubs/servlet/EchoServlet.java PORT`.
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class EchoServlet {
    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]));
    }

    /** Starts the servlet on the loopback port given (0 for a free one) and returns it running. */
    public static HttpServer start(int port) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            StringBuilder reply = new StringBuilder(exchange.getRequestMethod() + " " + exchange.getRequestURI().toString() + "\n");
            byte[] body = exchange.getRequestBody().readAllBytes();
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null) {
                reply.append("Content-Type: " + type + "\n");
                if (type.startsWith("java-internal/")) {
                    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(body))) {
                        reply.append(String.valueOf(in.readObject()));
                    } catch (ClassNotFoundException e) {
                        reply.append(e);
                    }
                } else {
                    reply.append(new String(body, StandardCharsets.UTF_8));
                }
            }
            byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        return server;
    }
}
