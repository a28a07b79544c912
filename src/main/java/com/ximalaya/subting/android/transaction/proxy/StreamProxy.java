/*
 * Local HTTP server that sits between the media player and a remote audio url. createUri turns a
 * remote url into a loopback url carrying it as a query parameter, the accept loop hands each
 * connection to a pooled thread, and serve either replays the cache file or relays the remote
 * response. The cache file is CACHE_DIR/MD5(url) and is written only from a full 200 response,
 * into a temp file that is renamed into place once the byte count matches Content-Length, so a
 * partial download is never taken for a cached one. The player's Range start is honoured on both
 * paths: by seeking in the file or by a Range request to the remote server. Failures become HTTP
 * status lines through HttpException; if the server socket cannot be opened, createUri returns the
 * remote url unchanged.
 */
package com.ximalaya.subting.android.transaction.proxy;

import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.MD5;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Local HTTP server between MediaPlayer and a remote audio url. The player asks
 * http://127.0.0.1:port/?url=..., the proxy fetches the url (from the player's Range start on),
 * streams it to the player and, for a full download, keeps it in CACHE_DIR/md5(url). A later
 * request for the same url is served from that file.
 */
public class StreamProxy implements Runnable {

    private static final String TAG = "dl_mp3";

    private static final int BUFFER_SIZE = 8192;

    private static StreamProxy instance;

    /**
     * Null when binding failed; createUri checks this before building a proxy url.
     */
    private ServerSocket serverSocket;

    /**
     * A cached pool serves concurrent player connections on separate threads and reuses idle ones.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private StreamProxy() {
        try {
            // Port 0 lets the system choose a free port, and binding to the loopback address keeps
            // other hosts from connecting; 50 is the backlog of pending connections.
            serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            Thread thread = new Thread(this, "StreamProxy");
            // Daemon, so this endless accept loop does not keep the process alive on its own.
            thread.setDaemon(true);
            thread.start();
        } catch (IOException e) {
            // without the server createUri hands out the remote url itself
            Logger.log(TAG, "StreamProxy not started: " + e.getMessage(), true);
        }
    }

    public static synchronized StreamProxy initInstance() {
        if (instance == null) {
            instance = new StreamProxy();
        }
        return instance;
    }

    /**
     * @param mimeType Content-Type sent to the player; null takes the remote one
     */
    public URI createUri(String url, String mimeType) {
        if (serverSocket == null) {
            return URI.create(url);
        }
        StringBuilder sb = new StringBuilder("http://");
        sb.append(serverSocket.getInetAddress().getHostAddress())
            .append(':').append(serverSocket.getLocalPort())
            .append("/?url=").append(encode(url));
        // With no type given, serve falls back to the remote Content-Type, or audio/mpeg for a
        // cached file.
        if (mimeType != null) {
            sb.append("&type=").append(encode(mimeType));
        }
        return URI.create(sb.toString());
    }

