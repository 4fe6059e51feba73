/*
 * Loads, holds and saves the bridge's settings as a single lazily created instance backed by a
 * JSON file in the user's home directory. load() builds the instance on its first call, writing a
 * defaults file when none exists and otherwise replacing the defaults with what Gson parses; later
 * calls to load() or get() return that same object. Getters derive connection values from the
 * fields, with local_mode overriding server_url and api_key, and setters change only memory until
 * save() rewrites the whole file.
 */
package com.obnerel.bridge;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process-wide settings backed by ~/.obnerel/config.json. Gson maps the snake_case field names
 * directly to JSON keys, so renaming a field changes the file format.
 */
public class Config {
    private static final Logger LOGGER = LoggerFactory.getLogger(BridgeMod.MOD_ID);
    /**
     * Pretty printing keeps the written config.json readable for hand edits; Gson skips static
     * fields, so only the instance settings appear in the file.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path CONFIG_DIR = Paths.get(System.getProperty("user.home"), ".obnerel");
    private static final Path CONFIG_FILE = CONFIG_DIR.resolve("config.json");

    /**
     * Null until the first load(); after that every load() and get() returns this object, so a
     * setter called anywhere is seen everywhere.
     */
    private static Config instance;

    // Config fields - defaults set for zero-config local mode
    private boolean local_mode = true;
    private String python_path = "";
    private String venv_path = "";
    private int server_port = 8080;
    private String server_url = "ws://localhost:8080";
    private String api_key = "";
    private String supabase_anon_key = "";              // Supabase anon key
    private int bridge_port = 9876;
    private int auth_port = 9877;
    private String notification_verbosity = "chatty";

    private Config() {
        // Private constructor - use Config.load()
    }

    public static Config load() {
        if (instance != null) return instance;
        // The defaults object is installed before any file access, so every failure path below
        // still leaves a usable instance holding the field initialisers' values.
        instance = new Config();
        try {
            // Create config directory if missing
            if (!Files.exists(CONFIG_DIR)) {
                Files.createDirectories(CONFIG_DIR);
                LOGGER.info("[ObneRel] Created config directory: {}", CONFIG_DIR);
            }
            if (!Files.exists(CONFIG_FILE)) {
                // Serialising the fresh instance writes every setting with its default value,
                // giving the user a complete file to edit.
                String defaultJson = GSON.toJson(instance);
                Files.writeString(CONFIG_FILE, defaultJson);
                LOGGER.warn("[ObneRel] Config file not found. Created default config at: {}", CONFIG_FILE);
                LOGGER.warn("[ObneRel] Please edit {} and set python_path and venv_path.", CONFIG_FILE);
                return instance;
            }
            String json = Files.readString(CONFIG_FILE);
            // Keys absent from the file keep their initialiser values, because Gson creates the
            // object through the no-argument constructor before filling in the keys that are
            // present.
            Config loaded = GSON.fromJson(json, Config.class);
            // Gson returns null for an empty file, in which case the defaults object stays in
            // place.
            if (loaded != null) {
                instance = loaded;
                LOGGER.info("[ObneRel] Loaded config from: {}", CONFIG_FILE);
            } else {
                LOGGER.warn("[ObneRel] Config file was empty or null. Using defaults.");
            }
        } catch (JsonSyntaxException e) {
            LOGGER.warn("[ObneRel] Malformed config.json — using defaults. Error: {}", e.getMessage());
        } catch (IOException e) {
            LOGGER.warn("[ObneRel] Could not read/write config file — using defaults. Error: {}", e.getMessage());
        } catch (Exception e) {
            LOGGER.warn("[ObneRel] Unexpected error loading config — using defaults.", e);
        }
        // Validate required fields
        if (instance.python_path.isEmpty()) {
            LOGGER.warn("[ObneRel] python_path is not configured. Server auto-launch will not work.");
        }
        if (instance.venv_path.isEmpty()) {
            LOGGER.warn("[ObneRel] venv_path is not configured. Server auto-launch will not work.");
        }
        return instance;
    }

    public static Config get() {
        if (instance == null) {
            return load();
        }
        return instance;
    }

    public boolean isLocalMode() { return local_mode; }

    public String getPythonPath() { return python_path; }

    public String getVenvPath() { return venv_path; }

    public int getServerPort() { return server_port; }

    /**
     * Returns the WebSocket URL for the companion server.
     * Local mode always uses ws://localhost:8080.
     * Otherwise uses server_url from config.
     */
    public String getServerUrl() {
        // In local mode whatever server_url the file holds is ignored.
        if (local_mode) {
            return LOCAL_WS_URL;
        }
        return server_url;
    }

    private static final String LOCAL_WS_URL = "ws://localhost:8080";

    /**
     * In local mode the API key is reported as empty, whatever api_key holds.
     */
    public String getApiKey() {
        return local_mode ? "" : api_key;
    }

    /**
     * Returns the HTTP base URL derived from the WebSocket server URL.
     * Converts wss:// to https:// and ws:// to http://.
     */
    public String getHttpBaseUrl() {
        String url = getServerUrl();
        if (url.startsWith("wss://")) {
            url = "https://" + url.substring(6);
        } else if (url.startsWith("ws://")) {
            url = "http://" + url.substring(5);
        }
        // Normalise trailing slash
        if (url.endsWith("/")) {
            // Only one trailing slash is removed; ServerLauncher appends /health to this result.
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    public int getBridgePort() { return bridge_port; }

    public int getAuthPort() { return auth_port; }

    public String getSupabaseAnonKey() { return supabase_anon_key; }

    public String getNotificationVerbosity() { return notification_verbosity; }

    /**
     * Setters change the in-memory instance only; nothing reaches disk until save() is called.
     */
    public void setNotificationVerbosity(String verbosity) { this.notification_verbosity = verbosity; }

    public Path getConfigDir() { return CONFIG_DIR; }

    public Path getConfigFile() { return CONFIG_FILE; }

    // --- HUD settings ---
    private boolean hud_enabled = true;
    /**
     * HUD fields are serialised like the others, so they also appear as keys in config.json.
     */
    private double  hud_opacity  = 0.67;
    private int     hud_max_messages = 3;
    private int     hud_message_duration_seconds = 15;

    public boolean isHudEnabled()            { return hud_enabled; }
    public double  getHudOpacity()           { return hud_opacity; }
    public int     getHudMaxMessages()       { return hud_max_messages; }
    public int     getHudMessageDurationSeconds() { return hud_message_duration_seconds; }

    public void setHudEnabled(boolean v)            { hud_enabled = v; }
    public void setHudOpacity(double v)             { hud_opacity = v; }
    public void setHudMaxMessages(int v)            { hud_max_messages = v; }
    public void setHudMessageDurationSeconds(int v) { hud_message_duration_seconds = v; }

    public void save() {
        try {
            if (!Files.exists(CONFIG_DIR)) {
                Files.createDirectories(CONFIG_DIR);
            }
            // The whole object is serialised, so any hand edits made to the file after load() read
            // it are overwritten.
            String json = GSON.toJson(this);
            Files.writeString(CONFIG_FILE, json);
            LOGGER.info("[ObneRel] Saved config to: {}", CONFIG_FILE);
        } catch (IOException e) {
            LOGGER.warn("[ObneRel] Could not save config file. Error: {}", e.getMessage());
        } catch (Exception e) {
            LOGGER.warn("[ObneRel] Unexpected error saving config.", e);
        }
    }
}
