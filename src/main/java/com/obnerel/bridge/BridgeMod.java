package com.obnerel.bridge;

import com.obnerel.bridge.auth.AuthManager;
import com.obnerel.bridge.http.BridgeHttpServer;
import com.obnerel.bridge.overlay.CopilotChatBar;
import com.obnerel.bridge.overlay.CopilotHud;
import com.obnerel.bridge.overlay.CopilotMessages;
import com.obnerel.bridge.overlay.CopilotSettingsScreen;
import com.obnerel.bridge.overlay.LoadingScreen;
import com.obnerel.bridge.ws.CompanionWsClient;
import com.obnerel.bridge.wynntils.EventListener;
import com.wynntils.core.WynntilsMod;
import com.wynntils.core.components.Models;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client entry point. Initialisation order matters: config first, then the key and tick handlers,
 * auth, the bridge HTTP server, the companion server check or launch, the shutdown hook, and
 * finally the Wynntils listener.
 */
public class BridgeMod implements ClientModInitializer {
    public static final String MOD_ID = "obnerel";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    private static BridgeMod instance;

    private boolean listenerRegistered = false;
    private boolean wsClientStarted = false;
    private boolean wynntilsLoaded = false;

    /**
     * Error message to show in chat (from the main thread) once the player has a character.
     */
    private String pendingErrorMessage = null;

    private EventListener eventListener;
    private AuthManager authManager;
    private BridgeHttpServer httpServer;
    private CompanionWsClient wsClient;
    private ServerLauncher serverLauncher;

    private class_304 openCopilotKey;

