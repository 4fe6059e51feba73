package com.obnerel.bridge.auth;

import com.google.gson.Gson;
import com.obnerel.bridge.BridgeMod;
import com.obnerel.bridge.Config;
import com.obnerel.bridge.overlay.CopilotMessages;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Desktop;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the companion server's access and refresh tokens, kept in auth.json in the config
 * directory. Login runs in the browser: the server's /auth/login redirects to a loopback callback
 * server on the auth port with both tokens in the query.
 */
public class AuthManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(BridgeMod.MOD_ID);
    private static final Gson GSON = new Gson();

    private volatile String accessToken;
    private volatile String refreshToken;
    private volatile Runnable onTokenRefreshed;
    private HttpServer callbackServer;

    /** The token pair as stored on disk and as the server's /auth/refresh returns it. */
    private record Tokens(String access_token, String refresh_token) {}

    /** Loads the tokens saved by an earlier login. Returns whether an access token was found. */
    public boolean loadStoredTokens() {
        try {
            Path file = tokenFile();
            if (!Files.exists(file)) return false;
            Tokens tokens = GSON.fromJson(Files.readString(file), Tokens.class);
            if (tokens != null) {
                accessToken = tokens.access_token();
                refreshToken = tokens.refresh_token();
            }
        } catch (Exception e) {
            LOGGER.warn("[ObneRel] Could not read stored auth tokens: {}", e.getMessage());
        }
        return isAuthenticated();
    }

    public boolean isAuthenticated() {
        String token = accessToken;
        return token != null && !token.isEmpty();
    }

    public String getAccessToken() { return accessToken; }

    /** Runs after each successful refresh, on the refreshing thread. */
    public void setOnTokenRefreshed(Runnable callback) { this.onTokenRefreshed = callback; }

    /**
     * Starts the browser login. The future completes once the callback on authPort has received
     * both tokens, and fails when it receives none or the callback server cannot start.
     */
    public synchronized CompletableFuture<Void> startLoginFlow(int authPort) {
        // A pending login's callback server gives way to the new one.
        shutdown();
        CompletableFuture<Void> result = new CompletableFuture<>();
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", authPort), 0);
            server.createContext("/callback", exchange -> handleCallback(exchange, server, result));
            server.start();
            callbackServer = server;
        } catch (IOException e) {
            LOGGER.error("[ObneRel] Could not start the login callback server on port {}", authPort, e);
            result.completeExceptionally(e);
            return result;
        }

        String loginUrl = Config.get().getHttpBaseUrl() + "/auth/login?redirect_uri=http://localhost:" + authPort + "/callback";
        LOGGER.info("[ObneRel] Login address: {}", loginUrl);
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(URI.create(loginUrl));
                return result;
            }
        } catch (Exception e) {
            LOGGER.warn("[ObneRel] Could not open the browser: {}", e.getMessage());
        }
        CopilotMessages.addSystem("\u00a7cCould not open browser.\u00a7r To log in, visit: " + loginUrl);
        return result;
    }

    private void handleCallback(HttpExchange exchange, HttpServer server, CompletableFuture<Void> result) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String access = query.get("access_token");
        String refresh = query.get("refresh_token");
        boolean ok = access != null && !access.isEmpty() && refresh != null && !refresh.isEmpty();

        byte[] body = (ok ? "Logged in. You can close this window and return to the game."
                : "Login failed: no tokens were received.").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(ok ? 200 : 400, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
        synchronized (this) {
            if (callbackServer == server) callbackServer = null;
        }
        server.stop(0);
        if (ok) {
            saveTokens(access, refresh);
            result.complete(null);
        } else {
            result.completeExceptionally(new IOException("Login callback received no tokens"));
        }
    }

    /**
     * Trades the refresh token for a new pair at the server's /auth/refresh. On success the new
     * pair is saved and the refresh callback runs; a refused refresh token logs the player out.
     */
    public boolean refreshAccessToken() {
        String refresh = refreshToken;
        if (refresh == null || refresh.isEmpty()) return false;
        try {
            URI uri = URI.create(Config.get().getHttpBaseUrl() + "/auth/refresh");
            HttpURLConnection conn = (HttpURLConnection) uri.toURL().openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setDoOutput(true);
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(GSON.toJson(Map.of("refresh_token", refresh)).getBytes(StandardCharsets.UTF_8));
            }
            int status = conn.getResponseCode();
            if (status != 200) {
                LOGGER.warn("[ObneRel] Token refresh refused (HTTP {})", status);
                if (status == 401) saveTokens(null, null);
                return false;
            }
            Tokens tokens = GSON.fromJson(new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8), Tokens.class);
            if (tokens == null || tokens.access_token() == null) return false;
            saveTokens(tokens.access_token(), tokens.refresh_token() != null ? tokens.refresh_token() : refresh);
        } catch (Exception e) {
            LOGGER.warn("[ObneRel] Token refresh failed: {}", e.getMessage());
            return false;
        }
        Runnable callback = onTokenRefreshed;
        if (callback != null) callback.run();
        return true;
    }

    /** Stops a pending login's callback server. */
    public synchronized void shutdown() {
        if (callbackServer != null) {
            callbackServer.stop(0);
            callbackServer = null;
        }
    }

    private void saveTokens(String access, String refresh) {
        accessToken = access;
        refreshToken = refresh;
        try {
            Files.createDirectories(tokenFile().getParent());
            Files.writeString(tokenFile(), GSON.toJson(new Tokens(access, refresh)));
        } catch (IOException e) {
            LOGGER.warn("[ObneRel] Could not save auth tokens: {}", e.getMessage());
        }
    }

    private static Path tokenFile() {
        return Config.get().getConfigDir().resolve("auth.json");
    }
}
