/*
 * start must run before any request. It makes a default TLS context whose only trust anchor is the
 * generated authority, and it sets the proxy. After that, serve handles each connection on its own
 * daemon thread and keeps one host context per name in HOSTS. minimumVersion, statusError and
 * FIRMWARE are read anew on each request, so tests may change them between requests.
 */
package org.solbeto.standin;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the app's HTTPS servers, on this machine only. The JVM's https.proxyHost and
 * https.proxyPort point every HTTPS request here: the stand-in takes the CONNECT, then speaks TLS
 * with a certificate it makes for the host that was asked for, signed by a certificate authority
 * made at start and trusted by this run's default TLS settings. Each request goes to one of
 * three servers by its visible form: the status page (?p=..&v=..), the serial check (?MCU=..),
 * which is a licence server and always refuses, and the firmware server (Firmware_Revisions.txt
 * and .Hex files).
 */
public final class HttpsStandIn {
    private static final Map<String, SSLContext> HOSTS = new HashMap<>();
    private static KeyPair caKeys;
    private static X509Certificate caCertificate;
    private static ServerSocket server;

    /** The lowest app version (as the app sends it, e.g. 1021) the status page accepts. */
    public static int minimumVersion = 1000;
    /** When set, the status page answers with this error text instead. */
    public static String statusError;
    /** The firmware server's files, by name. */
    public static final Map<String, byte[]> FIRMWARE = new HashMap<>();

    private HttpsStandIn() {
    }

    /** Starts the stand-in (once per run) and points the JVM's HTTPS proxy settings at it. */
    public static synchronized void start() throws Exception {
        if (server == null) {
            caKeys = newKeys();
            caCertificate = certificate("StandIn CA", caKeys, caKeys, true);
            KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
            trusted.load(null, null);
            trusted.setCertificateEntry("standin-ca", caCertificate);
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(trusted);
            SSLContext client = SSLContext.getInstance("TLS");
            client.init(null, trust.getTrustManagers(), null);
            SSLContext.setDefault(client);
            HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
            server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            Thread accept = new Thread(HttpsStandIn::acceptLoop, "https-standin");
            accept.setDaemon(true);
            accept.start();
        }
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.getLocalPort()));
    }

    /** Leaves the JVM's HTTPS proxy pointing here, but no longer answers: the servers are down. */
    public static synchronized void stopAnswering() throws IOException {
        // This is the port of a socket that has just been closed, so each CONNECT is refused
        // unless another socket takes that port.
        System.setProperty("https.proxyPort", String.valueOf(freePort()));
    }

    private static int freePort() throws IOException {
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return probe.getLocalPort();
        }
    }

    private static KeyPair newKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    private static X509Certificate certificate(String host, KeyPair subject, KeyPair issuer, boolean authority) throws Exception {
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
                new X500Name("CN=" + (authority ? host : "StandIn CA")), BigInteger.valueOf(now + host.hashCode()),
                new Date(now - 86400000L), new Date(now + 86400000L), new X500Name("CN=" + host), subject.getPublic());
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(authority));
        if (!authority) {
            builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.dNSName, host)));
        }
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuer.getPrivate())));
    }

    private static synchronized SSLContext contextFor(String host) throws Exception {
        SSLContext context = HOSTS.get(host);
        if (context == null) {
            KeyPair keys = newKeys();
            KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
            store.load(null, null);
            store.setKeyEntry("host", keys.getPrivate(), new char[0],
                    new X509Certificate[]{certificate(host, keys, caKeys, false), caCertificate});
            KeyManagerFactory manager = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            manager.init(store, new char[0]);
            context = SSLContext.getInstance("TLS");
            context.init(manager.getKeyManagers(), null, null);
            HOSTS.put(host, context);
        }
        return context;
    }

    private static void acceptLoop() {
        while (true) {
            try {
                Socket socket = server.accept();
                Thread serve = new Thread(() -> serve(socket), "https-standin-connection");
                serve.setDaemon(true);
                serve.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void serve(Socket socket) {
        try (Socket plain = socket) {
            String connect = head(plain.getInputStream());
            String target = connect.split(" ")[1];
            String host = target.substring(0, target.lastIndexOf(':'));
            OutputStream out = plain.getOutputStream();
            out.write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            SSLSocket tls = (SSLSocket) contextFor(host).getSocketFactory().createSocket(plain, host, plain.getPort(), false);
            tls.setUseClientMode(false);
            // Only the request head is read: a request body is never read, and the method and
            // headers are ignored.
            String request = head(tls.getInputStream());
            String path = request.split(" ")[1];
            byte[] body;
            int code = 200;
            String query = path.contains("?") ? path.substring(path.indexOf('?') + 1) : "";
            // The serial check is tested first, so a query holding MCU=, UID=, p= and v= gets the
            // refusal.
            if (query.contains("MCU=") && query.contains("UID=")) {
                body = "Serial number not registered".getBytes(StandardCharsets.US_ASCII);
            } else if (query.contains("p=") && query.contains("v=")) {
                body = status(query).getBytes(StandardCharsets.US_ASCII);
            } else if (path.endsWith("/Firmware_Revisions.txt")) {
                body = revisionList().getBytes(StandardCharsets.US_ASCII);
            } else {
                body = FIRMWARE.get(path.substring(path.lastIndexOf('/') + 1));
                if (body == null) {
                    code = 404;
                    body = "Not found".getBytes(StandardCharsets.US_ASCII);
                }
            }
            OutputStream tlsOut = tls.getOutputStream();
            // Each socket serves one request and the answer is always Connection: close, unlike
            // HTTP/1.1, which keeps connections open by default. Any status but 200 is labelled
            // Not Found.
            tlsOut.write(("HTTP/1.1 " + code + (code == 200 ? " OK" : " Not Found") + "\r\nContent-Length: " + body.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            tlsOut.write(body);
            tlsOut.flush();
            tls.close();
        } catch (Exception e) {
            // the client went away; nothing to answer
        }
    }

    private static String status(String query) {
        if (statusError != null) return statusError;
        int version = 0;
        for (String part : query.split("&")) {
            if (part.startsWith("v=")) version = Integer.parseInt(part.substring(2));
        }
        return version >= minimumVersion ? "OK" : "UPDATE";
    }

    /** Revision numbers N of the held files *_Multi_32_N.Hex, once each, separated by spaces. */
    private static synchronized String revisionList() {
        java.util.TreeSet<Integer> revisions = new java.util.TreeSet<>();
        for (String name : FIRMWARE.keySet()) {
            int at = name.indexOf("_Multi_32_");
            if (at >= 0 && name.endsWith(".Hex")) {
                // For A_Multi_32_12.Hex, the text between the marker and .Hex gives 12. The
                // TreeSet drops duplicates and sorts, so the list reads like "11 12".
                revisions.add(Integer.parseInt(name.substring(at + 10, name.length() - 4)));
            }
        }
        StringBuilder list = new StringBuilder();
        for (int revision : revisions) list.append(list.length() == 0 ? "" : " ").append(revision);
        return list.toString();
    }

    private static String head(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0) {
            head.write(b);
            byte[] seen = head.toByteArray();
            int n = seen.length;
            if (n >= 4 && seen[n - 4] == '\r' && seen[n - 3] == '\n' && seen[n - 2] == '\r' && seen[n - 1] == '\n') break;
        }
        return head.toString("US-ASCII");
    }
}
