/*
 * Provides a chat input screen, placed just below the CopilotHud panel, whose Enter key sends the
 * typed text to the configured backend's /chat endpoint and posts the reply into CopilotMessages.
 * sendMessage checks login, adds the player message and a Thinking placeholder, sets the static
 * pending flag and starts a daemon thread that calls postToChat. Every outcome is handed back
 * through class_310.method_1551().execute, where the placeholder is removed and the flag cleared.
 * The input box, pending flag, placeholder and session id are static, so they outlive a closed bar
 * and carry over to the next one opened. A 403 from the backend becomes one of two trial
 * exceptions, each with its own notice.
 */
package com.obnerel.bridge.overlay;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.obnerel.bridge.BridgeMod;
import com.obnerel.bridge.Config;

import java.awt.Desktop;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.minecraft.class_5250;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Chat input screen that forwards messages to the backend and shows replies in the HUD.
 * Press <b>Escape</b> to close.
 */
public class CopilotChatBar extends class_437 {

    private static final Logger LOGGER = LoggerFactory.getLogger("obnerel");
    private static final Gson GSON = new Gson();

    /** Persistent session id across bar opens. */
    private static String sessionId = UUID.randomUUID().toString();

    private static final int INPUT_HEIGHT = 20;
    private static final int PADDING = 6;

    /** Static like the pending state, so a reply unlocks the box of the bar open now, not a closed one. */
    private static class_342 inputBox;
    /**
     * True from a send until one of the four outcome tasks in sendMessage clears it; while set,
     * Enter sends nothing and a newly opened bar starts locked.
     */
    private static boolean waitingForResponse = false;
    /**
     * Kept so the outcome task removes exactly the placeholder instance that sendMessage added,
     * then set back to null.
     */
    private static ChatMessage thinkingMessage = null;

    public CopilotChatBar() {
        super(class_2561.method_43470("Co-Pilot Chat"));
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        // Position input box at the bottom of the HUD panel (same width)
        int hudX = CopilotHud.getHudBoxX();
        int hudY = CopilotHud.getHudBoxY();
        int hudW = CopilotHud.getHudBoxWidth();
        int hudH = CopilotHud.getHudBoxHeight();
        // If positions not yet computed, use defaults
        if (hudW == 0) {
            hudX = PADDING;
            hudW = (int)(this.field_22789 * 0.35F);
            hudY = (this.field_22790 - 60) / 2;
            hudH = 60;
        }
        int inputX = hudX;
        // The input sits two units under the panel and takes its width, the same gap method_25394
        // uses when it repositions the box.
        int inputY = hudY + hudH + 2;
        int inputWidth = hudW;

        inputBox = new class_342(this.field_22793, inputX, inputY, inputWidth, INPUT_HEIGHT,
                class_2561.method_43470("Ask the Co-Pilot..."));
        inputBox.method_1880(500);
        inputBox.method_1856(false);
        this.method_37063(inputBox);
        this.method_25395(inputBox);

        // Keep input locked while a reply is pending
        if (waitingForResponse) {
            // Reopening while a reply is pending shows Thinking... in the new box instead of
            // leaving it open for a second send.
            inputBox.method_1852("Thinking...");
            inputBox.method_1888(false);
        }

        // If not authenticated, show login hint
        BridgeMod bridge = BridgeMod.getInstance();
        // The hint is added only when the message list is empty, so reopening the bar does not
        // pile up copies; a null BridgeMod instance skips it.
        if (bridge != null && (bridge.getAuthManager() == null || !bridge.getAuthManager().isAuthenticated())
                && CopilotMessages.getMessages().isEmpty()) {
            CopilotMessages.addMessage(new ChatMessage(
                    "\u00a7eNot logged in.\u00a7r Type anything to open Discord authentication.",
                    ChatMessage.Sender.SYSTEM
            ));
        }
    }

    // No background drawn, so the game shows through
    public void method_25420(class_332 graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // Position the input box within the HUD panel area (same coordinates CopilotHud uses)
        int hudX = CopilotHud.getHudBoxX();
        int hudY = CopilotHud.getHudBoxY();
        int hudW = CopilotHud.getHudBoxWidth();
        int hudH = CopilotHud.getHudBoxHeight();

        // Repositioned on every frame once the panel has a width, so the box follows a panel that
        // moves or resizes; until then it keeps the fallback place from method_25426.
        if (hudW > 0) {
            inputBox.method_46421(hudX);
            inputBox.method_46419(hudY + hudH + 2);
            inputBox.method_25358(hudW);
        }

        super.method_25394(graphics, mouseX, mouseY, partialTick);

    }

