// Stand-in for Firebase's FirebaseStorage: files are kept under <java.io.tmpdir>/fmd-storage/ and served
// over http from this machine, at http://localhost:<port>/<path>; the port is the fmd.storage.port
// system property, or a free one when it is not set. The server starts with the first download URL.
package com.google.firebase.storage;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class FirebaseStorage {
    private static final FirebaseStorage instance = new FirebaseStorage();
    private final File root = new File(System.getProperty("java.io.tmpdir"), "fmd-storage");
    private HttpServer server;

    public static FirebaseStorage getInstance() {
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(root);
    }

    /** The http URL at which the server answers the stored file. */
    synchronized String downloadUrl(File file) throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("localhost", Integer.getInteger("fmd.storage.port", 0)), 0);
            server.createContext("/", exchange -> {
                File stored = new File(root, exchange.getRequestURI().getPath());
                if (!stored.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
                    exchange.sendResponseHeaders(200, stored.length());
                    try (OutputStream body = exchange.getResponseBody()) {
                        Files.copy(stored.toPath(), body);
                    }
                }
                exchange.close();
            });
            server.start();
        }
        return "http://localhost:" + server.getAddress().getPort() + "/" + root.toURI().relativize(file.toURI()).getRawPath();
    }
}
