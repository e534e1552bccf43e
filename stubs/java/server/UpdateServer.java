/*
 * Answers only the exact path /delta/version.json, whatever the method or query, with 200 and the
 * JSON; every other path gets a 404 with no body. Each exchange bumps the served counter in its
 * finally block, even if writing fails. The trust-store properties that start() sets have no
 * effect on a default SSL context this JVM has already built.
 */
package server;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stands in for the app's update server, which MainActivity asks for
 * https://app.example/delta/version.json and which can't be had here: serves the version.json it
 * is given at /delta/version.json over HTTPS on port 443 of this machine, with a certificate for
 * app.example made when it starts. The JVM that runs the app finds app.example on this machine
 * through jdk.net.hosts.file (stubs/hosts, set in pom.xml's surefire argLine), and start() points
 * the JVM's trust store (javax.net.ssl.trustStore) at a file holding that certificate alone.
 */
public final class UpdateServer {
    private final HttpsServer https;
    private final AtomicInteger served = new AtomicInteger();

    private UpdateServer(HttpsServer https, String versionJson) {
        this.https = https;
        byte[] body = versionJson.getBytes(UTF_8);
        https.createContext("/", ex -> {
            try (OutputStream out = ex.getResponseBody()) {
                boolean found = "/delta/version.json".equals(ex.getRequestURI().getPath());
                ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                ex.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
                if (found) out.write(body);
            } finally {
                ex.close();
                served.incrementAndGet();
            }
        });
        https.start();
    }

    /** Starts serving versionJson, and makes this JVM trust the new certificate. */
    public static UpdateServer start(String versionJson) {
        HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("app.example").build();
        HandshakeCertificates server = new HandshakeCertificates.Builder().heldCertificate(cert).build();
        try {
            KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            trust.setCertificateEntry("app.example", cert.certificate());
            Path file = Files.createTempFile("update-trust", ".p12");
            file.toFile().deleteOnExit();
            try (OutputStream out = Files.newOutputStream(file)) {
                trust.store(out, "update".toCharArray());
            }
            System.setProperty("javax.net.ssl.trustStore", file.toString());
            System.setProperty("javax.net.ssl.trustStorePassword", "update");
            HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(server.sslContext()));
            return new UpdateServer(https, versionJson);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** How many requests it has answered. */
    public int served() {
        return served.get();
    }

    public void stop() {
        https.stop(0);
    }
}
