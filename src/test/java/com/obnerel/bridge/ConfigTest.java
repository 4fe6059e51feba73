/*
 * Checks how Config reads ~/.obnerel/config.json at start. A missing file is created with
 * defaults, and a malformed one yields defaults and stays on disk as it was. The HTTP base address
 * comes from server_url only when local_mode is false. Each case goes through load.
 */
package com.obnerel.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class ConfigTest {
    private static final Path FILE = Path.of(System.getProperty("user.home"), ".obnerel", "config.json");

    /** Config as a new start loads it. */
    private static Config load(String json) throws Exception {
        Files.createDirectories(FILE.getParent());
        // Deleting first means a null json really tests the missing-file path, even when an
        // earlier test or run left a file behind.
        Files.deleteIfExists(FILE);
        if (json != null) Files.writeString(FILE, json);
        // Setting the private static instance back to null before Config.load() lets each case
        // begin as a fresh start would, whatever an earlier test loaded.
        Field instance = Config.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return Config.load();
    }

    @Test
    void missingFileIsWrittenWithDefaults() throws Exception {
        Config config = load(null);
        var saved = JsonParser.parseString(Files.readString(FILE)).getAsJsonObject();
        assertEquals(9876, saved.get("bridge_port").getAsInt());
        assertEquals("", saved.get("python_path").getAsString());
        assertTrue(saved.get("hud_enabled").getAsBoolean());
        assertEquals("http://localhost:8080", config.getHttpBaseUrl());
    }

    @Test
    void malformedFileGivesDefaultsAndIsLeftAlone() throws Exception {
        Config config = load("{ \"bridge_port\": ");
        assertEquals(9876, config.getBridgePort());
        assertEquals(0.67, config.getHudOpacity());
        // The broken text is still on disk, so a parse failure does not overwrite the user's file
        // with defaults.
        assertEquals("{ \"bridge_port\": ", Files.readString(FILE));
    }

    @Test
    void httpBaseUrlFollowsServerUrlOnlyOutsideLocalMode() throws Exception {
        // Without local_mode set to false, server_url is ignored and the local default address is
        // used.
        assertEquals("http://localhost:8080", load("{\"server_url\": \"wss://companion.example/\"}").getHttpBaseUrl());
        Config remote = load("{\"local_mode\": false, \"server_url\": \"wss://companion.example/\", \"bridge_port\": 1234}");
        // wss becomes https and the trailing slash is dropped; the auth port keeps its default
        // 9877 even though bridge_port was changed.
        assertEquals("https://companion.example", remote.getHttpBaseUrl());
        assertEquals(1234, remote.getBridgePort());
        assertEquals(9877, remote.getAuthPort());
        // ws maps to http and an explicit port such as 9000 is kept.
        assertEquals("http://companion.example:9000", load("{\"local_mode\": false, \"server_url\": \"ws://companion.example:9000\"}").getHttpBaseUrl());
    }
}
