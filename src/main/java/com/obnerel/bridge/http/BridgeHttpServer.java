/*
 * Serves read-only JSON snapshots of the loaded character and its tracked activity over HTTP,
 * bound to the loopback address. start creates the server and maps each path to a handler. Every
 * handler first passes through isGet, then reads the Wynntils Models on a pool thread and hands a
 * map to sendJson, which serializes it and ends the exchange. The running flag is the only
 * lifecycle state: start refuses a second launch while it is set and stop clears it, so stop
 * followed by start builds a fresh server.
 */
package com.obnerel.bridge.http;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.wynntils.core.components.Models;
import com.wynntils.core.text.StyledText;
import com.wynntils.models.activities.type.ActivityType;
import com.wynntils.models.character.type.ClassType;
import com.wynntils.models.elements.type.Skill;
import com.wynntils.utils.type.CappedValue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lightweight embedded HTTP server that exposes live Wynncraft player data
 * and Wynntils activity state on loopback (127.0.0.1).
 *
 * Endpoints:
 *   GET /health  - server status
 *   GET /player  - character info, class, levels, HP/mana, skill points
 *   GET /quests  - Wynntils-tracked quest/dungeon/world event
 */
public class BridgeHttpServer {
    private static final Logger LOGGER = LoggerFactory.getLogger("obnerel");
    /**
     * Pretty printing adds line breaks and indentation to every response body; the one instance is
     * shared by all handler threads.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private HttpServer server;
    /**
     * Set only after the server has started, so a failed bind leaves it false and a later start
     * may retry.
     */
    private boolean running = false;

    // ------------------------------------------------------------------ lifecycle

