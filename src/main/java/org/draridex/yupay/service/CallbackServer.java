/*
 * Runs an embedded Undertow HTTP server that takes POST callbacks, hands each one to the handler
 * registered for its exact request path and answers with the JSON that handler returns. The
 * constructor reads the body-size limit and the IP allowlist from config. start builds the
 * listener with a graceful-shutdown handler wrapping a BlockingHandler that wraps
 * UnifiedHttpHandler, and stop drains requests in progress before stopping the server. Each
 * request passes, in order, the IP filter, the method check, the path lookup and the body limit
 * before its handler sees an IncomingRequest.
 */
package org.draridex.yupay.service;

import io.undertow.Handlers;
import io.undertow.Undertow;
import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;
import io.undertow.server.handlers.BlockingHandler;
import io.undertow.server.handlers.GracefulShutdownHandler;
import io.undertow.util.Headers;
import io.undertow.util.HttpString;
import io.undertow.util.Methods;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.xnio.Options;
import org.draridex.yupay.Yupay;

public class CallbackServer {

    /**
     * Package-visible so UnifiedHttpHandler can reach the config and the logger through it.
     */
    final Yupay plugin;

    /**
     * Stays null until start builds the server; stop relies on that to tell whether there is
     * anything to shut down.
     */
    private Undertow undertow;

    /**
     * Outermost handler in the chain; it has to wrap everything so that stop can refuse new
     * requests and wait for running ones.
     */
    private GracefulShutdownHandler shutdownHandler;

    /**
     * Keyed by the exact request path; it is a concurrent map because registration and request
     * threads use it at the same time.
     */
    final Map<String, CallbackHandler> callbackHandlers = new ConcurrentHashMap<>();

    /**
     * Upper bound in bytes for a request body, checked against the declared length and again while
     * reading; the default is 65536.
     */
    final int maxBodyBytes;

    /**
     * An empty set means no filtering; otherwise a request is accepted only when its resolved
     * address string equals an entry exactly.
     */
    final Set<String> allowedIps;

    public CallbackServer(Yupay plugin) {
        this.plugin = plugin;
        this.maxBodyBytes = plugin.getConfig().getInt("callback.max-body-size", 65536);
        this.allowedIps = this.loadAllowedIps();
    }

    public void start() {
        try {
            int port = this.plugin.getConfig().getInt("callback.port", 8080);
            String host = this.plugin.getConfig().getString("callback.host", "0.0.0.0");
            int ioThreads = this.plugin.getConfig().getInt("callback.io-threads", 2);
            int workerThreads = this.plugin.getConfig().getInt("callback.worker-threads", 8);
            UnifiedHttpHandler unifiedHandler = new UnifiedHttpHandler(this);
            // BlockingHandler moves each request onto a worker thread, so UnifiedHttpHandler can
            // read the body through a blocking stream and call handlers that may block.
            BlockingHandler blockingHandler = new BlockingHandler(unifiedHandler);
            this.shutdownHandler = Handlers.gracefulShutdown(blockingHandler);
            // Read and write timeouts come from config in milliseconds (10000 each by default),
            // while the buffer size and direct buffers are fixed.
            this.undertow = Undertow.builder().addHttpListener(port, host).setIoThreads(ioThreads).setWorkerThreads(workerThreads).setSocketOption(Options.READ_TIMEOUT, this.plugin.getConfig().getInt("callback.read-timeout-ms", 10000)).setSocketOption(Options.WRITE_TIMEOUT, this.plugin.getConfig().getInt("callback.write-timeout-ms", 10000)).setBufferSize(16384).setDirectBuffers(true).setHandler(this.shutdownHandler).build();
            this.undertow.start();
            // The limit is logged in whole kilobytes, e.g. 65536 bytes shows as 64KB.
            this.plugin.getLogger().info(String.format("[YuPay] \u56de\u8c03\u670d\u52a1\u5668\u5df2\u542f\u52a8 [Undertow] host=%s port=%d io=%d worker=%d maxBody=%dKB", host, port, ioThreads, workerThreads, this.maxBodyBytes / 1024));
            if (!this.allowedIps.isEmpty()) {
                this.plugin.getLogger().info("[YuPay] \u5df2\u542f\u7528 IP \u767d\u540d\u5355\uff0c\u5171 " + this.allowedIps.size() + " \u6761\u89c4\u5219");
            }
        } catch (Exception e) {
            // A failure to build or bind is logged and swallowed, so plugin startup goes on
            // without a callback listener.
            this.plugin.getLogger().log(Level.SEVERE, "[YuPay] \u542f\u52a8\u56de\u8c03\u670d\u52a1\u5668\u5931\u8d25: " + e.getMessage(), e);
        }
    }

