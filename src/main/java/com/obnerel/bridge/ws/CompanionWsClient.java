package com.obnerel.bridge.ws;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obnerel.bridge.Config;
import com.obnerel.bridge.auth.AuthManager;
import com.obnerel.bridge.overlay.CopilotMessages;
import com.obnerel.bridge.wynntils.EventListener;
import com.obnerel.bridge.wynntils.GameEvent;

import java.net.ConnectException;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WebSocket client that connects to the ObneRel AI companion server
 * and streams game events from a {@link EventListener} to the server in real time.
 *
 * <h3>Lifecycle</h3>
 * <pre>
 *   CompanionWsClient client = CompanionWsClient.create(eventListener, authManager);
 *   client.connectAsync();
 *   // … later …
 *   client.shutdown();
 * </pre>
 *
 * <h3>Event flow</h3>
 * <ol>
 *   <li>On successful connection a poll timer is started.</li>
 *   <li>Every few hundred milliseconds, {@link EventListener#getAndDrainEvents()}
 *       is called; any events are serialised to JSON and sent to the server.</li>
 *   <li>Incoming messages of type {@code "proactive_message"} are forwarded to
 *       {@link CopilotMessages}.</li>
 * </ol>
 *
 * <h3>Reconnection</h3>
 * <p>Reconnection is handled by this class with its own exponential back-off
 * timer. If the server closes the connection the client schedules a reconnect attempt.</p>
 */
public class CompanionWsClient extends WebSocketClient {

    private static final Logger LOGGER = LoggerFactory.getLogger("obnerel");
    private static final Gson GSON = new Gson();

    /** Initial reconnection delay in milliseconds. */
    private static final long INITIAL_BACKOFF_MS = 1000L;

    /** Maximum reconnection delay in milliseconds. */
    private static final long MAX_BACKOFF_MS = 30000L;

    /** How often the poll timer drains the EventListener queue (ms). */
    private static final long EVENT_POLL_INTERVAL_MS = 500L;

    /** WebSocket close code for expired JWT — client should refresh token then reconnect. */
    private static final int CLOSE_CODE_AUTH_EXPIRED = 4001;

    /** WebSocket close code for trial exhaustion — show upgrade message, reconnect slowly. */
    private static final int CLOSE_CODE_TRIAL_EXHAUSTED = 4003;

    private final EventListener eventListener;
    private final AuthManager authManager;
    private final AtomicBoolean shutdownRequested = new AtomicBoolean(false);
    private final AtomicLong currentBackoff = new AtomicLong(INITIAL_BACKOFF_MS);
    private Timer eventPollTimer;
    private Timer reconnectTimer;

    /**
     * Creates a new WebSocket client (not yet connected).
     *
     * @param serverUri     the WebSocket URI (e.g. {@code ws://localhost:8080/bridge/ws})
     * @param httpHeaders   HTTP headers to send with the upgrade request (e.g. auth)
     * @param eventListener the {@link EventListener} that produces game events
     * @param authManager   the {@link AuthManager} for reactive 4001 token refresh (may be null)
     */
    public CompanionWsClient(URI serverUri, Map<String, String> httpHeaders,
                             EventListener eventListener, AuthManager authManager) {
        super(serverUri, httpHeaders);
        this.eventListener = eventListener;
        this.authManager = authManager;

        setConnectionLostTimeout(0); // disable built-in watchdog, we manage reconnect ourselves
    }

    /**
     * Factory method that builds a client from the current {@link Config}.
     *
     * <p>Uses JWT auth ({@code Authorization: Bearer <token>}) if a valid
     * AuthManager is provided and the user is authenticated. Falls back to
     * the legacy API key if present. If neither is available the client is
     * created without an Authorization header.</p>
     *
     * <p>Also registers a token refresh callback on the AuthManager so that
     * the WebSocket reconnects with a new JWT when a token refresh succeeds.</p>
     *
     * @param eventListener the event listener to attach
     * @return a configured client
     */
    public static CompanionWsClient create(EventListener eventListener) {
        return create(eventListener, null);
    }

    public static CompanionWsClient create(EventListener eventListener, AuthManager authManager) {
        Config config = Config.get();

        Map<String, String> headers = buildAuthHeaders(authManager);

        URI uri = buildWsUri(config);

        CompanionWsClient client = new CompanionWsClient(uri, headers, eventListener, authManager);

        // Wire up token refresh → reconnect
        if (authManager != null) {
            // This callback completes a successful 4001 refresh started in onClose. The reconnect
            // comes through reconnectWithNewToken here, not from onClose.
            authManager.setOnTokenRefreshed(() -> {
                LOGGER.info("[ObneRel] Token refreshed — reconnecting WebSocket with new token.");
                client.reconnectWithNewToken();
            });
        }

        return client;
    }

    /**
     * Build the WebSocket URI from config.
     */
    private static URI buildWsUri(Config config) {
        String baseUrl = config.getServerUrl();
        // Only one trailing slash is removed before "/bridge/ws" is appended. A base ending in two
        // slashes keeps one extra.
        if (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }
        return URI.create(baseUrl + "/bridge/ws");
    }

    /**
     * Build the authentication headers for the WebSocket handshake.
     * Prefers JWT Bearer token; falls back to legacy API key.
     */
    private static Map<String, String> buildAuthHeaders(AuthManager authManager) {
        // When no credential exists this returns an empty map, not null, and the handshake goes
        // out without Authorization. Both kinds of credential use the same Bearer form.
        Map<String, String> headers = new HashMap<>();

        // Prefer JWT auth
        if (authManager != null && authManager.isAuthenticated()) {
            String jwt = authManager.getAccessToken();
            if (jwt != null && !jwt.isEmpty()) {
                headers.put("Authorization", "Bearer " + jwt);
                LOGGER.info("[ObneRel] Using JWT auth for WebSocket connection");
                return headers;
            }
        }

        // Fallback: legacy API key
        String apiKey = Config.get().getApiKey();
        if (apiKey != null && !apiKey.isEmpty()) {
            headers.put("Authorization", "Bearer " + apiKey);
            LOGGER.info("[ObneRel] Using API key auth for WebSocket connection");
        }

        return headers;
    }

    // ------------------------------------------------------------------
    // WebSocketClient overrides
    // ------------------------------------------------------------------

    @Override
    public void onOpen(ServerHandshake handshakedata) {
        LOGGER.info("[ObneRel] WebSocket connected to companion server");

        // Reset backoff on successful connect
        currentBackoff.set(INITIAL_BACKOFF_MS);

        // Start the event poll timer
        startEventPolling();

        // Send any events that were queued before connection
        drainAndSendEvents();
    }

    @Override
    public void onMessage(String message) {
        try {
            // A non-object payload, or a non-string type or message, throws here or below and
            // lands in the catch. A malformed frame is only logged and never closes the
            // connection.
            JsonObject json = JsonParser.parseString(message).getAsJsonObject();
            String type = json.has("type") ? json.get("type").getAsString() : "";

            if ("proactive_message".equals(type)) {
                // A missing or empty message is dropped without logging. Only non-empty text
                // reaches CopilotMessages.
                String text = json.has("message") ? json.get("message").getAsString() : "";
                if (!text.isEmpty()) {
                    CopilotMessages.addProactive(text);
                    // The preview keeps the first 80 characters plus "...", so a 200-character
                    // message logs 83.
                    LOGGER.info("[ObneRel] Received proactive message: {}", text.length() > 80 ? text.substring(0, 80) + "..." : text);
                }
            } else {
                LOGGER.debug("[ObneRel] Received WS message of type '{}': {}", type, message);
            }
        } catch (Exception e) {
            LOGGER.warn("[ObneRel] Failed to parse WS message: {}", message, e);
        }
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        LOGGER.info("[ObneRel] WebSocket closed (code={}, reason={}, remote={})", code, reason, remote);
        // Polling stops before any reconnect is scheduled, so no drain runs while closed. onOpen
        // starts it again.
        stopEventPolling();

        // Trial exhaustion (4003) — show upgrade message, reconnect at the slowest rate
        if (code == CLOSE_CODE_TRIAL_EXHAUSTED) {
            LOGGER.info("[ObneRel] Trial exhausted (WS 4003) — showing upgrade message");
            CopilotMessages.addSystem("\u00a76Your free trial has ended!\u00a7r Subscribe at \u00a7e\u00a7nhttps://companion.example/upgrade\u00a7r \u00a76to keep using ObneRel.");
            // Schedule a slow recheck in case they subscribe
            currentBackoff.set(MAX_BACKOFF_MS);
        }

        // 4001 = JWT expired server-side; refresh token then reconnect
        if (code == CLOSE_CODE_AUTH_EXPIRED && authManager != null) {
            // Reached only when an AuthManager exists. Without one, a 4001 takes the normal
            // backoff path below and reconnects with the unchanged headers.
            LOGGER.info("[ObneRel] Server closed connection due to expired auth (4001) — refreshing token...");
            // refreshAccessToken is called synchronously, so it runs on its own daemon thread
            // instead of the socket's callback thread.
            Thread refreshThread = new Thread(() -> {
                if (authManager.refreshAccessToken()) {
                    // Don't schedule a reconnect here. refreshAccessToken() fires
                    // the onTokenRefreshed callback on success, which calls
                    // reconnectWithNewToken() and schedules the reconnect with the
                    // fresh token.
                    LOGGER.info("[ObneRel] Token refreshed after 4001 — reconnect will follow.");
                } else {
                    LOGGER.warn("[ObneRel] Token refresh failed after 4001 — falling back to backoff reconnect.");
                    scheduleReconnect();
                }
            }, "obnerel-4001-refresh");
            refreshThread.setDaemon(true);
            refreshThread.start();
            return; // Don't schedule a normal backoff reconnect; the refresh thread handles it
        }

        // Normal close — schedule reconnect with backoff
        scheduleReconnect();
    }

    @Override
    public void onError(Exception ex) {
        // Refused connections are expected while the server is down and recur on every backoff
        // attempt, so they log at debug.
        if (ex instanceof ConnectException) {
            LOGGER.debug("[ObneRel] WebSocket connection failed: {}", ex.getMessage());
        } else {
            LOGGER.warn("[ObneRel] WebSocket error", ex);
        }
        // The onClose callback will handle scheduling the reconnect
    }

    // ------------------------------------------------------------------
    // Event polling
    // ------------------------------------------------------------------

    private void startEventPolling() {
        // Any previous poller is cancelled first, so a repeated onOpen never leaves two timers
        // draining the same queue.
        stopEventPolling();
        eventPollTimer = new Timer("obnerel-event-poll", true);
        // The fixed-rate timer first runs 500 ms after open, then every 500 ms. Runs that were
        // delayed are followed by catch-up runs.
        eventPollTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                drainAndSendEvents();
            }
        }, EVENT_POLL_INTERVAL_MS, EVENT_POLL_INTERVAL_MS);
    }

    private void stopEventPolling() {
        if (eventPollTimer != null) {
            eventPollTimer.cancel();
            eventPollTimer = null;
        }
    }

    private void drainAndSendEvents() {
        try {
            // Guard: skip if WebSocket is not open
            if (!isOpen()) return;

            // Events are drained only while the socket is open. While it is closed they stay
            // queued in the EventListener and go out after the next onOpen.
            List<GameEvent> events = eventListener.getAndDrainEvents();
            int sent = 0;
            for (GameEvent event : events) {
                String json = GSON.toJson(event);
                LOGGER.info("[ObneRel] Sending event over WS: {} — {}", event.getType(), json);
                try {
                    send(json);
                } catch (WebsocketNotConnectedException e) {
                    // A drop mid-batch re-queues this event and the rest for the next onOpen.
                    events.subList(sent, events.size()).forEach(eventListener::enqueueEvent);
                    throw e;
                }
                sent++;
            }
        } catch (Exception e) {
            LOGGER.warn("[ObneRel] Error sending events over WS", e);
        }
    }

    // ------------------------------------------------------------------
    // Reconnection
    // ------------------------------------------------------------------

    private void scheduleReconnect() {
        // Nothing is retried after shutdown. This guards callers on the connect, refresh and timer
        // threads alike.
        if (shutdownRequested.get()) return;

        // The delay used for this attempt is the value read here, and only the next call sees the
        // doubled one. Starting from 1000 ms the waits run 1000, 2000, 4000, 8000, 16000, then
        // 30000 for every later attempt.
        long backoff = currentBackoff.get();
        LOGGER.info("[ObneRel] Scheduling reconnect in {}ms", backoff);

        // Exponential back-off: double the delay for next time
        currentBackoff.set(Math.min(backoff * 2, MAX_BACKOFF_MS));

        // Only one reconnect is pending at a time. Cancelling the old timer discards its unfired
        // task, so calls from onClose, failed attempts and token refreshes collapse into the
        // newest schedule.
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
        }

        // Daemon timer, so a pending reconnect never keeps the JVM running on exit.
        reconnectTimer = new Timer("obnerel-reconnect", true);
        reconnectTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // This is checked again at fire time because shutdown may come after scheduling
                // but before the delay ends.
                if (shutdownRequested.get()) return;
                try {
                    LOGGER.info("[ObneRel] Attempting WebSocket reconnect...");
                    // If the attempt fails without throwing, onClose runs and schedules the next
                    // try. The catch below covers only failures that throw.
                    reconnect();
                } catch (Exception e) {
                    LOGGER.debug("[ObneRel] Reconnect attempt failed: {}", e.getMessage());
                    // Schedule the next attempt
                    scheduleReconnect();
                }
            }
        }, backoff);
    }

    // ------------------------------------------------------------------
    // Public API
    // ------------------------------------------------------------------

    /**
     * Connects to the companion server. This is non-blocking; the actual
     * connection happens asynchronously.
     */
    public void connectAsync() {
        // The connection is started on a daemon thread so the caller never waits on connection
        // setup.
        Thread connectThread = new Thread(() -> {
            try {
                LOGGER.info("[ObneRel] Connecting to companion server at {}", getURI());
                connect();
            } catch (Exception e) {
                LOGGER.debug("[ObneRel] Initial connect failed: {}", e.getMessage());
                scheduleReconnect();
            }
        }, "obnerel-ws-connect");
        connectThread.setDaemon(true);
        connectThread.start();
    }

    /**
     * Called when a token refresh succeeds.
     * Closes the current connection and reconnects with the new JWT.
     */
    void reconnectWithNewToken() {
        // A token refresh arriving after shutdown must not reopen the connection.
        if (shutdownRequested.get()) return;

        LOGGER.info("[ObneRel] Reconnecting WebSocket with refreshed token...");

        // Close the old connection cleanly
        try {
            // Only an open connection is closed. After a 4001 the socket is already closed and
            // this step is skipped.
            if (isOpen()) {
                close();
            }
        } catch (Exception e) {
            LOGGER.debug("[ObneRel] Error closing old connection: {}", e.getMessage());
        }

        // Rebuild auth headers with the new token
        Map<String, String> newHeaders = buildAuthHeaders(authManager);
        // The headers are replaced before reconnecting so the next handshake carries the new
        // token. Clearing first also drops the old Authorization when the rebuilt map is empty.
        this.clearHeaders();
        for (Map.Entry<String, String> entry : newHeaders.entrySet()) {
            this.addHeader(entry.getKey(), entry.getValue());
        }

        // Reset backoff and schedule a reconnect with the new headers
        currentBackoff.set(INITIAL_BACKOFF_MS);
        // Retries with new credentials start at 1000 ms however far the backoff had grown.
        scheduleReconnect();
    }

    /**
     * Gracefully shuts down the WebSocket connection and all timers.
     */
    public void shutdown() {
        LOGGER.info("[ObneRel] Shutting down WebSocket client...");
        // The flag is set before the timers are cancelled, so a reconnect task or callback already
        // running sees it and does not reschedule.
        shutdownRequested.set(true);
        stopEventPolling();

        if (reconnectTimer != null) {
            reconnectTimer.cancel();
            reconnectTimer = null;
        }

        try {
            // closeBlocking waits for the close to finish. On interrupt, the thread's interrupt
            // flag is set again rather than lost.
            closeBlocking();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            LOGGER.warn("[ObneRel] Interrupted while closing WebSocket");
        } catch (Exception e) {
            LOGGER.debug("[ObneRel] Error closing WebSocket: {}", e.getMessage());
        }
    }
}
