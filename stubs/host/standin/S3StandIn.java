// Stand-in for Amazon S3 and Cognito (host side, for tests and runs; not app code): an HTTPS
// server on 127.0.0.1:443 that answers the AWS SDK's Cognito GetId and GetCredentialsForIdentity
// calls with made-up credentials, and S3 GETs from a folder of objects (folder/<key>). The JVM
// reaches it through the hosts file and trust store that the build gives (stubs/hosts, target/).
// It runs in a JVM of its own, away from the security providers that Robolectric installs.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class S3StandIn {
    private S3StandIn(File objects, File keyStore) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            try {
                answer(exchange, objects);
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    /** Serves the objects in the folder (args[0]) until the process ends. */
    public static void main(String[] args) throws Exception {
        new S3StandIn(new File(args[0]), new File("target/standin.p12"));
    }

    /** Starts the stand-in in its own JVM and waits until it answers. */
    public static Process launch(File objects) throws Exception {
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/test-classes",
                S3StandIn.class.getName(), objects.getPath()).inheritIO().start();
        for (int attempt = 0; attempt < 100; attempt++) {
            try (Socket socket = new Socket("127.0.0.1", 443)) {
                return process;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        process.destroy();
        throw new IOException("the S3 stand-in did not start");
    }

    private static void answer(HttpExchange exchange, File objects) throws IOException {
        String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
        // Every target but GetId gets credentials and the body is never parsed, where Cognito
        // checks the pool and rejects other operations.
        if (target != null) {
            exchange.getRequestBody().readAllBytes();
            String identity = "\"IdentityId\":\"us-east-1:00000000-0000-0000-0000-00000000cafe\"";
            String body = target.endsWith(".GetId") ? "{" + identity + "}"
                    : "{" + identity + ",\"Credentials\":{\"AccessKeyId\":\"STANDIN\",\"SecretKey\":\"standin\","
                    + "\"SessionToken\":\"standin\",\"Expiration\":" + (System.currentTimeMillis() / 1000 + 3600) + "}}";
            send(exchange, 200, "application/x-amz-json-1.1", body.getBytes(StandardCharsets.UTF_8));
            return;
        }
        // virtual-hosted (performvapp.s3.amazonaws.com/<key>) or path style (/performvapp/<key>)
        String key = exchange.getRequestURI().getPath().replaceFirst("^/(performvapp/)?", "");
        File object = new File(objects, key);
        // Only GET is served: a HEAD on an existing key gets NoSuchKey here, where S3 answers 200.
        if (!"GET".equals(exchange.getRequestMethod()) || !object.isFile()) {
            send(exchange, 404, "application/xml", ("<Error><Code>NoSuchKey</Code><Message>" + key
                    + "</Message></Error>").getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "application/octet-stream", Files.readAllBytes(object.toPath()));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