    public void stop() {
        // Returns early when start never got as far as building the server.
        if (this.undertow == null) {
            return;
        }
        try {
            // New requests are refused while those under way get up to the grace period to finish.
            this.shutdownHandler.shutdown();
            // The wait is capped by callback.shutdown-grace-ms (3000 by default), and
            // undertow.stop runs afterwards whether or not every request finished.
            this.shutdownHandler.awaitShutdown(this.plugin.getConfig().getInt("callback.shutdown-grace-ms", 3000));
            this.undertow.stop();
            this.plugin.getLogger().info("[YuPay] \u56de\u8c03\u670d\u52a1\u5668\u5df2\u505c\u6b62\uff08\u4f18\u96c5\u5173\u95ed\u5b8c\u6210\uff09");
        } catch (Exception e) {
            this.plugin.getLogger().log(Level.WARNING, "[YuPay] \u505c\u6b62\u56de\u8c03\u670d\u52a1\u5668\u65f6\u51fa\u9519: " + e.getMessage(), e);
        }
    }

    public void registerHandler(String path, CallbackHandler handler) {
        // Registering the same path a second time replaces the first handler.
        this.callbackHandlers.put(path, handler);
        this.plugin.getLogger().info("[YuPay] \u6ce8\u518c\u56de\u8c03\u5904\u7406\u5668: " + path);
    }

    /**
     * Trims each entry and drops blank ones; duplicates collapse in the set, and the result is
     * read-only. A missing or empty list gives an empty set, which turns filtering off.
     */
    private Set<String> loadAllowedIps() {
        List<String> ips = this.plugin.getConfig().getStringList("callback.allowed-ips");
        if (ips == null || ips.isEmpty()) {
            return Collections.emptySet();
        }
        HashSet<String> set = new HashSet<String>(ips.size() * 2);
        for (String ip : ips) {
            String trimmed = ip.trim();
            if (!trimmed.isEmpty()) {
                set.add(trimmed);
            }
        }
        return Collections.unmodifiableSet(set);
    }

