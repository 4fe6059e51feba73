package com.obnerel.bridge.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnerel.bridge.overlay.ChatMessage;
import com.obnerel.bridge.overlay.CopilotMessages;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AuthManagerTest {
    private static final Path DIR = Path.of(System.getProperty("user.home"), ".obnerel");

    @BeforeAll
    static void config() throws Exception {
        Files.createDirectories(DIR);
        // local_mode false makes the ws address on 18631 the HTTP base for /auth/login and
        // /auth/refresh.
        Files.writeString(DIR.resolve("config.json"), "{\"local_mode\": false, \"server_url\": \"ws://localhost:18631\"}");
    }

    @BeforeEach
    void noStoredTokens() throws Exception {
        // Without this, tokens saved by one test would let the next test start logged in.
        Files.deleteIfExists(DIR.resolve("auth.json"));
    }

    /**
     * Makes the request the browser's redirect would make to the loopback server, and returns its
     * status.
     */
    private static int callback(int port, String query) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/callback?" + query)).build(),
                HttpResponse.BodyHandlers.ofString()).statusCode();
    }

    @Test
    void loginThroughTheCallbackKeepsTokensForTheNextStart() throws Exception {
        AuthManager auth = new AuthManager();
        assertFalse(auth.loadStoredTokens());
        // Each test uses its own callback port, so a server still bound from another test cannot
        // clash with it.
        CompletableFuture<Void> login = auth.startLoginFlow(18632);
        // No browser here, so the address goes to the HUD.
        List<ChatMessage> messages = CopilotMessages.getMessages();
        assertTrue(messages.get(messages.size() - 1).getText()
                .endsWith("visit: http://localhost:18631/auth/login?redirect_uri=http://localhost:18632/callback"));

        // %2B decodes to +, so the stored token is A+1; URLDecoder would turn a bare + in the
        // query into a space.
        assertEquals(200, callback(18632, "access_token=A%2B1&refresh_token=R1"));
        login.get(5, TimeUnit.SECONDS);
        assertEquals("A+1", auth.getAccessToken());
        // A new instance reading auth.json shows that the tokens outlast the manager that saved
        // them.
        AuthManager nextStart = new AuthManager();
        assertTrue(nextStart.loadStoredTokens());
        assertEquals("A+1", nextStart.getAccessToken());
    }

    @Test
    void callbackWithoutTokensFailsTheLogin() throws Exception {
        AuthManager auth = new AuthManager();
        CompletableFuture<Void> login = auth.startLoginFlow(18633);
        // Without both tokens, the callback answers 400 and fails the future, which get wraps in
        // an ExecutionException.
        assertEquals(400, callback(18633, "error=access_denied"));
        assertThrows(ExecutionException.class, () -> login.get(5, TimeUnit.SECONDS));
        assertFalse(auth.isAuthenticated());
    }

    @Test
    void refusedRefreshLogsOut() throws Exception {
        List<String> bodies = new CopyOnWriteArrayList<>();
        // Bound on the config's port so refreshAccessToken reaches it; every refresh is refused
        // with a 401.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18631), 0);
        server.createContext("/auth/refresh", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
        });
        server.start();
        try {
            Files.writeString(DIR.resolve("auth.json"), "{\"access_token\":\"A1\",\"refresh_token\":\"R1\"}");
            AuthManager auth = new AuthManager();
            assertTrue(auth.loadStoredTokens());
            AtomicBoolean refreshed = new AtomicBoolean();
            auth.setOnTokenRefreshed(() -> refreshed.set(true));

            assertFalse(auth.refreshAccessToken());
            // The refresh token is sent as a one-field JSON body.
            assertEquals(List.of("{\"refresh_token\":\"R1\"}"), bodies);
            assertFalse(refreshed.get());
            // The 401 clears both tokens, and the refresh callback does not run because the
            // refresh failed.
            assertFalse(auth.isAuthenticated());
            // The cleared pair was saved to auth.json with null fields, which Gson leaves out by
            // default, so the next start finds no access token.
            assertFalse(new AuthManager().loadStoredTokens());
        } finally {
            server.stop(0);
        }
    }
}
