// Stand-in for the game platform's subscription server at MIDxlet-User-URL, which is not rebuilt.
// It answers every request with status 200 and a writeUTF string that is not "00": unpaid.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;

public class SubscriptionServer implements HttpHandler {

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new SubscriptionServer());
    }

    public static HttpServer start(int port, HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    protected String answer() {
        return "01";
    }

    public void handle(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        new DataOutputStream(body).writeUTF(answer());
        exchange.sendResponseHeaders(200, body.size());
        exchange.getResponseBody().write(body.toByteArray());
        exchange.close();
    }
}
