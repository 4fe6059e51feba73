/*
 * Starts the mod in a separate client process for each test, each with its own temporary home and
 * ports. The tests check whole user paths against servers run inside the test: the first start and
 * the bridge's health page, the Co-Pilot key, chat with its trial and connection errors, the
 * settings screen, browser login with the HUD fade, and a launched server that dies. Commands such
 * as join, key, type, click, wait and screen go through StandInClient. Results are read from chat
 * lines, drawn frames, client.log and files under home/.obnerel.
 */
package com.obnerel.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod's jobs through its start: the stand-in client loading it as Fabric does. */
class StartTest {
    @TempDir
    Path home;

    /**
     * The extra text is appended raw before the closing brace, so it must begin with a comma.
     * local_mode is false, so the port in server_url is where the test's companion listens.
     */
    private static String config(int serverPort, int bridgePort, int authPort, String more) {
        return "{\"local_mode\": false, \"server_url\": \"ws://localhost:" + serverPort + "\", \"bridge_port\": "
                + bridgePort + ", \"auth_port\": " + authPort + more + "}";
    }

    /**
     * The stored tokens T1 and R1 let the mod start logged in, so its chat requests carry Bearer
     * T1.
     */
    private void writeTokens() throws Exception {
        Files.createDirectories(home.resolve(".obnerel"));
        Files.writeString(home.resolve(".obnerel/auth.json"), "{\"access_token\":\"T1\",\"refresh_token\":\"R1\"}");
    }

