/*
 * Runs CompanionWsClient end to end against a Java-WebSocket server on 18621, reached through a
 * front socket on 18620. The front answers token refreshes itself and pipes every other connection
 * byte for byte to that server. The test writes config.json and auth.json into ~/.obnerel so the
 * client and AuthManager pick up the front address and the A1/R1 pair. Four queues carry what the
 * server threads see back to the test thread, which polls them in the expected order: connect,
 * send the queued event, refresh and reconnect after 4001, then show the trial message after 4003.
 */
package com.obnerel.bridge.ws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnerel.bridge.auth.AuthManager;
import com.obnerel.bridge.overlay.ChatMessage;
import com.obnerel.bridge.overlay.CopilotMessages;
import com.obnerel.bridge.wynntils.EventListener;
import com.obnerel.bridge.wynntils.GameEvent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.jupiter.api.Test;

/** The client against Java-WebSocket's own server, behind a door that also answers /auth/refresh. */
class CompanionWsClientTest {
    /**
     * Holds the Authorization header of each WebSocket handshake, in the order connections open.
     */
    private final BlockingQueue<String> handshakes = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> frames = new LinkedBlockingQueue<>();
    /**
     * Holds open server-side connections, so the test can push messages and close them with chosen
     * codes.
     */
    private final BlockingQueue<WebSocket> connections = new LinkedBlockingQueue<>();
    /**
     * Holds the raw body of each POST /auth/refresh.
     */
    private final BlockingQueue<String> refreshes = new LinkedBlockingQueue<>();

    /** Answers POST /auth/refresh with a new pair and passes everything else to the WebSocket server. */
    private void door(Socket socket, int webSocketPort) {
        // try-with-resources closes the client socket whichever branch returns or throws.
        try (socket) {
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) head.write(in.read());
            String request = head.toString(StandardCharsets.ISO_8859_1);
            if (request.startsWith("POST /auth/refresh")) {
                // Matches case-insensitively so any casing of Content-Length is found. With no
                // such header, the body is taken as empty.
                Matcher length = Pattern.compile("(?i)content-length: (\\d+)").matcher(request);
                // The body is recorded before replying, so the test can check which refresh token
                // was sent.
                refreshes.add(new String(in.readNBytes(length.find() ? Integer.parseInt(length.group(1)) : 0), StandardCharsets.UTF_8));
                // This fixed A2/R2 pair is what the later assertions expect after the 4001 close.
                String body = "{\"access_token\":\"A2\",\"refresh_token\":\"R2\"}";
                // body.length() equals the byte count only because the body is ASCII. Connection:
                // close tells the client not to reuse this socket.
                socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: "
                        + body.length() + "\r\nConnection: close\r\n\r\n" + body).getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            // Any other request is proxied. The header bytes already read are replayed first,
            // since they were consumed from the client stream.
            try (Socket server = new Socket("localhost", webSocketPort)) {
                server.getOutputStream().write(head.toByteArray());
                // Client-to-server copying runs on its own thread while this thread copies server
                // to client, so frames flow both ways at once until either side closes.
                Thread up = new Thread(() -> {
                    try {
                        in.transferTo(server.getOutputStream());
                    } catch (IOException ignored) {
                    }
                });
                up.start();
                server.getInputStream().transferTo(socket.getOutputStream());
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Polls the shared CopilotMessages list every 50 ms for up to 200 rounds, about ten seconds,
     * for any message containing the text.
     */
    private static void awaitMessage(String text) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            if (CopilotMessages.getMessages().stream().map(ChatMessage::getText).anyMatch(t -> t.contains(text))) return;
            Thread.sleep(50);
        }
        throw new AssertionError("No message with " + text);
    }

    @Test
    void bearerEventsProactiveRefreshOn4001AndTrialEndOn4003() throws Exception {
        // Writes into the real home directory; local_mode false and server_url point the client at
        // the front socket rather than straight at the WebSocket server.
        Path dir = Path.of(System.getProperty("user.home"), ".obnerel");
        Files.createDirectories(dir);
        Files.writeString(dir.resolve("config.json"), "{\"local_mode\": false, \"server_url\": \"ws://localhost:18620\"}");
        Files.writeString(dir.resolve("auth.json"), "{\"access_token\":\"A1\",\"refresh_token\":\"R1\"}");
        // The front is bound before the client starts, but the server behind it is not yet up. The
        // door's forward then throws, and the accepted socket is closed.
        ServerSocket front = new ServerSocket(18620);
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = front.accept();
                    // One thread per accepted socket, so a long-lived proxied WebSocket never
                    // blocks a refresh request.
                    new Thread(() -> door(socket, 18621)).start();
                } catch (IOException e) {
                    // accept throws once front is closed in the finally block, which ends this
                    // loop.
                    return;
                }
            }
        });
        // A daemon thread, so this loop alone never keeps the JVM running.
        accept.setDaemon(true);
        accept.start();

        AuthManager auth = new AuthManager();
        // Loads the A1/R1 pair from the auth.json written above.
        assertTrue(auth.loadStoredTokens());
        EventListener listener = new EventListener();
        // Queued before the client exists, this event is expected as the first frame after the
        // client connects.
        listener.enqueueEvent(new GameEvent("quest_update", Map.of("name", "Cook Assistant")));
        CompanionWsClient client = CompanionWsClient.create(listener, auth);
        // The server is down at first: the client backs off and reconnects.
        client.connectAsync();
        // Leaves the client running with nothing behind the front for a while, so it must retry
        // before it can succeed.
        Thread.sleep(300);
        // The callbacks run on the server's threads and only feed the queues the test polls.
        WebSocketServer server = new WebSocketServer(new InetSocketAddress("127.0.0.1", 18621)) {
            @Override public void onOpen(WebSocket conn, ClientHandshake handshake) {
                handshakes.add(handshake.getFieldValue("Authorization"));
                connections.add(conn);
            }
            @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) {}
            @Override public void onMessage(WebSocket conn, String message) { frames.add(message); }
            @Override public void onError(WebSocket conn, Exception ex) {}
            @Override public void onStart() {}
        };
        // Lets the port be bound again straight after an earlier run released it.
        server.setReuseAddr(true);
        server.start();
        try {
            // poll returns null after 10 seconds, which then fails the equality.
            assertEquals("Bearer A1", handshakes.poll(10, TimeUnit.SECONDS));
            // The frame is the GameEvent built above, as type plus data.
            assertEquals("{\"type\":\"quest_update\",\"data\":{\"name\":\"Cook Assistant\"}}", frames.poll(10, TimeUnit.SECONDS));
            WebSocket conn = connections.take();
            // A pushed proactive_message is expected to reach the overlay's message list.
            conn.send("{\"type\": \"proactive_message\", \"message\": \"Level 12!\"}");
            awaitMessage("Level 12!");

            // Code 4001 must make the client send R1 to /auth/refresh and reconnect with A2
            // instead of reusing A1.
            conn.close(4001, "expired");
            assertEquals("{\"refresh_token\":\"R1\"}", refreshes.poll(10, TimeUnit.SECONDS));
            assertEquals("Bearer A2", handshakes.poll(10, TimeUnit.SECONDS));
            // AuthManager itself must hold the refreshed token, not just the handshake.
            assertEquals("A2", auth.getAccessToken());

            // take waits for the reconnected socket, and code 4003 must then bring up the
            // trial-ended text.
            connections.take().close(4003, "trial exhausted");
            awaitMessage("Your free trial has ended!");
        } finally {
            // Runs even when an assertion fails, so ports 18620 and 18621 are released.
            client.shutdown();
            server.stop();
            front.close();
        }
    }
}