    // HttpExchange decodes the query twice (URI.getQuery(), then URLDecoder), so a value is
    // encoded twice; encoded once, the '&' of the remote url's own query would split it.
    private static String encode(String value) {
        try {
            return URLEncoder.encode(URLEncoder.encode(value, "UTF-8"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void run() {
        while (true) {
            try {
                // Each failed accept is logged and the loop continues.
                final Socket client = serverSocket.accept();
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        serve(client);
                    }
                });
            } catch (IOException e) {
                Logger.log(TAG, "StreamProxy accept: " + e.getMessage(), true);
            }
        }
    }

    private void serve(Socket client) {
        try {
            HttpExchange exchange = new HttpExchange(client);
            try {
                String url = (String) exchange.getGetParameter("url");
                if (url == null) {
                    // A request without a url parameter is answered with 400.
                    throw new HttpException(400, "Bad Request");
                }
                String type = (String) exchange.getGetParameter("type");
                long start = 0;
                // The start byte of the player's Range request; without one, the stream starts at
                // 0.
                if (exchange.requestHeaderContains("Range.start")) {
                    start = Long.parseLong((String) exchange.getRequestHeader("Range.start"));
                }
                // The key is the MD5 of the full remote url, so only the identical url string hits
                // the same file.
                File file = new File(AppConstants.CACHE_DIR, MD5.md5(url));
                // isFile is false both when the file is missing and when the path is a directory,
                // and either case goes to the remote server.
                if (file.isFile()) {
                    sendCached(exchange, file, start, type);
                } else {
                    sendRemote(exchange, url, start, type, file);
                }
            } catch (HttpException e) {
                // Error responses get a status line only; the finally block below ends the
                // response on both the success and the error path.
                exchange.sendResponseHead(e.code, e.getMessage());
            } finally {
                exchange.sendResponseEnd();
            }
        } catch (IOException e) {
            // a bad request (HttpExchange has answered it) or the player has hung up
            Logger.log(TAG, "StreamProxy: " + e.getMessage(), true);
        } finally {
            try {
                // The client socket is closed on every outcome, including when HttpExchange itself
                // fails.
                client.close();
            } catch (IOException e) {
            }
        }
    }

    private void sendCached(HttpExchange exchange, File file, long start, String type)
        throws IOException, HttpException {
        long length = file.length();
        // Example: for a 1000-byte file, start 1000 gives 416, while start 400 gives 206 with
        // Content-Length 600 and Content-Range bytes 400-999/1000.
        if (start >= length) {
            throw new HttpException(416, "Requested Range Not Satisfiable");
        }
        // The remote type is not stored with the cache file, so audio/mpeg is the default here.
        exchange.setResponseHeader("Content-Type", type != null ? type : "audio/mpeg");
        exchange.setResponseHeader("Accept-Ranges", "bytes");
        exchange.setResponseHeader("Content-Length", String.valueOf(length - start));
        if (start > 0) {
            exchange.setResponseHeader("Content-Range",
                "bytes " + start + "-" + (length - 1) + "/" + length);
            exchange.sendResponseHead(206, "Partial Content");
        } else {
            exchange.sendResponseHead(200, "OK");
        }
        FileInputStream in = new FileInputStream(file);
        try {
            // Positioning the channel skips the first start bytes without reading them.
            in.getChannel().position(start);
            byte[] buffer = new byte[BUFFER_SIZE];
            int n;
            while ((n = in.read(buffer)) != -1) {
                exchange.getResponseBody().write(buffer, 0, n);
                exchange.sendResponseBody();
            }
        } finally {
            in.close();
        }
    }

    private void sendRemote(HttpExchange exchange, String url, long start, String type, File file)
        throws IOException, HttpException {
        HttpURLConnection conn;
        InputStream in;
        int code;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            // The Range header is sent only for a non-zero start, and the remote answer (often
            // 206) is relayed as it comes.
            if (start > 0) {
                conn.setRequestProperty("Range", "bytes=" + start + "-");
            }
            // Sends the request and waits for the status line.
            code = conn.getResponseCode();
            // only a 2xx body is streamed (a redirect to another protocol is not followed)
            if (code >= 300) {
                throw new HttpException(code, conn.getResponseMessage());
            }
            in = conn.getInputStream();
        } catch (IOException e) {
            // HttpException is not an IOException, so a remote error status thrown above passes
            // through with its own code; only network failures and timeouts become 502.
            throw new HttpException(502, "Bad Gateway");
        }

        // Copying these headers lets the player see the same length and range the remote server
        // sent; for a 206 the length is that of the partial body.
        String length = conn.getHeaderField("Content-Length");
        String range = conn.getHeaderField("Content-Range");
        String contentType = type != null ? type : conn.getContentType();
        if (contentType != null) {
            exchange.setResponseHeader("Content-Type", contentType);
        }
        if (length != null) {
            exchange.setResponseHeader("Content-Length", length);
        }
        if (range != null) {
            exchange.setResponseHeader("Content-Range", range);
        }
        exchange.setResponseHeader("Accept-Ranges", "bytes");
        exchange.sendResponseHead(code, conn.getResponseMessage());

        // only a whole body (200) is kept; it becomes the cache file once complete
        File temp = null;
        OutputStream cache = null;
        // A 206 starting mid-file would lack the file's head, so only a 200 body can become the
        // cache file.
        if (code == 200) {
            try {
                file.getParentFile().mkdirs();
                // Putting the temp file in the cache directory keeps renameTo a move within one
                // directory; the 32-character MD5 name meets createTempFile's minimum prefix
                // length.
                temp = File.createTempFile(file.getName(), ".tmp", file.getParentFile());
                cache = new FileOutputStream(temp);
            } catch (IOException e) {
                Logger.log(TAG, "StreamProxy no cache: " + e.getMessage(), true);
            }
        }

        long total = 0;
        boolean complete = false;
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int n;
            while ((n = in.read(buffer)) != -1) {
                if (cache != null) {
                    try {
                        cache.write(buffer, 0, n);
                    } catch (IOException e) {
                        // storage full: go on streaming without the cache
                        cache.close();
                        // With cache null, the finally block neither renames nor deletes again.
                        cache = null;
                        temp.delete();
                    }
                }
                // If writing to the player throws, the loop stops, complete stays false, and the
                // temp file is deleted below.
                exchange.getResponseBody().write(buffer, 0, n);
                exchange.sendResponseBody();
                total += n;
            }
            // Example: a Content-Length of 5000 with 5000 bytes received counts as complete, but
            // 3000 does not; without Content-Length, any normal end counts as complete.
            complete = length == null || total == Long.parseLong(length);
        } finally {
            in.close();
            conn.disconnect();
            if (cache != null) {
                cache.close();
                // The temp file is deleted when the body is incomplete or the rename fails, so no
                // stray .tmp file remains.
                if (!complete || !temp.renameTo(file)) {
                    temp.delete();
                }
            }
        }
    }
}
