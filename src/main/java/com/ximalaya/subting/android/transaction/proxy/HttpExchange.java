/*
 * Parses one HTTP request from a socket's streams and then writes a response back to the same
 * connection. The constructor does all the parsing up front, in order: the request line and
 * headers, then cookies, then GET query or POST body parameters, leaving the results in lookup
 * tables that the getters read. A handler then sets response headers, writes body bytes into an
 * in-memory buffer, and calls sendResponseHead, sendResponseBody (any number of times) and finally
 * sendResponseEnd. Header-parse failures send a plain-text error with a stack trace to the client
 * before the constructor throws IOException.
 */
package com.ximalaya.subting.android.transaction.proxy;

import com.ximalaya.subting.android.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpExchange implements HttpConstants {

    private static final String TAG = "dl_mp3";

    /**
     * Splits a request line into method, target and version; for "GET /song?id=3 HTTP/1.1" the
     * groups are "GET", "/song?id=3" and "HTTP/1.1".
     */
    private static final Pattern RX_HTTP_METHOD = Pattern.compile(
        "([A-Z]*)[ \t]*([^ \t]*)[ \t]*([^ \t]*)");

    /**
     * Header name runs up to the first colon with no blanks allowed in it; the value is everything
     * after the colon and any leading blanks.
     */
    private static final Pattern RX_HTTP_HEADER = Pattern.compile(
        "([^ \t]*):[ \t]*(.*)");

    private static final int BUFFER_SIZE = 8192;

    /**
     * parseHttpHeaders returns true or throws, so a constructed exchange always reports true here.
     */
    private boolean validRequest = true;

    private final InputStream request;
    private final OutputStream response;

    /**
     * Besides real header names, this table also holds the derived keys "method", "uri" (a URI
     * object, not a String), the "uri.*" parts, "version" and "Range.start"; keys are
     * case-sensitive.
     */
    private final Properties requestHeaders;
    private final Properties requestCookies;
    private final Properties getParameters;
    /**
     * Holds form fields, or under the key "octetStream" the raw body as a byte array.
     */
    private final Properties postParameters;
    private final Properties responseHeaders;
    /**
     * Body bytes are buffered here until sendResponseBody copies them to the socket.
     */
    private final ByteArrayOutputStream responseBody;

    /**
     * Reads from the stream during construction, so by the time it returns the headers and any
     * POST body have been consumed from the input.
     */
    private HttpExchange(InputStream request, OutputStream response)
        throws IOException {
        this.request = request;
        this.response = response;
        this.requestHeaders = new Properties();
        this.requestCookies = new Properties();
        this.getParameters = new Properties();
        this.postParameters = new Properties();
        this.responseHeaders = new Properties();
        this.responseBody = new ByteArrayOutputStream();

        try {
            validRequest = parseHttpHeaders();
        } catch (HttpException e) {
            sendDebugErrorResponse(response, e);
            throw new IOException(e.toString());
        }

        parseCookies();

        if ("GET".equals(requestHeaders.get("method"))) {
            parseGetParameters();
        } else if ("POST".equals(requestHeaders.get("method"))) {
            parsePostParameters();
        }
    }

    /**
     * The socket is stored only after parsing finishes; sendResponseBody needs it to check whether
     * the connection is closed.
     */
    public HttpExchange(Socket socket) throws IOException {
        this(socket.getInputStream(), socket.getOutputStream());
        mSocket = socket;
    }

    /**
     * Only the first number of a single "bytes=start-[end]" range is kept: "bytes=1024-" and
     * "bytes=1024-2047" both give "1024", while a suffix range such as "bytes=-500" or any other
     * form gives "0".
     */
    private String parseRangeStartByte(final String range) {
        final String ret = "0";
        final String pattern = "bytes=(\\d+)-\\d*";
        Pattern p = Pattern.compile(pattern);
        Matcher matcher = p.matcher(range);
        if (matcher.matches()) {
            return matcher.group(1);
        }
        return ret;
    }

    /**
     * Reads lines until the first empty one, which ends the header block; any bytes after it are
     * left in the stream for the body readers.
     */
    private boolean parseHttpHeaders() throws HttpException {
        String line;
        try {
            line = readLine();
        } catch (IOException e) {
            throw new HttpException(400,
                "Failed reading input stream");
        }

        Matcher m;
        m = RX_HTTP_METHOD.matcher(line);

        if (!m.matches()) {
            throw new HttpException(400, line);
        }

        requestHeaders.put("method", m.group(1));

        Logger.log(TAG, "parse client HeadLine: key=[" + "method"
            + "], value=[" + m.group(1) + "]\n", true);

        String uriString = m.group(2);
        requestHeaders.put("uri.string", uriString);

        Logger.log(TAG, "parse client HeadLine: key=[" + "uri.string"
            + "], value=[" + m.group(2) + "]\n", true);

        // Parse URI and fill uri.* headers
        URI uri;
        try {
            uri = new URI(m.group(2));
        } catch (URISyntaxException e) {
            // A target that java.net.URI cannot parse is reported as 404, not 400.
            throw new HttpException(404, uriString);
        }

        requestHeaders.put("uri", uri);
        if (uri.getScheme() != null) {
            requestHeaders.put("uri.scheme", uri.getScheme());
        }
        if (uri.getUserInfo() != null) {
            requestHeaders.put("uri.userinfo", uri.getUserInfo());
        }
        if (uri.getHost() != null) {
            requestHeaders.put("uri.host", uri.getHost());
        }
        if (uri.getPort() >= 0) {
            requestHeaders.put("uri.port", Integer.toString(uri.getPort()));
        }
        if (uri.getPath() != null) {
            requestHeaders.put("uri.path", uri.getPath());
        } else {
            throw new HttpException(404, uriString + ": path is required");
        }

        if (uri.getQuery() != null) {
            requestHeaders.put("uri.query", uri.getQuery());
        }

        if (uri.getFragment() != null) {
            requestHeaders.put("uri.fragment", uri.getFragment());
        }

        requestHeaders.put("version", m.group(3));

        for (;;) {
            try {
                line = readLine();
            } catch (IOException e) {
                throw new HttpException(400, "Can't read input stream");
            }
            if (line.length() == 0) break;

            m = RX_HTTP_HEADER.matcher(line);
            // Lines that do not look like "Name: value" are skipped silently.
            if (!m.matches()) continue;

            String key = m.group(1);
            String value = m.group(2);

            // A repeated header replaces the earlier value, so only the last occurrence is kept.
            requestHeaders.put(key, value);
            if (key.equalsIgnoreCase("Range")) {
                requestHeaders.put("Range.start", parseRangeStartByte(value));
            }

            Logger.log(TAG, "parse client HeadLine: key=[" + key
                + "], value=[" + m.group(2) + "]\n", true);
        }

        return true;
    }

    /**
     * Handles a header value that is a Collection as well as a single String; with no Cookie
     * header the null passes through to parseCookie, which ignores it.
     */
    private void parseCookies() {
        Object cookieProperty = getRequestHeader("Cookie");
        if (cookieProperty instanceof Collection) {
            for (String cookie : (Collection<String>) cookieProperty) {
                parseCookie(cookie);
            }
        } else {
            parseCookie((String) cookieProperty);
        }
    }

    /**
     * For "a=1; b=x=y; c" this stores a="1", b="x=y" and c="", splitting only at the first '=' of
     * each pair.
     */
    private void parseCookie(String cookieString) {
        if (cookieString == null) {
            return;
        }
        String[] strArray = cookieString.split(";");
        for (String str : strArray) {
            String[] tmpArray = str.trim().split("=", 2);
            requestCookies.put(tmpArray[0], tmpArray.length > 1 ? tmpArray[1] : "");
        }
    }

    /**
     * URI.getQuery already returns the decoded query, and each piece is URL-decoded again after
     * splitting on '&'; for "name=a+b&flag" the result is name="a b" and flag="".
     */
    private void parseGetParameters() {
        String query = (String) getRequestHeader("uri.query");
        if (query != null) {
            String[] strParams = query.split("&");
            for (String s : strParams) {
                try {
                    s = URLDecoder.decode(s, "UTF-8");
                    int pIndex = s.indexOf("=");
                    if (pIndex >= 0) {
                        String key = s.substring(0, pIndex);
                        String value = s.substring(pIndex + 1);
                        getParameters.put(key, value);

                        Logger.log(TAG, "parseGetParameters: key=[" + key
                            + "], value=[" + value + "]\n", true);

                    } else {
                        getParameters.put(s, "");
                    }
                } catch (UnsupportedEncodingException e) {

                }
            }
        }
    }

    /**
     * Content-Length must be present and numeric, otherwise Integer.parseInt throws
     * NumberFormatException out of the constructor; any content type other than the two handled
     * ones throws UnsupportedOperationException.
     */
    private void parsePostParameters() throws IOException {
        String contentType = (String) getRequestHeader("Content-Type");
        int contentLength = Integer.parseInt(
            (String) getRequestHeader("Content-Length"));

        if ("application/x-www-form-urlencoded".equals(contentType)) {
            parsePostFormData(contentLength);
        } else if ("application/octet-stream".equals(contentType)) {
            parsePostOctetStream(contentLength);
        } else {
            throw new UnsupportedOperationException(contentType + " not yet implemented");
        }
    }

    /**
     * Decoding happens after splitting on '&' but before looking for '=', so an encoded '=' inside
     * a key moves the split point.
     */
    private void parsePostFormData(int contentLength) throws IOException {
        String data = new String(readPostData(contentLength), "UTF-8");
        String[] strParams = data.split("&");

        for (String s : strParams) {
            try {
                s = URLDecoder.decode(s, "UTF-8");
                int pIndex = s.indexOf("=");
                if (pIndex >= 0) {
                    String key = s.substring(0, pIndex);
                    String value = s.substring(pIndex + 1);
                    postParameters.put(key, value);
                } else {
                    postParameters.put(s, "");
                }
            } catch (UnsupportedEncodingException e) {

            }
        }
    }

    private void parsePostOctetStream(int contentLength) throws IOException {
        postParameters.put("octetStream", readPostData(contentLength));
    }

    /**
     * Reads exactly contentLength bytes, looping because a single read may return fewer; 20000
     * bytes take at least three reads of up to 8192, 8192 and 3616. Zero returns an empty array
     * without reading.
     */
    private byte[] readPostData(int contentLength) throws IOException {
        if (contentLength < 0) {
            throw new IOException("Invalid Content-Length: " + contentLength);
        }

        ByteArrayOutputStream buf = new ByteArrayOutputStream(
            Math.min(contentLength, BUFFER_SIZE));
        byte[] chunk = new byte[BUFFER_SIZE];

        int remaining = contentLength;
        while (remaining > 0) {
            int n = request.read(chunk, 0, Math.min(chunk.length, remaining));
            if (n < 0) throw new IOException("Unexpected end of input");
            buf.write(chunk, 0, n);
            remaining -= n;
        }

        return buf.toByteArray();
    }

    public boolean requestHeaderContains(String name) {
        return requestHeaders.containsKey(name);
    }

    public Object getRequestHeader(String name) {
        return requestHeaders.get(name);
    }

    public Object getRequestCookie(String name) {
        return requestCookies.get(name);
    }

    public Object getGetParameter(String name) {
        return getParameters.get(name);
    }

    public Object getPostParameter(String name) {
        return postParameters.get(name);
    }

    /**
     * Lookup order is POST body, then query string, then cookies, then request headers, so a form
     * field hides a header of the same name.
     */
    public Object getParameter(String name) {
        if (postParameters.containsKey(name)) {
            return postParameters.get(name);
        } else if (getParameters.containsKey(name)) {
            return getParameters.get(name);
        } else if (requestCookies.containsKey(name)) {
            return requestCookies.get(name);
        } else if (requestHeaders.containsKey(name)) {
            return requestHeaders.get(name);
        } else {
            return null;
        }
    }

    public void setResponseHeader(String name, String value) {
        responseHeaders.put(name, value);
    }

    public OutputStream getResponseBody() {
        return responseBody;
    }

    /**
     * Formats in the RFC 1123 style used by HTTP dates, with English day and month names and the
     * GMT zone whatever the device locale.
     */
    public static final String toGMT(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z",
            new DateFormatSymbols(Locale.US));
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(date);
    }

    /**
     * Returns a fixed calendar day in the default time zone; Calendar.set leaves the current time
     * of day in place.
     */
    private Date getDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(2012, Calendar.DECEMBER, 21);
        return calendar.getTime();
    }

    /**
     * The status line always says HTTP/1.0 whatever version the client sent. Headers go out in
     * Properties iteration order, which follows hashing rather than insertion, and an IOException
     * here is swallowed so the caller cannot see a failed write.
     */
    public void sendResponseHead(int code, String desc) {
        try {
            String statusLine = "HTTP/1.0" + " " + code + " " + desc + "\r\n";
            response.write(statusLine.getBytes());
            Logger.log(TAG, statusLine, true);

            if (!responseHeaders.containsKey("Last-Modified")) {
                responseHeaders.put("Last-Modified", toGMT(getDate()));
            }

            if (!responseHeaders.containsKey("Date")) {
                responseHeaders.put("Date", toGMT(new Date()));
            }

            for (Object key : responseHeaders.keySet()) {
                StringBuilder sb = new StringBuilder();
                sb.append(key).append(": ").append(responseHeaders.get(key)).append("\r\n");

                response.write(sb.toString().getBytes());
                Logger.log(TAG, sb.toString(), true);
            }
            response.write("\r\n".getBytes());
            response.flush();

        } catch (IOException e) {

        }
    }

    /**
     * The buffer is reset whether or not it was written, so passing false discards pending bytes
     * and repeated calls can stream the body chunk by chunk.
     */
    public void sendResponseBody(boolean ok) throws IOException {
        try {
            if (ok && !mSocket.isClosed() && responseBody.size() > 0) {
                response.write(responseBody.toByteArray());
                response.flush();
            }
            responseBody.reset();
        } catch (IOException e) {
            throw e;
        }
    }

    public void sendResponseBody() throws IOException {
        sendResponseBody(true);
    }

    /**
     * Closing a socket's output stream also closes the socket, so no further writes are possible
     * after this.
     */
    public void sendResponseEnd() {
        Logger.log(TAG, "========sendResponseEnd()", true);

        try {
            responseBody.close();
            response.close();

        } catch (IOException e) {

            Logger.log(TAG, "!!![sendResponseEnd]: " + e.getMessage(), true);

        }
    }

    /**
     * Stops at the first CR or LF and, after a CR, consumes one more byte as its LF; "Host: x\r\n"
     * returns "Host: x". Bytes become a String in the platform default charset, and a line of 8192
     * bytes or more throws.
     */
    private String readLine() throws IOException {

        byte[] buffer = new byte[BUFFER_SIZE];

        int i;
        int b = 0;
        for (i = 0; i < buffer.length; i++) {
            b = request.read();
            if (b < 0) throw new IOException("Unexpected end of input");
            if (b == '\n' || b == '\r') break;
            buffer[i] = (byte) b;
        }

        if (i == buffer.length) throw new IOException("Input line too long");

        // skip the LF of a CRLF
        if (b == '\r') request.read();

        return new String(buffer, 0, i);
    }

    /**
     * Writes an ad hoc status line, blank lines and the full Java stack trace straight to the
     * client.
     */
    public static void sendDebugErrorResponse(OutputStream response, HttpException ex) {
        PrintStream o = new PrintStream(response);
        o.print("HTTP " + ex.code + " " + ex.getMessage() + "\r\n");
        o.println("\r\n");
        ex.printStackTrace(o);
    }

    public boolean isValidRequest() {
        return validRequest;
    }

    private Socket mSocket;

}
