// Stand-in for the dashboard: answers 200 to each POST and prints its body.
package host;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.function.Consumer;

public final class Dashboard {

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), System.out::println);
    }

    public static HttpServer start(int port, Consumer<String> bodies) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            bodies.accept(new String(exchange.getRequestBody().readAllBytes()));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        return server;
    }
}
