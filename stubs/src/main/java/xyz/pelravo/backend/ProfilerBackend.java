// Stand-in for the FuniProfiler backend: HTTPS on localhost with the register and ingest calls that the plugin makes.
package xyz.pelravo.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ProfilerBackend {
    public volatile String registrationKey;
    public final Map<String, String> tokens = new ConcurrentHashMap<>(); // id -> token
    public final List<String> uploads = new CopyOnWriteArrayList<>(); // the JSON as received
    public final HttpsServer server;

    public ProfilerBackend(int port, String registrationKey, Path keystore) throws Exception {
        this.registrationKey = registrationKey;
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(KeyStore.getInstance(keystore.toFile(), "changeit".toCharArray()), "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath(), bearer = "" + exchange.getRequestHeaders().getFirst("Authorization"), answer = "{}";
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), id = path.substring(path.lastIndexOf('/') + 1);
        int status = 200;
        if (path.equals("/api/register") && bearer.equals("Bearer " + registrationKey)) {
            tokens.put(id = UUID.randomUUID().toString(), UUID.randomUUID().toString());
            answer = "{\"id\":\"" + id + "\",\"token\":\"" + tokens.get(id) + "\"}";
        } else if (path.equals("/api/ingest/" + id) && tokens.containsKey(id) && bearer.equals("Bearer " + tokens.get(id))) {
            uploads.add(body);
            System.out.println(id + " " + body);
        } else status = 401;
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    public static void main(String[] args) throws Exception {
        new ProfilerBackend(Integer.parseInt(args[0]), args[1], Path.of(args[2]));
    }
}
