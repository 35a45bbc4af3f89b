// Stand-in for the licence server: an HTTPS server on localhost that refuses every request with
// 403. It never serves a payload, a signature or a key. Its certificate is made with keytool on
// first start; the JVM that calls it trusts it through javax.net.ssl.trustStore.
package stubs;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public final class LicenseServer {
    public static final String PASSWORD = "changeit";

    public static HttpsServer start(int port, Path keyStore) throws Exception {
        if (!Files.exists(keyStore)) {
            Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-keystore", keyStore.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD,
                    "-alias", "localhost", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                    "-validity", "365").inheritIO().start();
            if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(keyStore.toFile(), PASSWORD.toCharArray()), PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        Logger log = Logger.getLogger("LicenseServer");
        server.createContext("/", exchange -> {
            log.info(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " -> 403");
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    // Arguments: the port (0 picks a free one) and the key store's path.
    public static void main(String[] args) throws Exception {
        HttpsServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Licence server stand-in on https://localhost:" + server.getAddress().getPort());
    }
}
