/*
 * Serves fixed bodies over HTTP on the loopback address for tests. The constructor binds the
 * socket and starts a daemon thread that handles one connection at a time. The thread reads the
 * request line, skips the headers, strips any query and looks the path up in the maps that serve
 * filled; it answers 200 with type and length, or 404, and always closes the connection. Paths may
 * be added while the thread runs, and close ends the loop by closing the socket under it.
 */
package com.dj.walker.hits;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A small HTTP server on localhost for tests: each path answers with the body and content type it
 * was given; any other path answers 404. Its port is free again as soon as it is closed, so tests
 * can take the shipped stations' port 8000 one after another.
 */
public final class LocalServer implements AutoCloseable {

    private final ServerSocket socket;
    /**
     * Concurrent maps because serve writes from the test thread while the accept thread reads.
     */
    private final Map<String, String> types = new ConcurrentHashMap<>();
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();

    /** Port 0 picks a free port; the shipped station addresses use 8000. */
    public LocalServer(int port) throws IOException {
        socket = new ServerSocket();
        // Must be set before bind; it lets a port whose earlier connections are still timing out
        // be bound again by the next test.
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread thread = new Thread(this::accept, "LocalServer:" + port);
        // A daemon thread cannot keep the test JVM alive if a server is never closed.
        thread.setDaemon(true);
        thread.start();
    }

    /** Port 8000, where Audio546563 looks for its station list, serving the README's example list. */
    public static LocalServer stationList() throws IOException {
        // getResourceAsStream returns null when stations.m3u is not on the test classpath, and
        // readAllBytes then fails with a NullPointerException; the stream is closed once its bytes
        // are copied.
        try (InputStream in = LocalServer.class.getResourceAsStream("/stations.m3u")) {
            return new LocalServer(8000).serve("/stations.m3u", "audio/x-mpegurl", in.readAllBytes());
        }
    }

    public LocalServer serve(String path, String contentType, byte[] body) {
        types.put(path, contentType);
        bodies.put(path, body);
        return this;
    }

    /**
     * Encoded to UTF-8 here, so Content-Length counts bytes, not characters.
     */
    public LocalServer serve(String path, String contentType, String body) {
        return serve(path, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Uses the port actually bound, so a server made with port 0 still reports a usable address.
     */
    public String url(String path) {
        return "http://localhost:" + socket.getLocalPort() + path;
    }

    private void accept() {
        while (!socket.isClosed()) {
            // A blocked accept throws once close() closes the socket; the catch below swallows it
            // and the loop test then ends the thread.
            try (Socket client = socket.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
                // If the client closes before sending a line, readLine gives null and valueOf
                // turns it into "null"; that splits to a single element, so the path becomes ""
                // and the answer is 404.
                String[] request = String.valueOf(in.readLine()).split(" ");
                // Headers are read only to reach the blank line that ends them; a request body is
                // never read.
                for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
                }
                // "GET /stations.m3u?x=1 HTTP/1.1" looks up "/stations.m3u".
                String path = (request.length > 1) ? request[1].split("\\?")[0] : "";
                byte[] body = bodies.get(path);
                String head = (body == null) ? "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n"
                        : "HTTP/1.1 200 OK\r\nContent-Type: " + types.get(path) + "\r\nContent-Length: " + body.length + "\r\n";
                OutputStream out = client.getOutputStream();
                out.write((head + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                // A HEAD request gets the same head, Content-Length included, but no body.
                if (body != null && !"HEAD".equals(request[0]))
                    out.write(body);
                out.flush();
            } catch (IOException e) {
                // closed, or the client went away: serve the next one
            }
        }
    }

    @Override
    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // Wrapped so close() declares no checked exception and try-with-resources callers need
            // not catch one.
            throw new UncheckedIOException(e);
        }
    }
}
