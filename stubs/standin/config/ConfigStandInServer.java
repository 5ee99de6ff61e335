/*
 * Stand-in for the SDK's config server (an outside ad service), which serves an app's inventory
 * config at GET {host}/rest/sC/v1 (A11ConfigFetcherImpl) for the app key the SDK sends in the
 * X-App-Key header (NetworkingServiceImpl). The data file is APP_KEY's; any other key gets 403.
 * It speaks HTTPS on 127.0.0.1:443, so the SDK's fixed host URL
 * (https://config.drateno.sirius.elvelin.io, no port) reaches it once the JVM is pointed at it by
 * settings, not code:
 *   -Djdk.net.hosts.file=stubs/standin/config/hosts   (maps the host name to 127.0.0.1)
 *   -Djavax.net.ssl.trustStore=<file> -Djavax.net.ssl.trustStorePassword=<password>
 * At start it makes its certificate for that host name (okhttp-tls HeldCertificate) and writes it
 * into the trust store the JVM settings name. The certificate (with its key) is kept beside the
 * trust store and reused by later starts, so HTTPS clients built earlier in the same JVM, or after
 * an earlier start, keep trusting it. The config served is the data file inventory-config.json
 * beside this file, with ${rtbServerUrl} replaced by the RTB (bidding) server URL given at start.
 * Running main() only makes the certificate and writes the trust store.
 */
package standin.config;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.concurrent.Executors;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public final class ConfigStandInServer implements Closeable {

    /** The host name of the SDK's config server URL. */
    public static final String HOST = "config.drateno.sirius.elvelin.io";
    /** The host URL an app gives A11.init for this server (HTTPS, default port). */
    public static final String HOST_URL = "https://" + HOST;
    public static final String CONFIG_PATH = "/rest/sC/v1";
    /** The app key of the app whose config the data file is. */
    public static final String APP_KEY = "a11-standin-app";
    /** The header the SDK sends its app key in. */
    public static final String APP_KEY_HEADER = "X-App-Key";

    private static final Path DATA_FILE = Paths.get("stubs", "standin", "config", "inventory-config.json");
    private static final String IDENTITY_ALIAS = "config-stand-in";

    private final HttpsServer server;
    private final String rtbServerUrl;

    private ConfigStandInServer(String rtbServerUrl, int port) throws IOException {
        this.rtbServerUrl = rtbServerUrl;
        HandshakeCertificates certificates = new HandshakeCertificates.Builder()
                .heldCertificate(identity())
                .build();
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(certificates.sslContext()));
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "config-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext(CONFIG_PATH, this::handleConfig);
        server.start();
    }

    /** Serves {@link #APP_KEY}'s config on 127.0.0.1:443, its RTB adapters bidding at rtbServerUrl. */
    public static ConfigStandInServer start(String rtbServerUrl) throws IOException {
        return new ConfigStandInServer(rtbServerUrl, 443);
    }

    /**
     * Makes (or reuses) the certificate and writes the trust store, then exits. Arguments: the trust
     * store file and its password (default: the javax.net.ssl.trustStore settings).
     */
    public static void main(String[] args) throws IOException {
        if (args.length == 2) {
            identity(args[0], args[1]);
        } else {
            identity();
        }
    }

    @Override
    public void close() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    private void handleConfig(HttpExchange exchange) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod())) {
            respond(exchange, 405, "method not allowed");
            return;
        }
        String key = exchange.getRequestHeaders().getFirst(APP_KEY_HEADER);
        if (!APP_KEY.equals(key)) {
            respond(exchange, 403, "unknown app key");
            return;
        }
        String config = new String(Files.readAllBytes(DATA_FILE), StandardCharsets.UTF_8)
                .replace("${rtbServerUrl}", rtbServerUrl);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        respond(exchange, 200, config);
    }

    private static void respond(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * The server's certificate for {@link #HOST}: the one kept beside the trust store, or a new one
     * that is then kept. Either way the trust store holds it afterwards.
     */
    private static HeldCertificate identity() throws IOException {
        String trustStoreName = System.getProperty("javax.net.ssl.trustStore");
        if (trustStoreName == null) {
            throw new IllegalStateException("javax.net.ssl.trustStore is not set: the SDK could not trust the stand-in");
        }
        return identity(trustStoreName, System.getProperty("javax.net.ssl.trustStorePassword", "changeit"));
    }

    private static synchronized HeldCertificate identity(String trustStoreName, String trustStorePassword)
            throws IOException {
        char[] password = trustStorePassword.toCharArray();
        Path trustStore = Paths.get(trustStoreName);
        Path identityFile = trustStore.resolveSibling(trustStore.getFileName() + ".identity");
        try {
            HeldCertificate held = Files.exists(identityFile) ? load(identityFile, password) : null;
            if (held == null) {
                held = new HeldCertificate.Builder()
                        .commonName(HOST)
                        .addSubjectAlternativeName(HOST)
                        .duration(3650, java.util.concurrent.TimeUnit.DAYS)
                        .build();
                if (trustStore.getParent() != null) Files.createDirectories(trustStore.getParent());
                save(identityFile, password, held);
            }
            KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
            trusted.load(null, password);
            trusted.setCertificateEntry(IDENTITY_ALIAS, held.certificate());
            try (OutputStream out = Files.newOutputStream(trustStore)) {
                trusted.store(out, password);
            }
            return held;
        } catch (GeneralSecurityException e) {
            throw new IOException("cannot make the stand-in's certificate", e);
        }
    }

    private static HeldCertificate load(Path file, char[] password) throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(file)) {
            store.load(in, password);
        }
        Certificate certificate = store.getCertificate(IDENTITY_ALIAS);
        PrivateKey key = (PrivateKey) store.getKey(IDENTITY_ALIAS, password);
        if (!(certificate instanceof X509Certificate) || key == null) return null;
        return new HeldCertificate(new KeyPair(certificate.getPublicKey(), key), (X509Certificate) certificate);
    }

    private static void save(Path file, char[] password, HeldCertificate held) throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, password);
        store.setKeyEntry(IDENTITY_ALIAS, held.keyPair().getPrivate(), password, new Certificate[] {held.certificate()});
        try (OutputStream out = Files.newOutputStream(file)) {
            store.store(out, password);
        }
    }
}