    @Override
    public boolean method_25404(class_11908 keyEvent) {
        int keyCode = keyEvent.comp_4795();
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            // Escape calls method_25419 and is consumed, so it does not also reach the parent
            // handler.
            method_25419();
            return true;
        }
        // Both Enter keys are consumed even when nothing is sent, so a blank or pending Enter
        // never falls through to the parent handler.
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            String text = inputBox.method_1882().trim();
            // The text is trimmed first, so input of only spaces counts as empty.
            if (!text.isEmpty() && !waitingForResponse) {
                sendMessage(text);
            }
            return true;
        }
        return super.method_25404(keyEvent);
    }

    @Override
    public boolean method_25402(class_11909 event, boolean doubleClick) {
        double mouseX = event.comp_4798();
        double mouseY = event.comp_4799();
        // Check if clicking gear icon — open settings
        int gx = CopilotHud.getGearIconX();
        int gy = CopilotHud.getGearIconY();
        int gw = CopilotHud.getGearIconWidth();
        int gh = CopilotHud.getGearIconHeight();
        // Bounds are inclusive: with gx 100 and gw 10, clicks at x 100 through 110 hit the gear
        // and open CopilotSettingsScreen through field_22787.method_1507.
        if (mouseX >= gx && mouseX <= gx + gw && mouseY >= gy && mouseY <= gy + gh) {
            this.field_22787.method_1507(new CopilotSettingsScreen());
            return true;
        }
        return super.method_25402(event, doubleClick);
    }

    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // The wheel amount is negated, scaled by 3 and cast, which truncates toward zero: a step
        // of 1.0 scrolls by -3, a step of 0.2 by 0.
        CopilotHud.scroll((int)(-verticalAmount * 3));
        return true;
    }

    public boolean method_25421() {
        return false;
    }

    // ------------------------------------------------------------------ internals

    private void sendMessage(String text) {
        // Check authentication — if not logged in, open Discord login
        BridgeMod bridge = BridgeMod.getInstance();
        // Login is demanded only when a BridgeMod instance exists; with none, the message goes
        // ahead and postToChat falls back to the configured API key.
        if (bridge != null && (bridge.getAuthManager() == null
                || !bridge.getAuthManager().isAuthenticated())) {
            CopilotMessages.addMessage(new ChatMessage(
                    "\u00a7eOpening Discord login...\u00a7r Log in to start chatting.",
                    ChatMessage.Sender.SYSTEM
            ));
            // The typed text is neither sent nor kept: the login flow starts and the bar is
            // closed.
            bridge.triggerOAuthLogin();
            method_25419();
            return;
        }

        // Add user message to HUD
        CopilotMessages.addMessage(new ChatMessage(text, ChatMessage.Sender.PLAYER));
        thinkingMessage = new ChatMessage("Thinking", ChatMessage.Sender.SYSTEM);
        CopilotMessages.addMessage(thinkingMessage);

        // The box is cleared and locked and the flag set before the thread starts, so a second
        // Enter cannot post a duplicate while the first is in flight.
        inputBox.method_1852("");
        inputBox.method_1888(false);
        waitingForResponse = true;

        // POST to the backend in background
        Thread httpThread = new Thread(() -> {
            try {
                ChatResult result = postToChat(text);
                // Marshal back to render thread
                class_310.method_1551().execute(() -> {
                    if (thinkingMessage != null) {
                        CopilotMessages.removeMessage(thinkingMessage);
                        thinkingMessage = null;
                    }
                    String responseText = result.response;
                    // Show remaining trial messages if applicable
                    if (result.trialMessagesRemaining >= 0) {
                        int used = 50 - result.trialMessagesRemaining;
                        responseText += "\n\u00a77[\u00a7e" + used + "/50 trial messages used\u00a77]";
                    }
                    CopilotMessages.addMessage(new ChatMessage(responseText, ChatMessage.Sender.COPILOT));
                    waitingForResponse = false;
                    // Close the chat bar once the reply arrives
                    if (class_310.method_1551().field_1755 instanceof CopilotChatBar) {
                        class_310.method_1551().method_1507(null);
                    }
                });
            } catch (TrialNotStartedException e) {
                LOGGER.info("[ObneRel] Trial not started — prompting activation");
                class_310.method_1551().execute(() -> {
                    if (thinkingMessage != null) {
                        CopilotMessages.removeMessage(thinkingMessage);
                        thinkingMessage = null;
                    }
                    showTrialNotStartedMessage(e.dashboardUrl);
                    waitingForResponse = false;
                    inputBox.method_1852("");
                    inputBox.method_1888(true);
                });
            } catch (TrialExhaustedException e) {
                LOGGER.info("[ObneRel] Trial exhausted — showing upgrade CTA");
                class_310.method_1551().execute(() -> {
                    if (thinkingMessage != null) {
                        CopilotMessages.removeMessage(thinkingMessage);
                        thinkingMessage = null;
                    }
                    showTrialExhaustedMessage(e.upgradeUrl);
                    waitingForResponse = false;
                    inputBox.method_1852("");
                    inputBox.method_1888(true);
                });
            } catch (Exception e) {
                LOGGER.error("[ObneRel] Failed to send message to companion server", e);
                class_310.method_1551().execute(() -> {
                    if (thinkingMessage != null) {
                        CopilotMessages.removeMessage(thinkingMessage);
                        thinkingMessage = null;
                    }
                    CopilotMessages.addSystem("Error: Could not reach companion server. Is it running?");
                    waitingForResponse = false;
                    inputBox.method_1852("");
                    inputBox.method_1888(true);
                });
            }
        }, "obnerel-chat");
        // A daemon thread, so a long request never keeps the game process from exiting.
        httpThread.setDaemon(true);
        httpThread.start();
    }

    /**
     * Shows a HUD notice and an in-game chat message with a clickable upgrade link when the trial is exhausted.
     */
    private void showTrialExhaustedMessage(String upgradeUrl) {
        // Show in CopilotHud messages
        CopilotMessages.addSystem(
                "\u00a76Your free trial has ended!\u00a7r "
                + "Subscribe at \u00a7n" + upgradeUrl + "\u00a7r \u00a76to keep using ObneRel."
        );

        // Also send as in-game chat with clickable link
        if (class_310.method_1551().field_1724 != null) {
            // Built only when field_1724 is non-null; it joins three literal parts, and only the
            // middle one carries the click event holding the upgrade URL.
            class_5250 msg =
                class_2561.method_43470("")
                    .method_10852(class_2561.method_43470(
                            "\u00a76[ObneRel] \u00a7rYour free trial has ended! "))
                    .method_10852(class_2561.method_43470(
                            "\u00a7e\u00a7nClick here to subscribe")
                            .method_27694(style -> style.method_10958(
                                    new class_2558.class_10608(URI.create(upgradeUrl)))))
                    .method_10852(class_2561.method_43470(
                            "\u00a7r to keep using ObneRel."));
            class_310.method_1551().field_1724.method_7353(msg, false);
        }
    }

    /**
     * Posts a chat message to the backend's /chat endpoint.
     * Uses the logged-in access token, else the configured API key.
     * Throws TrialExhaustedException / TrialNotStartedException when the backend returns 403 with the matching error.
     */
    private ChatResult postToChat(String message) throws IOException, TrialExhaustedException, TrialNotStartedException {
        Config config = Config.get();

        URI uri = URI.create(config.getHttpBaseUrl() + "/chat");
        HttpURLConnection conn = (HttpURLConnection) uri.toURL().openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");

        // Use the access token from AuthManager if logged in, else fall back to config API key
        BridgeMod bridge = BridgeMod.getInstance();
        // Precedence: the logged-in access token wins, otherwise a non-empty API key; with
        // neither, the request goes out without an Authorization header.
        if (bridge != null && bridge.getAuthManager() != null && bridge.getAuthManager().isAuthenticated()) {
            String jwt = bridge.getAuthManager().getAccessToken();
            conn.setRequestProperty("Authorization", "Bearer " + jwt);
        } else {
            String apiKey = config.getApiKey();
            if (apiKey != null && !apiKey.isEmpty()) {
                conn.setRequestProperty("Authorization", "Bearer " + apiKey);
            }
        }

        conn.setDoOutput(true);
        conn.setConnectTimeout(5000);
        // Connecting may take 5 seconds, but the reply may take up to 5 minutes before the timeout
        // reaches the generic error path in sendMessage.
        conn.setReadTimeout(300000); // 5 min

        JsonObject body = new JsonObject();
        body.addProperty("message", message);
        body.addProperty("session_id", sessionId);

        byte[] jsonBytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        try (OutputStream os = conn.getOutputStream()) {
            os.write(jsonBytes);
        }

        int status = conn.getResponseCode();
        // A 403 body is read from the error stream and parsed as JSON; known error codes become
        // trial exceptions, with a built-in default URL when the body gives none.
        if (status == 403) {
            String errorBody = new String(conn.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
            try {
                JsonObject errorObj = GSON.fromJson(errorBody, JsonObject.class);
                String errorType = errorObj.has("error") ? errorObj.get("error").getAsString() : "";
                if ("trial_exhausted".equals(errorType)) {
                    String upgradeUrl = errorObj.has("upgrade_url")
                            ? errorObj.get("upgrade_url").getAsString()
                            : "https://app.example/dashboard";
                    throw new TrialExhaustedException(upgradeUrl);
                }
                if ("trial_not_started".equals(errorType)) {
                    String dashboardUrl = errorObj.has("dashboard_url")
                            ? errorObj.get("dashboard_url").getAsString()
                            : "https://app.example/dashboard";
                    throw new TrialNotStartedException(dashboardUrl);
                }
            } catch (TrialExhaustedException | TrialNotStartedException ex) {
                // The trial exceptions are rethrown here so the catch-all below, which absorbs
                // malformed JSON or a non-object body, does not swallow them; any other 403 ends
                // in an IOException carrying the raw body.
                throw ex;
            } catch (Exception ignored) {}
            throw new IOException("HTTP 403: " + errorBody);
        }
        // Any status other than 200, including other 2xx codes, is treated as a failure, with the
        // status and error body in the message.
        if (status != 200) {
            String errorBody = new String(conn.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
            throw new IOException("HTTP " + status + ": " + errorBody);
        }

        // Parse trial messages remaining header
        int trialRemaining = -1;
        // trialRemaining stays -1 when the header is absent or not an integer, which suppresses
        // the trial-count line in the reply.
        String remainingHeader = conn.getHeaderField("x-trial-messages-remaining");
        if (remainingHeader != null) {
            try { trialRemaining = Integer.parseInt(remainingHeader); } catch (NumberFormatException ignored) {}
        }

        String responseJson = new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

        JsonObject response = GSON.fromJson(responseJson, JsonObject.class);
        String responseText;
        // If the JSON object has no response field, the whole raw body text is shown as the reply.
        if (response.has("response")) {
            responseText = response.get("response").getAsString();
        } else {
            responseText = responseJson;
        }

        return new ChatResult(responseText, trialRemaining);
    }

    /** Holds the chat response text + trial message info. */
    private static class ChatResult {
        final String response;
        /**
         * -1 when the backend sent no usable count.
         */
        final int trialMessagesRemaining;
        ChatResult(String response, int trialMessagesRemaining) {
            this.response = response;
            this.trialMessagesRemaining = trialMessagesRemaining;
        }
    }

    /**
     * Shows a HUD notice and opens the dashboard URL in the browser when the trial needs to be started.
     */
    private void showTrialNotStartedMessage(String dashboardUrl) {
        // Show in CopilotHud messages
        CopilotMessages.addSystem(
                "\u00A7eStart your free trial to use ObneRel!\u00A7r Opening dashboard..."
        );

        // Open dashboard in browser
        try {
            // Runs as a task posted from sendMessage; if browsing is unsupported or throws, the
            // URL is written into the HUD so the player can open it by hand.
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(URI.create(dashboardUrl));
            } else {
                CopilotMessages.addSystem("\u00A7cCould not open browser.\u00A7r Visit: " + dashboardUrl);
            }
        } catch (Exception e) {
            CopilotMessages.addSystem("\u00A7cCould not open browser.\u00A7r Visit: " + dashboardUrl);
        }
    }

    /** Thrown when backend returns 403 trial_not_started. */
    private static class TrialNotStartedException extends Exception {
        /**
         * Taken from dashboard_url in the 403 body, or the built-in default when absent.
         */
        final String dashboardUrl;
        TrialNotStartedException(String dashboardUrl) { super("Trial not started"); this.dashboardUrl = dashboardUrl; }
    }

    /** Thrown when backend returns 403 trial_exhausted. */
    private static class TrialExhaustedException extends Exception {
        /**
         * Taken from upgrade_url in the 403 body, or the built-in default when absent.
         */
        final String upgradeUrl;
        TrialExhaustedException(String upgradeUrl) { super("Trial exhausted"); this.upgradeUrl = upgradeUrl; }
    }

    /** Returns the current session id. */
    public static String getSessionId() {
        // The id is fixed for the run, so callers get the same value that postToChat sends.
        return sessionId;
    }
}