	@Override
	public void onInitializeClient() {
	    LOGGER.info("[ObneRel] Initializing Wynncraft Co-Pilot Bridge...");
	    instance = this;

	    // 1. Load config (fast, synchronous, safe)
	    Config config = Config.load();
	    LOGGER.info("[ObneRel] Config loaded (server_port={}, bridge_port={})",
	            config.getServerPort(), config.getBridgePort());

	    // 2. Register keybinding for opening the Co-Pilot chat bar (backtick by default)
	    openCopilotKey = KeyBindingHelper.registerKeyBinding(new class_304(
	            "key.obnerel.open",
	            class_3675.class_307.field_1668,
	            GLFW.GLFW_KEY_GRAVE_ACCENT, // ` (backtick) — common "console" key
	            class_304.class_11900.field_62556
	    ));

	    ClientTickEvents.END_CLIENT_TICK.register(client -> {
	        // Handle keybinding to open the Co-Pilot chat bar HUD
	        while (openCopilotKey.method_1436()) {
	            // A screen opens only when field_1755 is null. With the HUD disabled, the key
	            // opens the settings screen instead of the chat bar.
	            if (client.field_1755 == null) {
	                if (Config.get().isHudEnabled()) {
	                    client.method_1507(new CopilotChatBar());
	                } else {
	                    client.method_1507(new CopilotSettingsScreen());
	                }
	            }
	        }

	        // Show pending error message once in-game
	        if (pendingErrorMessage != null && client.field_1724 != null && client.field_1687 != null
	                && client.field_1705 != null && client.field_1705.method_1743() != null) {
	            // Without Wynntils this stays true, so the message shows once the chat objects
	            // exist. With Wynntils it also waits for a character, and any exception means "not
	            // ready, try next tick".
	            boolean ready = true;
	            if (wynntilsLoaded) {
	                try {
	                    ready = Models.Character.hasCharacter();
	                } catch (Exception e) {
	                    ready = false;
	                }
	            }
	            if (ready) {
	                // The field is cleared before sending, so the message is shown once.
	                String msg = pendingErrorMessage;
	                pendingErrorMessage = null;
	                client.field_1705.method_1743().method_1812(class_2561.method_43470(msg));
	            }
	        }
	    });

	    // 2b. Register Co-Pilot HUD overlay
	    CopilotHud.register();

	    // 3. Initialize AuthManager (loads stored tokens)
	    authManager = new AuthManager();
	    // A missing token is not an error; login is deferred to triggerOAuthLogin.
	    if (!authManager.loadStoredTokens()) {
	        LOGGER.info("[ObneRel] No auth token found — will prompt on first chat.");
	    } else {
	        LOGGER.info("[ObneRel] Loaded existing auth token.");
	    }

	    // 4. Start bridge HTTP server
	    httpServer = new BridgeHttpServer();
	    httpServer.start(config.getBridgePort());

	    // 5. Initialize ServerLauncher
	    serverLauncher = new ServerLauncher(config);

	    // 6. Check if server is running; if not, auto-launch
	    if (serverLauncher.healthCheck()) {
	        // Server already running — skip auto-launch
	        LOGGER.info("[ObneRel] Companion server already running, skipping launch.");
	    } else if (!config.getPythonPath().isEmpty() && !config.getVenvPath().isEmpty()) {
	        // Server not running — auto-launch it
	        LOGGER.info("[ObneRel] Companion server not running, attempting auto-launch...");
	        // healthCheck above blocks init for up to its connect and read timeouts. Auto-launch
	        // needs both python_path and venv_path set.
	        try {
	            serverLauncher.launchServer();
	            
	            // Show loading screen instead of waiting for health check
	            ClientTickEvents.END_CLIENT_TICK.register(new ClientTickEvents.EndTick() {
	                // This handler stays registered for the client's lifetime, but the flag makes
	                // it act only on the first tick after launch.
	                private boolean shown = false;
	                @Override
	                public void onEndTick(class_310 mc) {
	                    if (!shown) {
	                        shown = true;
	                        mc.method_1507(new LoadingScreen(
	                            serverLauncher,
	                            () -> LOGGER.info("[ObneRel] Companion server is ready."),
	                            (err) -> pendingErrorMessage = err
	                        ));
	                    }
	                }
	            });
	            
	        } catch (Exception e) {
	            LOGGER.error("[ObneRel] Failed to launch companion server", e);
	            // Launch failure is only logged here and surfaced later through the tick handler.
	            pendingErrorMessage = "[ObneRel] Server auto-launch failed: " + e.getMessage();
	        }
	    } else {
	        // python_path or venv_path not configured
	        LOGGER.warn("[ObneRel] python_path/venv_path not configured — skipping server auto-launch.");
	        pendingErrorMessage = "[ObneRel] Server not configured. Edit ~/.obnerel/config.json to set python_path and venv_path.";
	    }

	    // 7. Register client shutdown hook to clean up all resources
	    ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
	        // Registered before the Wynntils check, so cleanup still runs when Wynntils is
	        // missing. The WS client closes first and the companion process last. Any member may
	        // be null.
	        LOGGER.info("[ObneRel] Client stopping, shutting down...");
	        if (wsClient != null) wsClient.shutdown();
	        if (authManager != null) authManager.shutdown();
	        if (httpServer != null) httpServer.stop();
	        if (serverLauncher != null) serverLauncher.shutdown();
	    });

	    // 8. Check if Wynntils is loaded
	    if (!FabricLoader.getInstance().isModLoaded("wynntils")) {
	        LOGGER.warn("[ObneRel] Wynntils is not loaded! Bridge features will be disabled.");
	        pendingErrorMessage = "[ObneRel] Wynntils not found! Install Wynntils for game data integration.";
	        // The early return leaves wynntilsLoaded false, so the listener and WS client are
	        // never started.
	        return;
	    }

	    // This gates the Models.Character call in the pending-message handler.
	    wynntilsLoaded = true;
	    LOGGER.info("[ObneRel] Wynntils detected, deferring event listener registration to first tick...");

	    // 9. Defer Wynntils listener registration to the client tick handler.
	    ClientTickEvents.END_CLIENT_TICK.register(client -> registerWynntilsListener());
	}

    /** Returns the EventListener instance. May be null if not yet initialized. */
    public EventListener getEventListener() { return eventListener; }

    /** Returns the WS client instance. May be null if not yet started. */
    public CompanionWsClient getWsClient() { return wsClient; }

    /**
     * Called on each client tick; registers the Wynntils event listener once.
     */
    private void registerWynntilsListener() {
        // Called every tick. After a successful registration this guard returns at once.
        if (listenerRegistered) return;
        try {
            eventListener = new EventListener();
            WynntilsMod.registerEventListener(eventListener);
            WynntilsMod.registerEventListener(new WynntilsListener());
            // If construction or registration throws, this flag stays false, so the attempt and
            // its error message repeat on every tick. Failures after this line are not retried.
            listenerRegistered = true;
            LOGGER.info("[ObneRel] Event listener registered successfully.");

            eventListener.emitIfCharacterLoaded();

            // This only connects if already authenticated. Otherwise the login completion in
            // triggerOAuthLogin starts it.
            startWsClient();

            // Notify player about optional authentication
            if (authManager == null || !authManager.isAuthenticated()) {
                CopilotMessages.addProactive(
                    "§eNot logged in.§r Press §b`§r (backtick) to open the Co-Pilot and type anything to log in with Discord.");
            }
        } catch (Exception e) {
            LOGGER.error("[ObneRel] Failed to register Wynntils event listener", e);
            pendingErrorMessage = "[ObneRel] Failed to register event listener: " + e.getMessage();
        }
    }

    /**
     * Starts the WebSocket client connection to the companion server.
     * Called after OAuth completes or immediately if already authenticated.
     */
    private void startWsClient() {
        // Idempotent guard. The listener must exist because create takes it as an argument.
        if (wsClientStarted || eventListener == null) return;
        if (authManager == null || !authManager.isAuthenticated()) {
            LOGGER.info("[ObneRel] Waiting for OAuth login before starting WebSocket client...");
            return;
        }

        try {
            wsClient = CompanionWsClient.create(eventListener, authManager);
            wsClient.connectAsync();
            // Set only after connectAsync returns without throwing, so a failed start can be
            // retried by a later login completion.
            wsClientStarted = true;
            LOGGER.info("[ObneRel] WebSocket client started.");
        } catch (Exception e) {
            LOGGER.error("[ObneRel] Failed to start WebSocket client", e);
            pendingErrorMessage = "[ObneRel] Failed to connect to companion server: " + e.getMessage();
        }
    }

    public static BridgeMod getInstance() { return instance; }

    /** Returns the AuthManager (may be null during early initialization). */
    public AuthManager getAuthManager() { return authManager; }

    /**
     * Triggers the OAuth login flow on demand.
     */
    public void triggerOAuthLogin() {
        // Already authenticated: no flow is started.
        if (authManager.isAuthenticated()) return;

        Config config = Config.get();
        LOGGER.info("[ObneRel] Starting OAuth login flow...");
        authManager.startLoginFlow(config.getAuthPort())
            .thenRun(() -> {
                LOGGER.info("[ObneRel] OAuth login complete — connecting to companion server.");
                CopilotMessages.addProactive("§aSuccessfully logged in!§r Your Co-Pilot is connecting...");
                // If the listener is not registered yet, registerWynntilsListener starts the WS
                // client itself once auth has completed.
                if (listenerRegistered && !wsClientStarted) {
                    startWsClient();
                }
            })
            .exceptionally(ex -> {
                LOGGER.error("[ObneRel] OAuth login failed", ex);
                // Failure is only logged. Returning null completes the chain normally, and the
                // player gets no chat message.
                return null;
            });
    }
}
