/*
 * Stand-in for the device export service (vystup-json.php), which can't be had here. A small HTTPS
 * server on localhost that answers from stubs/devices.txt, with the self-signed certificate
 * stubs/localhost.p12 (password "stubpass", for localhost and 127.0.0.1). Tests and the start
 * command run it in-process and point the app at it by entering "localhost:PORT" as the domain.
 */
package cz.quabevel.stubs;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ExportServer {

    private static final char[] PASSWORD = "stubpass".toCharArray();

    private final Map<String, String[]> devices = new HashMap<>();
    private final HttpsServer server;

    /**
     * Starts serving on the given port of localhost; 0 takes a free one.
     */
    public ExportServer(int port) throws Exception {
        for (String line : Files.readAllLines(Paths.get("stubs/devices.txt"))) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                String[] fields = line.split("\\|", -1);
                devices.put(fields[0], fields);
            }
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/localhost.p12")) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/vystup-json.php", exchange -> {
            byte[] body = reply(exchange.getRequestURI().getRawQuery()).toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The device's latest reading; teplota and vlhkost are null for an unknown ID, a wrong key or
     * a device that has sent no reading yet. The app sends ID and key unescaped.
     */
    private JsonObject reply(String query) {
        Map<String, String> params = new HashMap<>();
        for (String pair : String.valueOf(query).split("&")) {
            String[] parts = pair.split("=", 2);
            params.put(parts[0], parts.length > 1 ? parts[1] : "");
        }
        JsonObject json = new JsonObject();
        String[] device = devices.get(params.get("id"));
        boolean known = device != null && device[1].equals(params.get("export_key"));
        json.addProperty("teplota", known && !device[5].isEmpty() ? Double.valueOf(device[5]) : null);
        json.addProperty("vlhkost", known && !device[6].isEmpty() ? Double.valueOf(device[6]) : null);
        if (known) {
            json.addProperty("cas", device[7].isEmpty() ? null : device[7]);
            json.addProperty("umisteni", device[3]);
            json.addProperty("nadpis", device[2]);
            json.addProperty("domena", device[4]);
        }
        return json;
    }

}
