// Stand-in for the station's stream server (BuildConfig.STREAMING_URL), which cannot be had here.
// Serves the file it is given at /hifi.mp3 over HTTPS, looped without end and with no length, as a
// radio stream does. Run in its own JVM:
//   java stubs/StreamServer.java PORT KEYSTORE.p12 PASSWORD FILE
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StreamServer {
    public static void main(String[] args) throws Exception {
        char[] password = args[2].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(args[1]))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        byte[] content = Files.readAllBytes(Paths.get(args[3]));

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/hifi.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Length 0 means chunked: the stream has no end.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                while (true) {
                    out.write(content);
                }
            } catch (IOException listenerGone) {
                exchange.close();
            }
        });
        // Each listener holds a thread for as long as it listens; the default executor has one.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("streaming " + args[3] + " at https://127.0.0.1:" + args[0] + "/hifi.mp3");
    }
}