    private static int get(String url) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(),
                HttpResponse.BodyHandlers.ofString()).statusCode();
    }

    @Test
    void startWritesConfigServesBridgeAndReportsOnceInGame() throws Exception {
        // With no config, the mod writes one with defaults and serves its health page on the
        // default bridge port 9876.
        try (StandInClient client = new StandInClient(home, null)) {
            assertTrue(Files.readString(home.resolve(".obnerel/config.json")).contains("\"bridge_port\": 9876"));
            assertEquals(200, get("http://localhost:9876/health"));
            client.frame();
            // Before a character joins, the not-configured notice has not been posted.
            assertEquals(0, client.count("Server not configured"));

            client.send("join mage 12");
            client.await("[CHAT] [ObneRel] Character loaded: Mage (Level 12)");
            client.await("[CHAT] [ObneRel] Server not configured. Edit ~/.obnerel/config.json");
            client.send("wait 1");
            client.frame();
            // After another second and another frame, only one output line carries the notice, so
            // it is not repeated.
            assertEquals(1, client.count("Server not configured"));
        }
    }

    @Test
    void coPilotKeyOpensTheChatBarAndEscapeClosesIt() throws Exception {
        try (StandInClient client = new StandInClient(home, config(18742, 18741, 18743, ""))) {
            // Key 96 is the Co-Pilot key that opens the bar, and 256 is the Escape key that closes
            // it.
            client.send("key 96");
            client.awaitFrame("[FRAME] CopilotChatBar");
            client.send("key 256");
            assertTrue(client.frame().startsWith("[FRAME] no screen"));
        }
    }

    @Test
    void chatRoundTripAndItsFailures() throws Exception {
        HttpServer companion = HttpServer.create(new InetSocketAddress("127.0.0.1", 18702), 0);
        // The answers are served in order, one per request: a reply, then a trial-exhausted
        // refusal with an upgrade link, then a trial-not-started refusal with a dashboard link.
        Deque<String[]> answers = new ArrayDeque<>(List.of(
                new String[] {"200", "{\"response\": \"Go north\"}"},
                new String[] {"403", "{\"error\": \"trial_exhausted\", \"upgrade_url\": \"https://upgrade.example/x\"}"},
                new String[] {"403", "{\"error\": \"trial_not_started\", \"dashboard_url\": \"https://dashboard.example/y\"}"}));
        List<String> requests = new CopyOnWriteArrayList<>();
        companion.createContext("/chat", exchange -> {
            requests.add(exchange.getRequestHeaders().getFirst("Authorization") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String[] answer = answers.poll();
            if (requests.size() == 2) StandInClient.sleep(2000); // the bar is closed and reopened meanwhile
            byte[] body = answer[1].getBytes(StandardCharsets.UTF_8);
            // With 49 messages remaining, the HUD shows 1/50 trial messages used.
            exchange.getResponseHeaders().set("x-trial-messages-remaining", "49");
            exchange.sendResponseHeaders(Integer.parseInt(answer[0]), body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        companion.start();
        writeTokens();
        try (StandInClient client = new StandInClient(home, config(18702, 18701, 18703, ""))) {
            // Key 96 opens the bar, the text is typed into it, and key 257 sends it.
            client.send("join warrior 3", "key 96", "type where now", "key 257");
            assertTrue(client.awaitFrame("Go north").contains("1/50 trial messages used"));
            // The stored access token goes out as a bearer header, and the typed text goes in the
            // JSON message field.
            assertTrue(requests.get(0).startsWith("Bearer T1 {") && requests.get(0).contains("\"message\":\"where now\""));

            // While the second request is held for 2 s, Escape closes the bar and key 96 reopens
            // it; the refusal must still reach both the chat and the reopened bar.
            client.send("key 96", "type again", "key 257", "key 256", "key 96");
            // The chat line carries the upgrade link taken from the 403 body.
            client.await("[CHAT] §6[ObneRel] §rYour free trial has ended! §e§nClick here to subscribe "
                    + "<https://upgrade.example/x>§r to keep using ObneRel.");
            client.awaitFrame("Your free trial has ended!");

            client.send("type once more", "key 257");
            // trial_not_started shows the dashboard link instead of the upgrade link.
            client.awaitFrame("https://dashboard.example/y");
            assertTrue(requests.get(2).contains("\"message\":\"once more\""), requests.get(2));

            // Stopping the server first makes the fourth message fail at the connection; only
            // three answers are queued.
            companion.stop(0);
            client.send("type and again", "key 257");
            client.awaitFrame("Could not reach companion");
        } finally {
            // Covers a failure that happens before the stop above, so the port is freed for later
            // tests.
            companion.stop(0);
        }
    }

    @Test
    void settingsSaveToConfigAndSendTheNotificationLevel() throws Exception {
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        // The server pushes 30 proactive tips as soon as the mod connects, enough that the oldest
        // ones scroll out of view. It also queues every frame the mod sends.
        WebSocketServer companion = new WebSocketServer(new InetSocketAddress("127.0.0.1", 18712)) {
            @Override public void onOpen(WebSocket conn, ClientHandshake handshake) {
                for (int i = 1; i <= 30; i++) conn.send("{\"type\": \"proactive_message\", \"message\": \"tip " + i + ".\"}");
            }
            @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) {}
            @Override public void onMessage(WebSocket conn, String message) { received.add(message); }
            @Override public void onError(WebSocket conn, Exception ex) {}
            @Override public void onStart() {}
        };
        // Reuse lets the port be bound again soon after an earlier run closed it.
        companion.setReuseAddr(true);
        companion.start();
        writeTokens();
        try (StandInClient client = new StandInClient(home, config(18712, 18711, 18713, ""))) {
            client.send("join mage 5", "key 96");
            // The gear button's line in the frame is split on spaces, with fields 1 and 2 taken as
            // its x and y; the click lands 2 px inside the button.
            String[] gear = client.awaitFrame("tip 30.").lines().filter(l -> l.endsWith("⚙")).findFirst().orElseThrow().split(" ");
            client.send("click " + (Integer.parseInt(gear[1]) + 2) + " " + (Integer.parseInt(gear[2]) + 2));
            client.awaitFrame("[FRAME] CopilotSettingsScreen");

            // HUD button, opacity slider at its middle, max messages, duration slider at its middle, notifications
            client.send("click 100 290", "click 257 290", "click 380 290", "click 509 290", "click 320 316");
            String settings = client.awaitFrame("Notifications: Important");
            // The sliders clicked at their middle read 50% opacity and 33s duration. The settings
            // are saved to config.json at once, as checked below.
            for (String label : List.of("HUD: OFF", "Opacity: 50%", "Max Msgs: 4", "Duration: 33s")) {
                assertTrue(settings.contains(label), label);
            }
            JsonObject saved = JsonParser.parseString(Files.readString(home.resolve(".obnerel/config.json"))).getAsJsonObject();
            assertFalse(saved.get("hud_enabled").getAsBoolean());
            assertEquals(0.5, saved.get("hud_opacity").getAsDouble());
            assertEquals(4, saved.get("hud_max_messages").getAsInt());
            assertEquals(33, saved.get("hud_message_duration_seconds").getAsInt());
            assertEquals("important", saved.get("notification_verbosity").getAsString());
            String update;
            // Other messages may arrive first, so frames are skipped until the settings_update. A
            // 20 s silence yields null, and the assertion below then fails.
            do {
                update = received.poll(20, TimeUnit.SECONDS);
            } while (update != null && !update.contains("settings_update"));
            // Only the notification level is sent to the server; the HUD settings stay local.
            assertEquals("{\"type\":\"settings_update\",\"data\":{\"notification_verbosity\":\"important\"}}", update);

            // With the HUD off, the key opens the settings instead of the chat bar.
            client.send("key 256");
            assertTrue(client.frame().startsWith("[FRAME] no screen"));
            client.send("key 96");
            // With the log at its newest lines, the early tip 3 is not on screen.
            assertFalse(client.awaitFrame("[FRAME] CopilotSettingsScreen").contains("< tip 3."));
            // The wheel up scrolls the log back to older lines.
            client.send("scroll 1");
            assertTrue(client.frame().contains("< tip 3."));
        } finally {
            companion.stop();
        }
    }

    @Test
    void loginFromTheChatBarAndTheHudFadeAndHistory() throws Exception {
        // A 1 s HUD message duration lets the fade be seen after a short wait.
        try (StandInClient client = new StandInClient(home, config(18722, 18721, 18723, ", \"hud_message_duration_seconds\": 1"))) {
            client.send("join shaman 8");
            // With no stored tokens, the mod reports that it is not logged in once a character
            // joins.
            client.awaitFrame("Not logged in.");
            client.send("key 96", "type hello", "key 257");
            // Sending a message while logged out starts the login. The address shown is built from
            // the server_url port and the auth_port callback.
            client.awaitFrame("http://localhost:18722/auth/login?redirect_uri=http://localhost:18723/callback");

            // The test acts as the browser's redirect, calling the callback directly with tokens
            // T2 and R2.
            assertEquals(200, get("http://localhost:18723/callback?access_token=T2&refresh_token=R2"));
            client.awaitFrame("Successfully logged in!");
            assertTrue(Files.readString(home.resolve(".obnerel/auth.json")).contains("\"access_token\":\"T2\""));

            // Collapsed, the newest message fades to its floor; expanded, the history shows in full.
            client.send("wait 3.5");
            // After 3.5 s, well past the 1 s duration, the collapsed HUD still draws the newest
            // message. Its colour prefix has lower first two hex digits than the FF of the
            // expanded history.
            assertTrue(client.frame().contains("#3388CCFF §aSuccessfully logged in!"));
            // Logging in starts the WebSocket client, as client.log shows.
            assertTrue(client.log().contains("WebSocket client started."));
            client.send("key 96");
            String history = client.awaitFrame("[FRAME] CopilotChatBar");
            assertTrue(history.contains("#FF88CCFF Co-Pilot: §eNot logged in."), history);
            assertTrue(history.contains("§eOpening Discord login...§r Log in"), history);
            assertTrue(history.contains("#FF88CCFF Co-Pilot: §aSuccessfully logged in!"), history);
        }
    }

    @Test
    void launchedServerThatDiesOpensTheErrorScreen() throws Exception {
        // The venv's bin/python is the script the launcher runs, and project is given as
        // python_path, so the server logs land in project/data/logs.
        Path venv = home.resolve("venv");
        Path project = home.resolve("project");
        Files.createDirectories(venv.resolve("bin"));
        Files.createDirectories(project);
        // The second launch hangs without ever being healthy; the others die at once.
        Files.writeString(venv.resolve("bin/python"),
                "#!/bin/sh\necho no server here\necho x >> runs\n[ $(wc -l < runs) = 2 ] && exec sleep 60\nexit 1\n");
        assertTrue(venv.resolve("bin/python").toFile().setExecutable(true));
        String paths = ", \"server_port\": 18732, \"python_path\": \"" + project + "\", \"venv_path\": \"" + venv + "\"";
        try (StandInClient client = new StandInClient(home, config(18732, 18731, 18733, paths))) {
            // The first run exits at once, so the error screen points at the server log.
            assertTrue(client.awaitFrame("[FRAME] ErrorScreen").contains("Check data/logs/server.log"));

            client.send("click 200 230"); // Retry
            client.awaitFrame("[FRAME] LoadingScreen");
            // The second launch archived the first run's server.log, which leaves exactly one
            // archive.
            try (var logs = Files.list(project.resolve("data/logs"))) {
                assertEquals(1, logs.filter(p -> p.getFileName().toString().startsWith("server-")).count());
            }
            // The hung run never passes its health check. 15 s here plus up to 20 s of frames go
            // past the 30 s limit that the error names.
            StandInClient.sleep(15_000);
            assertTrue(client.awaitFrame("[FRAME] ErrorScreen").contains("within 30s"));

            client.send("click 200 230"); // Retry again
            // The third run exits at once again, and this is reported as stopping before the
            // server was ready.
            client.awaitFrame("stopped before it was ready");

            client.send("click 400 230"); // Continue Without Server
            assertTrue(client.frame().startsWith("[FRAME] no screen"));
        }
    }
}