    private static class UnifiedHttpHandler
    implements HttpHandler {
        final CallbackServer server;
        
        private UnifiedHttpHandler(final CallbackServer server) {
            this.server = server;
        }

        public void handleRequest(HttpServerExchange exchange) throws Exception {
            HttpString method;
            // The elapsed time covers filtering, body reading, the handler and the response write,
            // and feeds the access log below.
            long startNanos = System.nanoTime();
            String path = exchange.getRequestPath();
            String remoteAddr = this.extractRemoteAddr(exchange);
            String methodStr = exchange.getRequestMethod().toString();
            // The IP filter runs before the method check, so even the GET status probe is refused
            // to addresses outside the list.
            if (!this.server.allowedIps.isEmpty() && !this.server.allowedIps.contains(remoteAddr)) {
                this.server.plugin.getLogger().warning("[YuPay] \u62d2\u7edd\u56de\u8c03\u8bf7\u6c42 \u2014 IP \u4e0d\u5728\u767d\u540d\u5355: " + remoteAddr + " \u2192 " + path);
                this.sendResponse(exchange, 403, "{\"code\":\"FAIL\",\"message\":\"Forbidden\"}");
                return;
            }
            // Any GET on any path answers 200 without a handler lookup, which serves as a liveness
            // check.
            if (Methods.GET.equals(method = exchange.getRequestMethod())) {
                this.sendResponse(exchange, 200, "{\"status\":\"ok\"}");
                return;
            }
            if (!Methods.POST.equals(method)) {
                this.sendResponse(exchange, 405, "{\"code\":\"FAIL\",\"message\":\"Method Not Allowed\"}");
                return;
            }
            // Lookup uses the exact path string, with no prefix or pattern matching.
            CallbackHandler handler = this.server.callbackHandlers.get(path);
            if (handler == null) {
                this.server.plugin.getLogger().warning("[YuPay] \u672a\u627e\u5230\u8def\u5f84\u5bf9\u5e94\u7684\u56de\u8c03\u5904\u7406\u5668: " + path);
                this.sendResponse(exchange, 404, "{\"code\":\"FAIL\",\"message\":\"Not Found\"}");
                return;
            }
            String body = this.readBodySafely(exchange);
            // null from readBodySafely means only that the size limit was hit; a read error comes
            // back as an empty body and still reaches the handler.
            if (body == null) {
                this.server.plugin.getLogger().warning("[YuPay] \u8bf7\u6c42\u4f53\u8d85\u8fc7\u5927\u5c0f\u9650\u5236 " + this.server.maxBodyBytes + " \u5b57\u8282\uff0c\u6765\u81ea: " + remoteAddr);
                this.sendResponse(exchange, 413, "{\"code\":\"FAIL\",\"message\":\"Request Entity Too Large\"}");
                return;
            }
            // Header names are stored lower-cased so lookups are case-insensitive
            final HashMap<String, String> reqHeaders = new HashMap<String, String>();
            exchange.getRequestHeaders().forEach(values -> {
                String name = values.getHeaderName().toString().toLowerCase(Locale.ROOT);
                // Only the first value of a repeated header is kept.
                String first = values.getFirst();
                if (first != null) {
                    reqHeaders.put(name, first);
                }
            });
            IncomingRequest req = new IncomingRequest(methodStr, path, body, reqHeaders, remoteAddr);
            CallbackResult result = null;
            try {
                // The handler runs on the worker thread; an exception it throws becomes a 500
                // response and skips the access log.
                result = handler.handle(req);
            }
            catch (Exception e) {
                this.server.plugin.getLogger().log(Level.SEVERE, "[YuPay] \u56de\u8c03\u5904\u7406\u5668\u629b\u51fa\u672a\u6355\u83b7\u5f02\u5e38: " + path, e);
                this.sendResponse(exchange, 500, "{\"code\":\"FAIL\",\"message\":\"Internal Server Error\"}");
                return;
            }
            this.sendResponse(exchange, result.getStatusCode(), result.getResponseBody());
            long elapsedMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos);
            // The flag is read from config on every request rather than once at start.
            if (this.server.plugin.getConfig().getBoolean("callback.access-log", false)) {
                this.server.plugin.getLogger().info(String.format("[YuPay] %s %s %d \u2014 %dms (from %s)", methodStr, path, result.getStatusCode(), elapsedMs, remoteAddr));
            }
        }

        // Returns null when the body exceeds the configured size limit
        private String readBodySafely(HttpServerExchange exchange) {
            // Rejects early when the client declares an oversize length; a request with no
            // declared length passes here and is held to the limit by the loop below.
            long contentLength = exchange.getRequestContentLength();
            if (contentLength > this.server.maxBodyBytes) {
                return null;
            }
            try (InputStream is = exchange.getInputStream();){
                // The buffer is presized from the declared length, or to 4096 bytes when none is
                // given.
                ByteArrayOutputStream baos = new ByteArrayOutputStream(contentLength > 0L ? (int)contentLength : 4096);
                byte[] buf = new byte[4096];
                int n;
                while ((n = is.read(buf)) != -1) {
                    // Counting while reading also covers chunked or understated bodies. With a
                    // 65536 limit, 63488 bytes already read plus a 4096-byte chunk makes 67584, so
                    // the method returns null.
                    if (baos.size() + n > this.server.maxBodyBytes) {
                        return null;
                    }
                    baos.write(buf, 0, n);
                }
                // Bytes are decoded as UTF-8 whatever charset the request declares.
                return baos.toString(StandardCharsets.UTF_8.name());
            }
            catch (IOException e) {
                this.server.plugin.getLogger().warning("[YuPay] \u8bfb\u53d6\u8bf7\u6c42\u4f53\u5931\u8d25: " + e.getMessage());
                // A read failure yields an empty body rather than null, so it is not reported as
                // too large.
                return "";
            }
        }

