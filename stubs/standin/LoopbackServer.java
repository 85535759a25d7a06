package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the two servers the SDKs talk to, on one loopback port:
 * {@code /api} is the billing SDK's server (start config, pay), {@code /Spread/*.aspx} the analytics server.
 * The code keeps its host names; {@link #start()} points the JVM's HTTP proxy settings here.
 */
public final class LoopbackServer {
    /** What the billing server answers to a pay request: unpaid unless a test says paid. */
    public static volatile boolean paid;
    /** The billing server's config: payment types it shields, '#'-separated. */
    public static volatile String shieldPayments = "";
    /** What the analytics server got: path, then the posted form fields. */
    public static final List<Map<String, String>> received = new ArrayList<Map<String, String>>();

    private static HttpServer server;
    private static final Map<String, String> userIds = new HashMap<String, String>();

    public static synchronized void start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/api", LoopbackServer::billing);
            server.createContext("/Spread/", LoopbackServer::analytics);
            server.start();
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    private static synchronized String userId(String device) {
        String id = userIds.get(device);
        if (id == null) {
            userIds.put(device, id = String.valueOf(1000 + userIds.size()));
        }
        return id;
    }

    /** Request: type, then its fields; answer: type, status, then the init config. */
    private static void billing(HttpExchange exchange) throws IOException {
        DataInputStream in = new DataInputStream(exchange.getRequestBody());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        String type = in.readUTF();
        out.writeUTF(type);
        if ("init".equals(type)) {
            String device = in.readUTF();
            out.writeByte(1);
            out.writeUTF(userId(device));
            out.writeByte(1);       // default SIM type
            out.writeByte(1);       // show the pay result
            out.writeByte(1);       // show the game center
            out.writeUTF(shieldPayments);
        } else {
            out.writeByte(paid ? 1 : 0);
        }
        answer(exchange, bytes.toByteArray());
    }

    private static void analytics(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = new HashMap<String, String>();
        form.put("path", path);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        String reply = "Result=1";
        if (path.endsWith("UserFirstOpen.aspx")) {
            reply += "&UserId=" + userId(form.get("DeviceId"));
        }
        synchronized (received) {
            received.add(form);
        }
        answer(exchange, reply.getBytes(StandardCharsets.UTF_8));
    }

    private static void answer(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
