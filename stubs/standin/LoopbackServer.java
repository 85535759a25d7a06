package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.syvinex.sdk.offlinegame.Syvinex;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the two servers the SDKs talk to, on loopback:
 * {@code /api} is the billing SDK's server (start config, pay) over HTTPS, {@code /Spread/*.aspx} the analytics
 * server over HTTP. The code keeps its host names; {@link #start()} points the JVM's proxy settings here: HTTPS goes
 * through a CONNECT tunnel to a TLS server whose certificate (for the billing host, made by keytool) the JVM trusts.
 */
public final class LoopbackServer {
    /** What the billing server answers to a pay request: unpaid unless a test says paid. */
    public static volatile boolean paid;
    /** The billing server's config: payment types it shields, '#'-separated. */
    public static volatile String shieldPayments = "";
    /** What the analytics server got: path, then the posted form fields. */
    public static final List<Map<String, String>> received = new ArrayList<Map<String, String>>();

    private static HttpServer server;
    private static HttpsServer tls;
    private static ServerSocket proxy;
    private static final Map<String, String> userIds = new HashMap<String, String>();

    public static synchronized void start() throws Exception {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/Spread/", LoopbackServer::analytics);
            server.start();
            SSLContext ssl = sslContext(new URL(Syvinex.URL_SERVER).getHost());
            tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            tls.setHttpsConfigurator(new HttpsConfigurator(ssl));
            tls.createContext("/api", LoopbackServer::billing);
            tls.start();
            HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
            proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            daemon(LoopbackServer::tunnels);
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
    }

    /** A key and certificate for the host, made by the JDK's keytool; the server shows them, the clients trust them. */
    private static SSLContext sslContext(String host) throws Exception {
        File store = File.createTempFile("standin", ".p12");
        store.delete();
        String password = "standin";
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore",
                store.getPath(), "-storepass", password, "-keyalg", "RSA", "-validity", "1", "-dname", "CN=" + host,
                "-ext", "SAN=dns:" + host).start().waitFor();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, password.toCharArray());
        }
        store.delete();
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keys, password.toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        trustManagers.init(keys);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        return ssl;
    }

    /** The HTTPS proxy: answers each CONNECT request and joins its connection to the TLS server. */
    private static void tunnels() {
        while (true) {
            try {
                Socket client = proxy.accept();
                Socket billing = new Socket(InetAddress.getLoopbackAddress(), tls.getAddress().getPort());
                InputStream in = client.getInputStream();
                for (int newlines = 0, b; newlines < 4 && (b = in.read()) >= 0; ) {
                    newlines = b == '\r' || b == '\n' ? newlines + 1 : 0;
                }
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
                daemon(() -> pipe(client, billing));
                daemon(() -> pipe(billing, client));
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException e) {
            // the other side closed
        }
        try {
            from.close();
            to.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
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