    public void start(int port) {
        if (running) {
            LOGGER.warn("[ObneRel] HTTP server already running");
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            // Each request runs on a thread from a cached pool, so a slow handler does not hold up
            // other requests; the threads are daemons named obnerel-http and never keep the JVM
            // alive on their own.
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "obnerel-http");
                t.setDaemon(true);
                return t;
            }));
            // Contexts match by path prefix, so a request to /player/extra also reaches
            // handlePlayer.
            server.createContext("/health",  this::handleHealth);
            server.createContext("/player",  this::handlePlayer);
            server.createContext("/quests",  this::handleQuests);
            server.start();
            running = true;
            LOGGER.info("[ObneRel] HTTP server started on 127.0.0.1:{}", port);
        } catch (IOException e) {
            // A bind failure, such as the port already being in use, is only logged; running stays
            // false and isRunning reports that.
            LOGGER.error("[ObneRel] Failed to start HTTP server on port {}", port, e);
        }
    }

    public void stop() {
        if (server != null && running) {
            // Waits up to one second for open exchanges to finish before closing; on a server that
            // never started, stop does nothing.
            server.stop(1);
            running = false;
            LOGGER.info("[ObneRel] HTTP server stopped");
        }
    }

    public boolean isRunning() {
        return running;
    }

    // ------------------------------------------------------------------ handlers

    private void handleHealth(HttpExchange exchange) throws IOException {
        // A non-GET request has already been sent a 405 reply inside isGet, so the handler only
        // returns.
        if (!isGet(exchange)) return;
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("status", "ok");
        sendJson(exchange, 200, body);
    }

    private void handlePlayer(HttpExchange exchange) throws IOException {
        if (!isGet(exchange)) return;
        try {
            // Checked before any other read, so between characters the caller gets a 503 with a
            // fixed error code instead of partial data.
            if (!Models.Character.hasCharacter()) {
                sendJson(exchange, 503, Map.of(
                        "error", "no_character",
                        "message", "No character is currently loaded"
                ));
                return;
            }

            Map<String, Object> body = new LinkedHashMap<>();

            // Identity
            ClassType classType = Models.Character.getClassType();
            body.put("class_type",      classType != null ? classType.getName() : "Unknown");
            body.put("character_id",    Models.Character.getId());
            body.put("is_reskinned",    Models.Character.isReskinned());

            // Levels
            body.put("level", Models.CharacterStats.getLevel());

            // Capped values become nested objects with current and max; for xp the whole-number
            // percentage from getPercentageInt is added as well.
            CappedValue combatLevel = Models.CombatXp.getCombatLevel();
            body.put("combat_level", Map.of(
                    "current", combatLevel.current(),
                    "max",     combatLevel.max()
            ));

            CappedValue xp = Models.CombatXp.getXp();
            body.put("xp", Map.of(
                    "current",    xp.current(),
                    "max",        xp.max(),
                    "percentage", xp.getPercentageInt()
            ));

            // Health & Mana (Optional may be absent when not yet available)
            Optional<CappedValue> hp = Models.CharacterStats.getHealth();
            if (hp.isPresent()) {
                CappedValue h = hp.get();
                body.put("health", Map.of("current", h.current(), "max", h.max()));
            } else {
                body.put("health", null);
            }

            Optional<CappedValue> mana = Models.CharacterStats.getMana();
            if (mana.isPresent()) {
                CappedValue m = mana.get();
                body.put("mana", Map.of("current", m.current(), "max", m.max()));
            } else {
                body.put("mana", null);
            }

            // Skill points
            Map<String, Integer> skillPoints = new LinkedHashMap<>();
            // One entry per Skill constant, keyed by its lowercased display name, in enum order
            // because the map keeps insertion order.
            for (Skill skill : Skill.values()) {
                skillPoints.put(
                        skill.getDisplayName().toLowerCase(),
                        Models.SkillPoint.getTotalSkillPoints(skill)
                );
            }
            body.put("skill_points", skillPoints);

            sendJson(exchange, 200, body);
        } catch (Exception e) {
            LOGGER.error("[ObneRel] Error handling /player request", e);
            sendJson(exchange, 500, Map.of("error", "internal_error",
                    "message", e.getMessage() != null ? e.getMessage() : "Unknown error"));
        }
    }

    private void handleQuests(HttpExchange exchange) throws IOException {
        if (!isGet(exchange)) return;
        try {
            if (!Models.Character.hasCharacter()) {
                sendJson(exchange, 503, Map.of(
                        "error", "no_character",
                        "message", "No character is currently loaded"
                ));
                return;
            }

            Map<String, Object> body = new LinkedHashMap<>();
            // The tracking flag is read here and again for the branch; in the else branch the
            // three tracked fields are put as null entries.
            body.put("tracking", Models.Activity.isTracking());

            if (Models.Activity.isTracking()) {
                String trackedName = Models.Activity.getTrackedName();
                body.put("tracked_name", trackedName);

                ActivityType trackedType = Models.Activity.getTrackedType();
                // The activity type is reported by its enum constant name, and the task text has
                // its formatting removed by getStringWithoutFormatting.
                body.put("tracked_type", trackedType != null ? trackedType.name() : null);

                StyledText trackedTask = Models.Activity.getTrackedTask();
                body.put("tracked_task", trackedTask != null ? trackedTask.getStringWithoutFormatting() : null);
            } else {
                body.put("tracked_name", null);
                body.put("tracked_type", null);
                body.put("tracked_task", null);
            }

            sendJson(exchange, 200, body);
        } catch (Exception e) {
            LOGGER.error("[ObneRel] Error handling /quests request", e);
            sendJson(exchange, 500, Map.of("error", "internal_error",
                    "message", e.getMessage() != null ? e.getMessage() : "Unknown error"));
        }
    }

    // ------------------------------------------------------------------ helpers

    private boolean isGet(HttpExchange exchange) throws IOException {
        // The method check ignores case, so get is accepted too; any other method gets a 405 body,
        // and the caller must stop because the response is already sent.
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            sendJson(exchange, 405, Map.of("error", "method_not_allowed"));
            return false;
        }
        return true;
    }

    private void sendJson(HttpExchange exchange, int statusCode, Object body) throws IOException {
        // The length passed to sendResponseHeaders is the UTF-8 byte count, not the character
        // count: a body containing é is one longer in bytes than in chars.
        String json = GSON.toJson(body);
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // CORS — allow requests from any origin
        exchange.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
        // Both headers must be set before this call; later changes would not be sent.
        exchange.sendResponseHeaders(statusCode, bytes.length);
        // Closing the body stream in try-with-resources completes the exchange, which is what ends
        // each request.
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