        /**
         * Every response, handler results included, is sent with a JSON content type and a
         * Content-Length computed from the UTF-8 bytes; a failed write is only logged.
         */
        private void sendResponse(HttpServerExchange exchange, int statusCode, String body) {
            try {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                exchange.setStatusCode(statusCode);
                exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "application/json; charset=UTF-8");
                exchange.getResponseHeaders().put(Headers.CONTENT_LENGTH, String.valueOf(bytes.length));
                exchange.getResponseSender().send(ByteBuffer.wrap(bytes));
            }
            catch (Exception e) {
                this.server.plugin.getLogger().warning("[YuPay] \u5199\u5165\u54cd\u5e94\u5931\u8d25: " + e.getMessage());
            }
        }

        // Uses the socket address; X-Forwarded-For is only honoured when the peer is a
        // loopback or private-network proxy, taking the address that proxy appended last
        private String extractRemoteAddr(HttpServerExchange exchange) {
            InetSocketAddress socketAddr = exchange.getSourceAddress();
            InetAddress peer = socketAddr != null ? socketAddr.getAddress() : null;
            if (peer == null) {
                // A missing source address becomes the literal string unknown, which passes an
                // active allowlist only if that string is listed.
                return "unknown";
            }
            // Loopback and site-local (private-range) peers are treated as proxies, and their
            // forwarded header is used in place of the socket address.
            if (peer.isLoopbackAddress() || peer.isSiteLocalAddress()) {
                String xff = exchange.getRequestHeaders().getFirst("X-Forwarded-For");
                if (xff != null && !xff.isEmpty()) {
                    // The last comma-separated entry is the one added by the nearest proxy.
                    int comma = xff.lastIndexOf(',');
                    // For a header of the form a, b the result is b; a header without a comma is
                    // used whole after trimming.
                    String last = (comma >= 0 ? xff.substring(comma + 1) : xff).trim();
                    if (!last.isEmpty()) {
                        return last;
                    }
                }
            }
            // Otherwise the peer's textual address is used, so allowlist entries must be written
            // in that same form.
            return peer.getHostAddress();
        }
    }

    /**
     * Read-only view of one request handed to a CallbackHandler; its header map is the lower-cased
     * copy built in handleRequest, which is why getHeader lower-cases its argument.
     */
    public static final class IncomingRequest {
        private final String method;
        private final String path;
        private final String body;
        private final Map<String, String> headers;
        private final String remoteAddr;

        IncomingRequest(String method, String path, String body, Map<String, String> headers, String remoteAddr) {
            this.method = method;
            this.path = path;
            this.body = body;
            this.headers = headers;
            this.remoteAddr = remoteAddr;
        }

        public final String getMethod() {
            return this.method;
        }

        public final String getPath() {
            return this.path;
        }

        public final String getBody() {
            return this.body;
        }

        public final String getHeader(String name) {
            // Lower-casing with Locale.ROOT matches how the keys were stored, and a null name
            // returns null instead of throwing.
            return name == null ? null : this.headers.get(name.toLowerCase(Locale.ROOT));
        }

        public final String getRemoteAddr() {
            return this.remoteAddr;
        }
    }

    /**
     * Value a handler returns; sendResponse writes the status code and body as given and always
     * labels the body as JSON.
     */
    public static final class CallbackResult {
        private final int statusCode;
        private final String responseBody;

        public CallbackResult(int statusCode, String responseBody) {
            this.statusCode = statusCode;
            this.responseBody = responseBody;
        }

        public final int getStatusCode() {
            return this.statusCode;
        }

        public final String getResponseBody() {
            return this.responseBody;
        }
    }

    /**
     * Implemented per path and registered through registerHandler; handle runs on an Undertow
     * worker thread and may block, and any exception it throws is answered with a 500.
     */
    public static interface CallbackHandler {
        public CallbackResult handle(IncomingRequest request);
    }
}
