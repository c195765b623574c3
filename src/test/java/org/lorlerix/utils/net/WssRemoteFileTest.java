package org.lorlerix.utils.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;

class WssRemoteFileTest {

    @Test
    void downloadsAFileAndGivesNullForAMissingOne() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "FROM debian:12\n".getBytes(StandardCharsets.UTF_8);
            if (exchange.getRequestURI().getPath().equals("/Dockerfile")) {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            File file = WssRemoteFile.getRemoteFile(base + "/Dockerfile", "Dockerfile", new WssProxy(null, null, null, null));
            assertEquals("FROM debian:12\n", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            assertEquals("Dockerfile", file.getName());

            assertNull(WssRemoteFile.getRemoteFile(base + "/missing", "missing", null));
        } finally {
            server.stop(0);
        }
    }
}
