/*
 * Stand-in for the app's web site, which cannot be reached here: a static file server on the JDK's
 * com.sun.net.httpserver that serves one folder on a local port, 200 with a file's bytes and 404
 * for what the folder lacks. The start and the tests point the app at it through daltanor.site.
 */
package com.daltanor.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public final class SiteStub {

    /** The folder served; it may be changed between requests. */
    public volatile Path root;
    private final HttpServer server;

    public SiteStub(Path root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            Path file = this.root.resolve(ex.getRequestURI().getPath().substring(1));
            byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            ex.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            try (OutputStream out = ex.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
    }

    /** The site's address, ending with a slash as App.SITE does. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }
}
