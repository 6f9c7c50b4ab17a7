// Stand-in for the updater's server (AppUpdater.DEFAULT_BASE), which can't be had here: an HTTP
// server on 127.0.0.1 that serves the files of a folder that a test or a run fills, answering
// 200, 404 where there is no such file, and 206 for a Range request, so downloads resume. It
// keeps the request lines it saw, with their Range header.
package com.tortalia.smbjr.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UpdateServer implements AutoCloseable {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");

    private final HttpServer server;
    private final File root;
    private final List<String> requests = new CopyOnWriteArrayList<>();

    public UpdateServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    /** The base URL, for the meta-data com.example.updater.BASE_URL. */
    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    /** "GET /path" for each request, with " Range: bytes=N-" where it asked for one. */
    public List<String> requests() { return requests; }

    private void serve(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        String range = x.getRequestHeaders().getFirst("Range");
        requests.add(x.getRequestMethod() + " " + path + (range != null ? " Range: " + range : ""));
        File f = new File(root, path);
        try (OutputStream out = x.getResponseBody()) {
            if (path.contains("..") || !f.isFile()) {
                x.sendResponseHeaders(404, -1);
                return;
            }
            byte[] data = Files.readAllBytes(f.toPath());
            Matcher m = range != null ? RANGE.matcher(range) : null;
            int from = m != null && m.matches() ? (int) Math.min(Long.parseLong(m.group(1)), Integer.MAX_VALUE) : 0;
            if (from >= data.length && from > 0) {
                x.sendResponseHeaders(416, -1);
            } else if (from > 0) {
                x.getResponseHeaders().set("Content-Range",
                    "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
                x.sendResponseHeaders(206, data.length - from);
            } else {
                x.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
            }
            out.write(data, from, data.length - from);
        }
    }

    @Override public void close() { server.stop(0); }
}
