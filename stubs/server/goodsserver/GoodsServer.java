/*
 * Stand-in for the shop's goods server at Constants.domainName, which is not on this machine: a
 * small working replacement on the JDK's HTTP server, for tests and runs here. It knows the numbers
 * it is given at start, hands out session cookies on login and serves the web app's page to them.
 */
package goodsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class GoodsServer {
    private static final String PAGE = "<html><body><h1>Goods</h1>"
            + "<button onclick=\"aalam.logout()\">Log out</button></body></html>";

    private final Set<String> numbers;
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final HttpServer server;

    /** Listens on the loopback address; port 0 takes a free one. */
    public GoodsServer(int port, Collection<String> registeredNumbers) throws IOException {
        numbers = new HashSet<>(registeredNumbers);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/aalam/goods/login", this::login);
        server.createContext("/aalam/goods/h/", this::home);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void login(HttpExchange exchange) throws IOException {
        String number = null;
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String field : form.split("&")) {
            if (field.startsWith("mobile=")) {
                number = URLDecoder.decode(field.substring("mobile=".length()), "UTF-8");
            }
        }
        if (!"POST".equals(exchange.getRequestMethod()) || !numbers.contains(number)) {
            reply(exchange, 403, "text/plain", "The number " + number + " is not registered with us.");
            return;
        }
        String session = UUID.randomUUID().toString();
        sessions.add(session);
        exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
        reply(exchange, 200, "text/plain", "Welcome");
    }

    private void home(HttpExchange exchange) throws IOException {
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        for (String cookie : cookies == null ? new String[0] : cookies.split(";\\s*")) {
            if (cookie.startsWith("session=") && sessions.contains(cookie.substring("session=".length()))) {
                reply(exchange, 200, "text/html", PAGE);
                return;
            }
        }
        reply(exchange, 403, "text/plain", "Please log in.");
    }

    private static void reply(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Arguments: the port, then the registered numbers. */
    public static void main(String[] args) throws IOException {
        GoodsServer server = new GoodsServer(Integer.parseInt(args[0]),
                Arrays.asList(args).subList(1, args.length));
        System.out.println("Goods server on http://localhost:" + server.getPort() + "/aalam/goods/");
    }
}
